/*
 * Base activity that keeps a map of event listeners keyed by string and broadcasts each event to
 * all of them. On each resume it registers itself, records itself in WinTools and GlobalVar, and
 * reapplies the fullscreen flags. Fragments add and remove their own entries through addFrame and
 * deleteFrame. collEvent and callMain both deliver an event to every registered listener.
 */
package ru.sytario.atvlib.View;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.model.AdvertInteractiveData;

/**
 * Базовый класс активити со обработчиком собылий
 */
public class BaseActivity extends FragmentActivity implements EventsManager {
    public static final String TAG = BaseActivity.class.getSimpleName();
    protected View draw;
    /**
     * Registered listeners by key. A put with an existing key replaces the earlier listener, so
     * repeated resumes keep one entry for this activity.
     */
    HashMap<String, EventsListener> eventsFrames = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WinTools.setActivity(this);
    }

    protected void restoreView(){
        // draw is optional; when a subclass sets it, its flags are applied in addition to the
        // window's.
        if (draw != null) {
            draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        WinTools.setActivity(this);
        Log.i(TAG, "start");
        // Registered under the class name plus the task id, e.g. "MainActivity12" for task 12.
        addFrame(getClass().getSimpleName() + getTaskId(), this);
        GlobalVar.GlobalVars().setActivity(this);
        restoreView();
    }

    @Override
    public void addFrame(String _key, EventsListener frame) {
        eventsFrames.put(_key, frame);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        deleteFrame(getClass().getSimpleName());
    }

    @Override
    public void deleteFrame(String _key) {
        eventsFrames.remove(_key);
    }

    @Override
    public void callMain(String action, long index, Intent intent) {
        // Each listener gets the same action, index and intent. Iteration follows HashMap order,
        // so no order between listeners is fixed.
        for (Map.Entry<String, EventsListener> entry : eventsFrames.entrySet()) {
            entry.getValue().onEvent(action, index, intent);
        }
    }

    @Override
    public void collEvent(String action, long index, Intent intent) {
        callMain(action, index, intent);
    }

    protected void startPromo() {
        AdvertInteractiveData data = new AdvertInteractiveData();
        data.bn = 99;
        // When Access is not yet loaded, this call only loads and stores it, and the promo is
        // shown on a later call. Otherwise Manger, built from Access.self.adriver, shows the data
        // with bn set to 99.
        if (Access.self == null) {
            Access.load(new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject dataObject) {
                    Access.self = (Access) dataObject;
                }

                @Override
                public void onError(int code) {

                }
            });
        }
        else Manger.getInstance(Access.self.adriver).viewAdriver(data, this);
    }

    /**
     * The activity's own entry receives broadcasts too; by default it ignores them, and subclasses
     * can override this.
     */
    @Override
    public void onEvent(String action, long id, Intent intent) {
    }
}

/*
 * Activity that serves as the event hub for its fragments. Listeners register in a map under
 * string keys, and callMain passes each event to every one of them, the activity included. On each
 * resume the activity becomes the current one for GlobalVar and WinTools, registers itself under
 * its simple class name and hides the navigation and status bars. collEvent and action both go
 * straight to callMain.
 */
package ru.sytario.common.events;

import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class EventsActivity extends FragmentActivity implements EventsManager {
    /**
     * HashMap put means a second listener with the same key replaces the first.
     */
    protected HashMap<String,EventsListener> eventsFrames = new HashMap<>();
    @Override
    public void addFrame(String key, EventsListener sender){
        eventsFrames.put(key,sender);
    }
    public void onResume() {
        super.onResume();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        // Repeated resumes reuse the same key, so the activity stays registered only once.
        addFrame(this.getClass().getSimpleName(),this);
        restoreView();
    }
    protected void restoreView(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void onEvent(String event, long value, Intent intent){}

    public void onDestroy(){
        super.onDestroy();
        deleteFrame(this.getClass().getSimpleName());
    }
    @Override
    public void deleteFrame(String key){
        eventsFrames.remove(key);
    }
    public void callMain(String event,long value, Intent intent){
        // Listeners are called in HashMap order, not in the order they registered.
        for (Map.Entry<String,EventsListener> entry : eventsFrames.entrySet()) {
            entry.getValue().onEvent(event,value,intent);
        }
    }
    public void collEvent(String event,long value, Intent intent){
        callMain(event,value,intent);
    }
    public void action(String event,long value, Intent intent){
        callMain(event,value,intent);
    }
}

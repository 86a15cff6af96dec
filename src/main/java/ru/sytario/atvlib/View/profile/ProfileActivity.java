/*
 * Leanback activity that shows the profile layout. On each resume it registers itself with
 * GlobalVar and WinTools and reapplies full-screen system UI flags, and it ignores events sent to
 * onEvent.
 */
package ru.sytario.atvlib.View.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class ProfileActivity extends LeanbackActivity {

    public static final String TAG = ProfileActivity.class.getSimpleName();

    protected View draw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
    }

    @Override
    protected void restoreView() {
        // draw is never assigned in this class, so this branch runs only when a subclass sets it.
        if (draw!=null)
            draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    );

        // Reapplied on every resume because the system can clear the hide-navigation flag while
        // the activity is away.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    @Override
    public void onEvent(String event, long params,  Intent data)
    {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"start");
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
    }
}

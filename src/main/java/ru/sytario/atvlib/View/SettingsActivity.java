/*
 * Shows the settings layout and, on leaving, reacts to preferences changed while it was open.
 * onCreate snapshots the "qq" string and the "androidTV" flag, and onBackPressed compares the
 * current values with those snapshots. A changed "androidTV" flag shows a dialog that either
 * relaunches the app or puts the flag back. A changed "qq" marks the player for restart and
 * returns RESULT_OK with action 100 before leaving.
 */
package ru.sytario.atvlib.View;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class SettingsActivity extends LeanbackActivity {

    protected String playQQ;
    protected Boolean oldIntrface = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WinTools.setActivity(this);

        // Snapshots taken here are the baseline that onBackPressed compares against, so they must
        // be read before the screen can change them.
        playQQ = GlobalVar.GlobalVars().getPrefStr("qq");
        oldIntrface=GlobalVar.GlobalVars().getPrefBoolean("androidTV",false);
        // When the flag is missing or false, writes false explicitly so a stored value exists for
        // the comparison in onBackPressed, which reads the key without a default.
        if (!oldIntrface)
            GlobalVar.GlobalVars().setPrefBoolean("androidTV",false);

        // Stores the device model under key_vendor so the settings screens can show it.
        GlobalVar.GlobalVars().setPrefStr("key_vendor",Build.MODEL);

        setContentView(R.layout.settings_fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast.makeText(this, "result", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed()
    {
        // Checked before the "qq" test, so an interface change is handled first and the player
        // restart is not signalled until the dialog is answered.
        if (oldIntrface!=GlobalVar.GlobalVars().getPrefBoolean("androidTV"))
        {
            WinTools.confirm("Чтобы иземенения интерфейса вошли в силу нужно перезапупустить приложение", "Внимания",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming relaunches the app from its own launch intent; CLEAR_TOP
                            // clears activities above that launch activity if it is still in the
                            // task, and finish() removes this screen.
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Puts the flag back as it was, then re-runs back handling, which now
                            // leaves without the dialog.
                            GlobalVar.GlobalVars().setPrefBoolean("androidTV",oldIntrface);
                            onBackPressed();
                        }
                    });
            // Returns without leaving, so the screen stays until the dialog is answered.
            return;
        }


        // A different "qq" value from the one at onCreate means the player settings changed;
        // LBPlayerActivity checks bMustRestart and the caller receives action 100.
        if (!GlobalVar.GlobalVars().getPrefStr("qq").equals(playQQ))
        {
            LBPlayerActivity.bMustRestart=true;
            Intent i=new Intent();
            i.putExtra("action",100);
            setResult(RESULT_OK,i);
            action("restart", 0L, null);
        };
        // Default back handling finishes the activity; finish() is called again to be sure it
        // closes.
        super.onBackPressed();
        finish();
    }

}

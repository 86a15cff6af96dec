/*
 * Hosts the main browse layout, starts the promo and handles key and app events. Back pressed
 * while focus is inside the headers dock must be pressed again within five seconds to close the
 * activity. Every other key goes to the base activity's dispatch. The "exit" and "profile" actions
 * close the activity or open the profile screen.
 */
package ru.sytario.btv.atv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import ru.sytario.atvlib.View.BaseActivity;
import ru.sytario.atvlib.View.profile.ProfileActivity;
import ru.sytario.btv.R;
import ru.sytario.common.tools.WinTools;

public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";
    /**
     * Time of the last exit prompt in milliseconds. It starts at 0, so the first qualifying Back
     * press always shows the prompt.
     */
    protected long lastTime;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        WinTools.setActivity(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        startPromo();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) { // все обрабатываем только по ACTION_DOWN

            int keyCode = ev.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    FrameLayout docking = findViewById(R.id.browse_headers_dock);
                    View foc = getCurrentFocus();
                    if (foc != null) {
                        boolean viewFocused = false;
                        // Climbs the focused view's ancestors and stops once the next parent is
                        // null or has no View above it. It sets viewFocused as soon as an ancestor
                        // is the headers dock.
                        while (true) {
                            View parent = (View) foc.getParent();
                            if (parent == null || ((parent.getParent() instanceof View) == false))
                                break;
                            foc = parent;
                            if (foc == docking) {
                                viewFocused = true;
                                break;
                            } else if (foc.getParent() instanceof View == false)
                                break;
                        }

                        if (viewFocused) {
                            // A prompt at 10000 and a press at 13000 gives 3000 < 5000, so
                            // finish() runs. A press at 16000 gives 6000 and shows the prompt
                            // again.
                            if (System.currentTimeMillis() - lastTime < 5000) {
                                finish();
                                return false;
                            } else {
                                lastTime = System.currentTimeMillis();
                                Toasty.custom(this, "Чтобы выйти\nнажмите еще раз кнопку назад",
                                        getResources().getDrawable(R.drawable.ic_exit_to_app_white_48dp),
                                        getResources().getColor(R.color.colorPrimaryDark),
                                        Toast.LENGTH_SHORT, true, true).show();
                                return true;
                            }
                        }
                    }

                }
                // Back presses not consumed above fall through to here.
                default:
                    return super.dispatchKeyEvent(ev);
            }

        }
        // Only non-ACTION_DOWN events reach here. A NullPointerException from the base dispatch is
        // swallowed and the event is reported as unhandled.
        try {
            return super.dispatchKeyEvent(ev);
        } catch (NullPointerException e) {
            return false ;
        }
    }


    @Override
    public void onEvent(String action, long view_id, Intent intent) {
        switch (action) {

            case "exit":
                // finish() runs 100 ms later through a Handler on the calling thread, not
                // immediately.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
            case "profile":
                startActivity(new Intent(getBaseContext(), ProfileActivity.class));
                break;
            default:

        }
    }


}

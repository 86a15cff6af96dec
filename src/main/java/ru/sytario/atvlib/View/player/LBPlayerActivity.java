/*
 * Hosts the player screen: a TextureView for video, a loading spinner, and a Player fragment added
 * once Access data loads, followed by a call to initPlayFragment. Incoming events named by strings
 * reach onEvent, which resizes the video view for aspect changes, shows or hides the spinner and
 * the controls, finishes the activity, or opens settings. Outgoing events such as "updateSurface",
 * "newVideo" and "restart" go out through action(). Gamepad keys and triggers become transport
 * controls on the activity's media controller, and getSurface hands the current texture to callers
 * as a new Surface.
 */
package ru.sytario.atvlib.View.player;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.controller.SurfaceActively;

public class LBPlayerActivity extends LeanbackActivity implements SurfaceActively {

    private static final String TAG = "LBPlayerActivity";
    /**
     * Intent extra key for the video id; the fragment reads it with a default of 0, and play()
     * writes it into the session intent.
     */
    public static String VIDEO = "ApiVideo";

    protected SurfaceTexture surfaceTextureLocal;
    protected ProgressBar pbLoader;
    protected TextureView mMainView;
    protected Player mPlayer;
    /**
     * Intent extra key for the catalog id, used in the same way as VIDEO.
     */
    public static String CATALOG = "ApiCatalog";

    /**
     * Static flag checked on every activity result: when it is set, one "restart" is sent and the
     * flag is cleared.
     */
    public static boolean bMustRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lbplayer);
        mMainView = findViewById(R.id.texture_view_main);
        pbLoader = findViewById(R.id.pbLoading);

        // Stores each new texture and announces it with "updateSurface", so listeners can fetch it
        // through getSurface.
        mMainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surfaceTextureLocal = surfaceTexture;
                action("updateSurface", 0, null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false leaves releasing the texture to the app; the TextureView does
                // not release it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });



        // The Player fragment is created from Access.self.adriver, so it can only be added after
        // Access has loaded; on error nothing is added.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                mPlayer = Player.newInstance(Access.self.adriver);
                FragmentManager man = getFragmentManager();
                FragmentTransaction trans = man.beginTransaction();
                trans.add(R.id.SmartService, mPlayer);
                // The load may end after the activity's state was saved.
                trans.commitAllowingStateLoss();
                initPlayFragment();
            }

            @Override
            public void onError(int error) {

            }
        });

    }


    /**
     * Called right after the Player fragment is committed; empty in this class.
     */
    protected void initPlayFragment(){


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that handlers of "newVideo", such as the fragment's loadData,
        // read the new VIDEO and CATALOG extras.
        setIntent(intent);
        action("newVideo", 0, null);
    }


    /**
     * Trigger hysteresis: a press counts above 0.5, and a release only when both triggers fall
     * below 0.45, so values hovering near 0.5 don't repeat the action.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown action:" + event.getAction() + "  code: " + event.getKeyCode());


        // R1 and L1 are consumed after skipping; L2 and R2 send rewind or fast forward but still
        // fall through to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            getMediaController().getTransportControls().rewind();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            getMediaController().getTransportControls().fastForward();
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean gamepadTriggerPressed = false;

    /**
     * Rewinds or fast-forwards once per press. At 0.6 on the left trigger it rewinds and sets the
     * flag, at 0.48 nothing happens, and only after both axes drop below 0.45 can another press
     * act. The left trigger wins when both cross the threshold in the same event.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {

            if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON &&
                    !gamepadTriggerPressed) {
                // LTRIGGER is pressed.
                getMediaController().getTransportControls().rewind();
                gamepadTriggerPressed = true;

            } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON &&
                    !gamepadTriggerPressed) {
                // RTRIGGER is pressed.
                getMediaController().getTransportControls().fastForward();
                gamepadTriggerPressed = true;

            } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER)
                    < GAMEPAD_TRIGGER_INTENSITY_OFF
                    && event.getAxisValue(MotionEvent.AXIS_RTRIGGER)
                    < GAMEPAD_TRIGGER_INTENSITY_OFF) {
                // Both triggers are in the off position.
                gamepadTriggerPressed = false;

        }

        return super.onGenericMotionEvent(event);
    }


    @Override
    public void onEvent(String name, long n, Intent intent) {
        switch (name) {
            // n selects the video view's margins: 2 widens it by scaleVal(160) on each side, other
            // values below 3 reset it, values from 3 to 1999 change it horizontally and values of
            // 2000 and above change it vertically.
            case "AspectRation":
                findViewById(R.id.playback_controls_fragment);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mMainView.getLayoutParams();
                if (n < 3) {
                    if (n == 2) {
                        param.setMargins(-GlobalVar.scaleVal(160), 0, -GlobalVar.scaleVal(160), 0);

                    } else {
                        param.setMargins(0, 0, 0, 0);

                    }

                } else if (n < 2000) {
                    // The subtraction and halving are in int before being stored: n = 1333 gives
                    // round(1280000 / 1333) = 960, s = (720 - 960) / 2 = -120, so the side margins
                    // become -scaleVal(-120); n = 1778 gives 720 and s = 0.
                    float s = (720 - Math.round(1280 * 1000 / (float) n)) / 2;
                    param.setMargins(-GlobalVar.scaleVal(s), 0, -GlobalVar.scaleVal(s), 0);

                } else {
                    // n = 2400 gives round(533.33) = 533 and s = (720 - 533) / 2 = 93 after
                    // integer division, applied as -scaleVal(93) at top and bottom.
                    float s = (720 - Math.round(1280 * 1000 / (float) n)) / 2;
                    param.setMargins(0, -GlobalVar.scaleVal(s), 0, -GlobalVar.scaleVal(s));
                }

                break;
            case "bufferingStart":
            case "adBufferingStart":
                // Regular and advert buffering share the one spinner.
                pbLoader.setVisibility(View.VISIBLE);
                break;
            case "bufferingEnd":
            case "adBufferingEnd":
                pbLoader.setVisibility(View.GONE);
                break;
            case "adPlay":
                // The playback controls are hidden while an advert plays and shown again on
                // "AdvDestroy".
                findViewById(R.id.playback_controls_fragment).setVisibility(View.GONE);
                break;
            case "AdvDestroy":
                pbLoader.setVisibility(View.GONE);
                (findViewById(R.id.playback_controls_fragment)).setVisibility(View.VISIBLE);

                break;
            case "exitPlayer":
                finish();
                break;
            case "adComplete":

                pbLoader.setVisibility(View.GONE);
                break;
            case "settings":
                Intent settings = new Intent(this,SettingsActivity.class);
                // Request code 1 marks the settings result in onActivityResult.
                startActivityForResult(settings,1);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checked on every result, whatever the request code. The settings screen sets it along
        // with its action 100, and one restart serves both.
        if (bMustRestart) {
            action("restart", 0, null);
            bMustRestart = false;
        } else if (requestCode == 1 && data != null) {
            // Without the flag, only a settings result whose "action" extra is 100 restarts
            // playback; a missing extra reads as 0.
            int res = data.getIntExtra("action", 0);
            if (res == 100) {
                action("restart", 0, null);
            }
        }
    }


    @Override
    public Surface getSurface() {
        // Wraps the latest texture in a new Surface on every call; null before the first texture.
        return surfaceTextureLocal == null ? null : new Surface(surfaceTextureLocal);
    }

    @Override
    public SurfaceView getSurfaceView() {
        // Video is drawn only on the TextureView, so no SurfaceView is offered.
        return null;
    }

}

/*
 * Runs the real app under Robolectric the way a TV would, with stub servers standing in for the
 * network, and prints where a key sequence leads. run drives the whole flow: it opens the launcher
 * intent, lets the app settle, sends each key to the top activity and settles again, then reports.
 * open and settle share the stack of activity controllers; its last entry is the screen that
 * receives keys and gets reported. settle also hands each shown TextureView a surface once,
 * tracked in textures. Keys can only be sent after open has put an activity on the stack, since
 * top() reads its last entry.
 */
package ru.sytario;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.sytario.btv.SplashActivity;
import stubs.AdServer;
import stubs.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement servers, then the app as the TV launcher does,
 * and plays the host's part only: it creates each activity the app starts, finishes what the app
 * finishes, and sends the keys given in -Dkeys (e.g. "DPAD_DOWN DPAD_CENTER") once the screen
 * settles. At the end it prints the visible texts of the screen reached and writes it to -Dshot.
 * -Dlog=true prints the app's log as it runs.
 * Not a test: surefire runs it only when named with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class Launch {

    /**
     * Oldest first. open appends each activity the app starts, and settle removes each one that is
     * finishing.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        // Both servers are started before the app and stopped in the finally block, so they go
        // down even when a step throws.
        ContentServer content = ContentServer.start(ContentServer.DEFAULT_PORT);
        AdServer ads = AdServer.start(80);
        try {
            // Creates Picasso's provider here so Picasso has a context before the first activity
            // loads an image.
            Robolectric.setupContentProvider(PicassoProvider.class);
            // A TV has no touch screen; leaving touch mode lets D-pad navigation give focus to
            // views that are focusable only outside touch mode.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            // the media framework's part: every stream plays for 10 s
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
            open(launcher);
            settle();
            // An unset or blank property splits to a single "", which the next check skips;
            // "DPAD_DOWN DPAD_CENTER" gives two presses, each followed by a settle.
            for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
                if (key.isEmpty()) continue;
                // Prefixing turns DPAD_DOWN into the constant name KEYCODE_DPAD_DOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
                System.out.println("key: " + key);
                press(top(), code);
                settle();
            }
            report();
        } finally {
            ads.stop();
            content.stop();
        }
    }

    /** A key as the system delivers it: to the activity, and when nothing takes an arrow, focus moves on. */
    private static void press(Activity activity, int code) {
        // the window's part: the activity's current focus is the focused view of its window
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        // Only the down event decides whether focus moves; the up event follows so handlers that
        // act on ACTION_UP see it too.
        boolean taken = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Only the four arrows map to a focus direction. Every other key gives 0 and never moves
        // focus here.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Read after dispatch, because a handler may already have moved focus.
        View focused = root.findFocus();
        if (taken || direction == 0) return;
        View next = FocusFinder.getInstance().findNextFocus(root, focused, direction);
        if (next != null) next.requestFocus(direction);
    }

    private void open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("not opened (no activity of this app): " + intent);
            return;
        }
        // The intent's component names the class, which must be an Activity on this classpath.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The covered activity is paused first, as it would be when a new screen opens over it.
        // setup then creates, starts and resumes the new one.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        System.out.println("opened: " + cls.getName());
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the app until nothing new has happened for -Dsettle ms (default 4000), 60 s at most. */
    private void settle() throws Exception {
        long quiet = Long.getLong("settle", 4000);
        long end = System.currentTimeMillis() + 60000;
        long last = System.currentTimeMillis();
        // Each new activity or finish resets last. With the default 4000, the loop ends 4 s after
        // the last such event, or at the 60 s deadline.
        while (System.currentTimeMillis() - last < quiet && System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within the next 50 ms. The sleep gives background threads
            // real time to post their results.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            // Returns one started intent per pass, so several starts in one pass are opened over
            // consecutive passes.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open(next);
                last = System.currentTimeMillis();
            }
            // Checked on every pass, because texture views may be laid out or shown only later.
            if (!stack.isEmpty()) surfaces(top().getWindow().getDecorView());
            // Walking backwards keeps remove(i) from skipping the entry after a removed one.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                    // Only losing the top activity uncovers another. That one is resumed,
                    // mirroring the pause in open.
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
                    last = System.currentTimeMillis();
                }
            }
        }
    }

    /** The display's part: a shown TextureView gets its surface. */
    private final Set<TextureView> textures = new HashSet<>();

    private void surfaces(View view) {
        // textures.add is false for a view seen before, so each TextureView is offered a surface
        // at most once. A width above 0 means it has been laid out.
        if (view instanceof TextureView && view.isShown() && view.getWidth() > 0 && textures.add((TextureView) view)
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void report() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("the app finished");
            return;
        }
        Activity top = top();
        System.out.println("screen: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // The latest dialog may belong to an earlier screen or be dismissed already; isShowing
        // leaves those out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
            // A showing dialog replaces the activity as the root drawn into the picture.
            root = dialog.getWindow().getDecorView();
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The bitmap takes the root's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + shot);
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so each text prints on one output line.
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

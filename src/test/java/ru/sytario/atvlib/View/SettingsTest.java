/*
 * Drives SettingsActivity under Robolectric and checks what leaving it does after each kind of
 * change: its result code and result intent, a relaunch of SplashActivity, the agreement screen
 * filled from the stub ContentServer, and the static fragment stack of SettingsFragment. Each test
 * first calls TestHost.app so the app's globals point at this test's application, then opens the
 * screen with open(), which drains the main looper so the preference rows exist before click()
 * looks them up by title. Dialogs are reached through ShadowAlertDialog.getLatestAlertDialog, so
 * each dialog step has to come after the click that shows that dialog.
 */
package ru.sytario.atvlib.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.sytario.TestHost;
import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.btv.SplashActivity;
import ru.sytario.common.tools.GlobalVar;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void qualityChangeTellsThePlayerToRestart() {
        TestHost.app();
        // Leaving without a change must finish with RESULT_CANCELED and no result intent; the
        // second screen below is checked against this.
        SettingsActivity unchanged = open();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
        assertNull(shadowOf(unchanged).getResultIntent());

        SettingsActivity settings = open();
        click(settings, "Качество видео");
        // Item index 2, the third entry of the quality dialog's list; the assertion below shows it
        // stores "1080" under the "qq" preference.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The item click's posted work has to run before the preference is read.
        idle();
        assertEquals("1080", GlobalVar.GlobalVars().getPrefStr("qq"));
        // LBPlayerActivity.bMustRestart is static, so it is reset in finally whatever the
        // assertions do, and later tests do not start with it set.
        try {
            settings.onBackPressed();
            assertTrue(settings.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
            // Action 100 is the same extra that AlternativePlayerTest passes to
            // LBPlayerActivity.onActivityResult to make the player restart.
            assertEquals(100, shadowOf(settings).getResultIntent().getIntExtra("action", 0));
        } finally {
            LBPlayerActivity.bMustRestart = false;
        }
    }

    @Test
    public void interfaceSwitchRestartsTheAppOnlyIfTheUserAgrees() {
        TestHost.app();
        SettingsActivity settings = open();
        // The row sets the androidTV boolean preference at once; the restart offer only appears
        // when the screen is left.
        click(settings, "Интерфейс Android TV");
        assertTrue(GlobalVar.GlobalVars().getPrefBoolean("androidTV"));
        settings.onBackPressed();
        // The back press shows the restart dialog through the looper, so it is drained before the
        // latest dialog is fetched.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        // Checked bitwise, so other flags on the relaunch intent do not matter.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());

        // declining leaves the settings without a restart
        GlobalVar.GlobalVars().setPrefBoolean("androidTV", false);
        // The preference was set back to false just above, so this click turns it on again and the
        // restart offer is shown once more.
        SettingsActivity declined = open();
        click(declined, "Интерфейс Android TV");
        declined.onBackPressed();
        idle();
        // The latest dialog is now this second screen's offer, not the one answered earlier.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("declining the restart must close the settings", declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
    }

    @Test
    public void agreementFromSettingsShowsTheServersTextUntilOk() {
        TestHost.app();
        // The stub listens on the port that the app's api_url names, so the agreement text comes
        // from it.
        ContentServer server = TestHost.startContent();
        try {
            SettingsActivity settings = open();
            click(settings, "Пользовательское соглашение");
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
            // Robolectric only records the started intent, so it is replayed into a new
            // AgreementActivity here.
            AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
            TextView text = agreement.findViewById(R.id.agreementText);
            // The text arrives asynchronously, so waitFor turns the looper until the phrase
            // appears; the next assertion shows the HTML was rendered rather than shown as raw
            // tags.
            TestHost.waitFor(() -> text.getText().toString().contains("Настоящее соглашение регулирует"));
            assertFalse(text.getText().toString().contains("<p>"));
            assertFalse(agreement.isFinishing());
            agreement.findViewById(R.id.btOK).performClick();
            assertTrue(agreement.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void agreementDownScrollsOneLinePerPress() {
        TestHost.app();
        ContentServer server = TestHost.startContent();
        try {
            AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
            TextView text = agreement.findViewById(R.id.agreementText);
            // More than two lines are needed so that a one-line scroll is possible at all.
            TestHost.waitFor(() -> text.getLineCount() > 2);
            View ok = agreement.findViewById(R.id.btOK);
            // Down and up are both dispatched to the OK button, forming one full press.
            ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            // One press must move by scaleVal(36.0f) pixels, so the expected value follows the
            // screen's scale rather than a fixed pixel count.
            assertEquals(GlobalVar.scaleVal(36.0f), text.getScrollY());
        } finally {
            server.stop();
        }
    }

    @Test
    public void closedSettingsKeepNoPreferenceFragment() throws Exception {
        TestHost.app();
        // fragments is a private static Stack, read by reflection; being static, anything left on
        // it outlives the activity.
        Field field = SettingsFragment.class.getDeclaredField("fragments");
        field.setAccessible(true);
        Stack<?> fragments = (Stack<?>) field.get(null);
        // Compared with the size before rather than with zero, so only this activity's own pushes
        // and pops are checked.
        int before = fragments.size();
        Robolectric.buildActivity(SettingsActivity.class).setup().destroy();
        assertEquals(before, fragments.size());
    }

    static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return settings;
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock; delayed
        // work needs TestHost.waitFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the preference row titled text. */
    static void click(Activity activity, String text) {
        // find returns the title's TextView; the loop climbs to the first clickable ancestor, the
        // row that holds the preference.
        View view = TestHost.find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}

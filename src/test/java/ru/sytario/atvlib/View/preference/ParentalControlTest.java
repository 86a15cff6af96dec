/*
 * Walks the parental-control flow end to end: a click on the settings row starts the PIN gate,
 * AgeActivity, which on a correct PIN starts AgeSettingsActivity and finishes itself. The static
 * helpers drive leanback guided steps the way a remote would. step finds the fragment currently
 * shown, row idles the main looper so the actions grid is laid out before a view holder is looked
 * up, click maps an action id to its row and clicks it, and type fills a row's text field and
 * submits it. Pins changed in the settings are checked by launching the gate again with the same
 * intent.
 */
package ru.sytario.atvlib.View.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedActionsStylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.sytario.TestHost;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.common.tools.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    @Test
    public void pinGateOpensTheSettingsWhoseNewPinIsAskedNextTime() {
        TestHost.app();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The found view may be a label inside the row, so the loop climbs to the first clickable
        // ancestor, which is the row that handles the click.
        View pref = TestHost.find(settings.getWindow().getDecorView(), "Родительский контроль");
        while (!pref.isClickable()) pref = (View) pref.getParent();
        pref.performClick();
        Intent gate = shadowOf(settings).getNextStartedActivity();
        assertEquals(AgeActivity.class.getName(), gate.getComponent().getClassName());

        // A wrong PIN leaves the gate open and starts nothing. It shows a toast whose text
        // contains the current PIN, which the next step then types.
        AgeActivity age = enterPin(gate, "1");
        assertFalse(age.isFinishing());
        assertNull(shadowOf(age).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("111111"));
        type(step(age), 0, "111111");
        click(step(age), 2);
        Intent next = shadowOf(age).getNextStartedActivity();
        assertEquals(AgeSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(age.isFinishing());

        AgeSettingsActivity control = Robolectric.buildActivity(AgeSettingsActivity.class, next).setup().get();
        idle();
        // Action 3 is a toggle whose state is kept in the boolean preference agetest3.
        click(step(control), 3);
        assertTrue(GlobalVar.GlobalVars().getPrefBoolean("agetest3"));
        // type takes a position, not an id, so id 4 is turned into its row position first.
        type(step(control), step(control).findActionPositionById(4), "222");
        assertEquals("222", GlobalVar.AgePassword());
        // the time option: a sub-step whose choice is stored and shown on the row
        click(step(control), 5);
        // After action 5 the current guided step is the sub-step, so step(control) now resolves to
        // it and id 15 is one of its choices.
        click(step(control), 15);
        assertEquals(15, GlobalVar.GlobalVars().getPrefInt("agetime", 0));
        assertEquals("15 минут", step(control).findActionById(5).getDescription().toString());

        // Each call builds a fresh AgeActivity from the same gate intent, and after the change
        // only 222 is accepted.
        assertFalse(enterPin(gate, "111111").isFinishing());
        assertTrue(enterPin(gate, "222").isFinishing());
    }

    /**
     * Types at position 0 and clicks the action with id 2, then returns the gate; callers check
     * isFinishing to learn whether the PIN was accepted.
     */
    static AgeActivity enterPin(Intent gate, String pin) {
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class, gate).setup().get();
        idle();
        type(step(age), 0, pin);
        click(step(age), 2);
        return age;
    }

    static GuidedStepFragment step(Activity activity) {
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    static GuidedActionsStylist.ViewHolder row(GuidedStepFragment step, int position) {
        // findViewHolderForPosition returns null for a row not yet laid out, and click would then
        // fail on itemView, so pending layout runs first.
        idle();
        return (GuidedActionsStylist.ViewHolder)
                step.getGuidedActionsStylist().getActionsGridView().findViewHolderForPosition(position);
    }

    static void click(GuidedStepFragment step, long id) {
        row(step, step.findActionPositionById(id)).itemView.performClick();
        idle();
    }

    /** Opens the row's text field, types into it and moves on, as the remote's keyboard does. */
    static void type(GuidedStepFragment step, int position, String text) {
        GuidedActionsStylist.ViewHolder row = row(step, position);
        row.itemView.performClick();
        // The text goes into the row's description view, the field the guided action edits.
        // IME_ACTION_NEXT then ends the edit as the remote's keyboard would, so the step receives
        // the value.
        row.getDescriptionView().setText(text);
        row.getDescriptionView().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        idle();
    }


    static void idle() {
        // Runs every task queued on the main looper, so clicks and fragment transactions posted
        // there have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

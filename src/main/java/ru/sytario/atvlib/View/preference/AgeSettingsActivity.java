/*
 * Edits parental control settings through Leanback guided steps. SettingsFragment shows a checkbox
 * saved under the preference "agetest3", an editable numeric field saved under "agepsw", and an
 * action showing the current time setting. The time action pushes TimeStepFragment, which lists
 * GlobalVar.AgeTimeMap and saves the picked value under "agetime". It then calls back the settings
 * fragment through ChangeListener so that action's text is refreshed, and pops itself.
 */
package ru.sytario.atvlib.View.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.text.InputType;
import android.widget.Toast;

import java.util.List;

import ru.sytario.atvlib.R;
import ru.sytario.common.tools.GlobalVar;

public class AgeSettingsActivity extends Activity {

    private static final int CONTINUE = 2;
    /**
     * Ids of the settings actions, matched in onGuidedActionClicked; the time options use their
     * own values as ids, but only inside the separate TimeStepFragment.
     */
    private static final int AGE_STATE = 3;
    private static final int AGE_NEW_PASSWORD = 4;
    private static final int AGE_TIME = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start, since after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);

        }
    }


    /**
     * Implements ChangeListener so the time picker it opens can tell it to refresh.
     */
    public static class SettingsFragment extends GuidedStepFragment implements TimeStepFragment.ChangeListener {

        /**
         * Kept as a field so onChange can update its description after a new time is picked.
         */
        GuidedAction timeAction;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            String title = getString(R.string.pref_age_settings_title);
            String description = getString(R.string.pref_age_settings_description);
            String breadcrumb = "";
            Drawable icon = getActivity().getDrawable(R.drawable.ic_security_white_48dp);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }


        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction state = new GuidedAction.Builder()
                    .title(getString(R.string.pref_age_state))
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)//CHECKBOX
                    .id(AGE_STATE).build();
            // The checkbox starts from the stored preference.
            state.setChecked(GlobalVar.GlobalVars().getPrefBoolean("agetest3"));

            GuidedAction newPassword = new GuidedAction.Builder()
                    .title(getString(R.string.pref_age_new_password))
                    .descriptionEditable(true)
                    .id(AGE_NEW_PASSWORD)
                    .descriptionInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    .build();

            timeAction = new GuidedAction.Builder()
                    .id(AGE_TIME)
                    .title(getString(R.string.pref_age_time))
                    .description(GlobalVar.AgeTimeString())
                    .build();

            actions.add(state);
            actions.add(newPassword);
            actions.add(timeAction);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            int id = (int) action.getId();
            switch (id){
                case AGE_STATE:
                    boolean enabled = action.isChecked();
                    // The checkbox state is written to the preference and confirmed with a toast
                    // saying whether parental control is now on or off.
                    GlobalVar.GlobalVars().setPrefBoolean("agetest3", enabled);
                    Toast.makeText(getActivity(), enabled ? "родительский контроль установлен" : "родительский контроль снят", Toast.LENGTH_SHORT).show();
                    break;
                case AGE_NEW_PASSWORD:
                    // The field text is stored as is, with no check of its length or content here.
                    GlobalVar.GlobalVars().setPrefStr("agepsw", action.getDescription().toString());
                    break;
                case AGE_TIME:
                    // The picker is added on top of this step with this fragment as its listener,
                    // and it pops itself after a choice.
                    FragmentManager fm = getFragmentManager();
                    TimeStepFragment fr = new TimeStepFragment();
                    fr.setChangeListener(this);
                    GuidedStepFragment.add(fm, fr);
                    break;
            }
        }

        @Override
        public void onChange() {
            // Re-reads the time text so the action shows the value just stored.
            timeAction.setDescription(GlobalVar.AgeTimeString());
        }
    }


    /**
     * Lets the user pick one time option; setChangeListener has to be called before it is shown
     * for the settings action to refresh.
     */
    public static class TimeStepFragment extends GuidedStepFragment {
        /**
         * Not saved with the fragment, so after the system recreates it this is null and the click
         * handler skips the callback.
         */
        protected ChangeListener mChangeListener;

        protected void setChangeListener(ChangeListener changeListener) {
            mChangeListener = changeListener;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.pref_age_time_select);
            String breadcrumb = getString(R.string.pref_age_settings_title);
            String description = getString(R.string.pref_age_time_description);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_main_icon);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // 5 is used when no time has been stored yet.
            Integer storedTime = GlobalVar.GlobalVars().getPrefInt("agetime", 5);
            for (GlobalVar.TimeSelect option : GlobalVar.AgeTimeMap){
                // Each option's value is also its action id, so a click hands that value back for
                // storing; the option equal to the stored time starts checked.
                actions.add(
                        new GuidedAction.Builder()
                                .title(option.name)
                                .checked(option.value == storedTime)
                                .checkSetId(option.value)
                                .id(option.value)
                                .build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            int value = (int) action.getId();
            GlobalVar.GlobalVars().setPrefInt("agetime", value);
            if (mChangeListener != null) { mChangeListener.onChange(); }
            // Returns to the settings step.
            getFragmentManager().popBackStack();
        }

        interface ChangeListener {
            void onChange();
        }

    }

}

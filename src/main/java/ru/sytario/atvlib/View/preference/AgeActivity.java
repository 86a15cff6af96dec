/*
 * Asks for the parental control PIN on a Leanback guided step before opening its settings. The
 * password action's editable description holds the typed digits. Pressing continue compares them
 * with GlobalVar.AgePassword and shows a toast on a mismatch; on a match it starts
 * AgeSettingsActivity and finishes this screen.
 */
package ru.sytario.atvlib.View.preference;

import android.app.Activity;
import android.content.Intent;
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

public class AgeActivity extends Activity {

    /**
     * Id of the continue action; the password action has no id set, so onGuidedActionClicked
     * ignores clicks on it.
     */
    private static final int CONTINUE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new PasswordFragment(), android.R.id.content);

        }
    }

    /**
     * Sets RESULT_OK with an empty intent on every stop, whether or not the password matched.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
    }


    public static class PasswordFragment extends GuidedStepFragment {

        GuidedAction enterPassword;

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Example_Leanback_GuidedStep_First;
        }

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            String title = getString(R.string.pref_age_title_screen);
            String description = getString(R.string.pref_age_title_description);
            String breadcrumb = "";
            Drawable icon = getActivity().getDrawable(R.drawable.ic_security_white_48dp);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

              // Numeric password input type, so the typed digits are masked.
              enterPassword = new GuidedAction.Builder(getActivity())
                      .title(getString(R.string.pref_age_title_password)).descriptionEditable(true).descriptionInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                      .build();
            GuidedAction cont = new GuidedAction.Builder().id(CONTINUE).title(getString(R.string.pref_age_title_change)).build();

            actions.add(enterPassword);
            actions.add(cont);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if(action.getId() == CONTINUE) {
                // A null description, when nothing has been typed yet, is treated as an empty
                // string.
                String pswd = enterPassword.getDescription()==null?"":enterPassword.getDescription().toString();
                if(!pswd.equals(GlobalVar.AgePassword())){
                    Toast.makeText(getActivity(), "Чтобы включить или выключить родительский контроль, необходимо ввести пароль (по умолчанию пароль 111111)", Toast.LENGTH_SHORT).show();
                }else {
                    Intent addintent = new Intent(getActivity(), AgeSettingsActivity.class);
                    startActivity(addintent);
                    // Finishing here means going back from the settings screen does not return to
                    // this prompt.
                    getActivity().finishAfterTransition();
                }
            }
        }
    }
}

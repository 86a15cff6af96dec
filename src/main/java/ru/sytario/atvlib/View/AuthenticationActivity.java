/*
 * Presents a guided sign-in step with a login field, a masked password field and a Continue
 * action. The activity adds FirstStepFragment as the root of its content view. The fragment builds
 * the guidance header and the three actions; on Continue it shows a toast and finishes the
 * activity with its exit transition.
 */
package ru.sytario.atvlib.View;

import android.app.Activity;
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

public class AuthenticationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the framework restores the fragment it
        // already holds.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new FirstStepFragment(), android.R.id.content);
        }
    }

    /**
     * Sign-in step with login and password fields.
     */
    public static class FirstStepFragment extends GuidedStepFragment {

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            String title = getString(R.string.pref_title_screen_signin);
            String description = getString(R.string.pref_title_login_description);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_main_icon);
            // The empty string fills the breadcrumb slot of the guidance.
            return new GuidanceStylist.Guidance(title, description, "", icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Login and password get no explicit id, so Continue, with id CONTINUE, is the only
            // action matched in onGuidedActionClicked.
            GuidedAction login = new GuidedAction.Builder()
                    .title(getString(R.string.pref_title_username))
                    .descriptionEditable(true)
                    .build();

            GuidedAction password = new GuidedAction.Builder()
                    .title(getString(R.string.pref_title_password))
                    .descriptionEditable(true)
                    .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .build();
            GuidedAction continueAction = new GuidedAction.Builder()
                    .id(CONTINUE)
                    .title(getString(R.string.guidedstep_continue))
                    .build();

            actions.add(login);
            actions.add(password);
            actions.add(continueAction);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == CONTINUE) {
                Toast.makeText(getActivity(), "Welcome!", Toast.LENGTH_SHORT).show();
                getActivity().finishAfterTransition();
            }
        }
    }

    /**
     * Id of the Continue action, compared in onGuidedActionClicked.
     */
    private static final int CONTINUE = 2;
}

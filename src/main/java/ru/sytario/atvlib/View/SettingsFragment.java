/*
 * Hosts Leanback settings screens built from preference XML. The first screen's XML is looked up
 * by the name held in R.string.settings, while nested screens reopen R.xml.settings rooted at the
 * tapped screen's key. Each screen is a PrefFragment that reads its resource id and optional root
 * key from its arguments. PrefFragment handles taps on a few known keys by opening an activity or
 * an alert. It also pushes itself onto a static stack when attached and pops from it when
 * detached.
 */
package ru.sytario.atvlib.View;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.preference.PreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.jaredrummler.android.device.DeviceName;

import java.util.Stack;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.preference.AgeActivity;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class SettingsFragment extends LeanbackSettingsFragment implements DialogPreference.TargetFragment {
    private static final String PREFERENCE_ROOT = "root";
    private static final String PREFERENCE_RESOURCE_ID = "preferenceResource";
    /**
     * Shared by all instances; pushed in onAttach(Activity) and popped in onDetach, so it removes
     * the top entry whichever fragment detaches.
     */
    private static final Stack<Fragment> fragments = new Stack<>();
    /**
     * Holds only the initial screen, so findPreference searches it and not nested screens; it is
     * null until onPreferenceStartInitialScreen runs.
     */
    private PreferenceFragment mPreferenceFragment;




    @Override
    public void onPreferenceStartInitialScreen() {
        String settingsName=getResources().getString(R.string.settings);
        // The string's value is used as the resource name of an xml resource, so the initial
        // screen can be chosen by a string resource.
        int settingsResId=GlobalVar.GlobalVars().getResourceId(settingsName,"xml");
        mPreferenceFragment = buildPreferenceFragment(settingsResId,null);
        startPreferenceFragment(mPreferenceFragment);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference preference) {
        if(preference instanceof ListPreference){
            preference.setSummary("Test");
        }
        if (preference.getKey().equals("key_vendor")) {
            preference.setSummary(DeviceName.getDeviceName());
        }
        // Returning false leaves the fragment start to the default handling.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
        // Nested screens always come from R.xml.settings, rooted at the tapped screen's key, even
        // when the first screen came from another XML found by name.
        startPreferenceFragment(buildPreferenceFragment(R.xml.settings, pref.getKey()));
        return true;
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return mPreferenceFragment.findPreference(key);
    }

    public static class PrefFragment extends PreferenceFragment {

        /**
         * Nested screens and fragment preferences go to the hosting SettingsFragment, whose
         * callbacks open them.
         */
        @Override
        public Fragment getCallbackFragment() {
            return getParentFragment();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // A null root adds the whole resource. A key roots the screen at the PreferenceScreen
            // with that key in the same XML.
            final String root = getArguments().getString(PREFERENCE_ROOT, null);
            final int prefResId = getArguments().getInt(PREFERENCE_RESOURCE_ID);
            if (root == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            // Request code 1; no code here reads the result.
            if (preference.getKey().equals("pref_age_settings"))
                startActivityForResult(new Intent(getActivity(), AgeActivity.class),1);

            if (preference.getKey().equals("key_vendor"))
                WinTools.AlertMessage(Build.MODEL, "Производитель", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            if (preference.getKey().equals("key_agreement"))
                startActivity(new Intent(getActivity(), AgreementActivity.class));



            // The login key is read from resources, so it must match the key used in the
            // preference XML.
            if (preference.getKey().equals(getString(R.string.pref_key_login)))
                startActivity(new Intent(getActivity(), AuthenticationActivity.class));


            // Runs after the key checks, so the default handling, such as opening fragment
            // preferences, still takes place.
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onAttach(Context context) {
            // No push here: from API 23 this calls onAttach(Activity), which pushes; before 23
            // only that overload runs.
            super.onAttach(context);
        }

        @Override
        public void onAttach(Activity activity) {
            // Pushed before super so the stack already holds this fragment during the rest of
            // attach.
            fragments.push(this);
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            // Pops the top entry even when this fragment is not on top.
            fragments.pop();
            super.onDetach();
        }
    }

    private PreferenceFragment buildPreferenceFragment(int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID, preferenceResId);
        // A null root is stored as is and read back as null in onCreatePreferences, which then
        // loads the whole resource.
        args.putString(PREFERENCE_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }
}

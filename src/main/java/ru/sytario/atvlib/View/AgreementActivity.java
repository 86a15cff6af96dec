/*
 * Hosts the agreement screen; AgreementFragment.selfHide finishes this activity when the fragment
 * is shown inside it.
 */
package ru.sytario.atvlib.View;

import android.os.Bundle;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;

public class AgreementActivity extends LeanbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
    }
}

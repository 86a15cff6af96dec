/*
 * Hosts an interactive overlay: it takes "url" and "viewUrl" from the launch extras, gets an
 * Interactive fragment from Manger built with them, and finishes when that fragment's destroy
 * callback fires.
 */
package ru.sytario.smartService.controller;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import ru.sytario.common.models.Access;
import ru.sytario.smartService.Interactive;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.R;
import ru.sytario.smartService.model.AdvertResult;

public class interactiveActivity extends FragmentActivity {
    public static interactiveActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inreractive);
        self = this;

        Bundle bundle = getIntent().getExtras();


        String overlayUrl = bundle.getString("url");
        String viewUrl = bundle.getString("viewUrl");

        Interactive interactive = Manger.getInstance(Access.self.adriver).view(overlayUrl, viewUrl, new Manger.runEvent() {
            @Override
            public void onDestroy(AdvertResult result) {
                // Closing the activity is the only response to the overlay's end; the result is
                // not read.
                finish();
            }
        });

        getFragmentManager().beginTransaction()
                .add(R.id.overlayTop, interactive)
                .commit();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has added the overlay, so focus goes to its container and key input
        // reaches it.
        findViewById(R.id.overlayTop).requestFocus();
    }
}

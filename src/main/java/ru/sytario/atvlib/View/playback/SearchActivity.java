package ru.sytario.atvlib.View.playback;

import android.os.Bundle;

import ru.sytario.atvlib.View.SearchVideoFragment;

/**
 * In-app search screen, opened by the search orb of the main screen. It is an event hub, so the
 * "mainClick" of a result card reaches the search fragment.
 */
public class SearchActivity extends LeanbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SearchVideoFragment())
                    .commit();
        }
    }
}

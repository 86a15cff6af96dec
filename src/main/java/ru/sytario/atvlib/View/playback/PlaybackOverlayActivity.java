package ru.sytario.atvlib.View.playback;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.models.ApiVideo;

/**
 * The playback screen opened on a catalog from the rows of LBPlaybackFragment, with the catalog
 * ("Catalog") and its first video ("ApiVideo") as objects. It is LBPlaybackActivity, which reads
 * the ids, so the video object is replaced by its id and the catalog by the video's own catalog.
 * supportsPictureInPicture is LBPlaybackActivity's.
 */
public class PlaybackOverlayActivity extends LBPlaybackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A relaunch from the media session carries the ids already.
        Serializable video = intent.getSerializableExtra(VIDEO);
        if (video instanceof ApiVideo) {
            intent.putExtra(VIDEO, ((ApiVideo) video).getId());
            intent.putExtra(CATALOG, ((ApiVideo) video).category_id);
        }
        super.onCreate(savedInstanceState);
    }
}

/*
 * Shows a screen that plays one recording. Its back arrow closes the screen. The file path arrives
 * in the "position" extra and is handed to a VideoView, which gets standard media controls.
 * Playback starts as soon as the data is loaded and is paused whenever the activity pauses.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;

/**
 * Plays the recording whose file path comes in the "position" extra.
 */
public class GalleryVideoActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_video);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        // The toolbar's own title is blanked so that only the centered titleView shows the gallery
        // title.
        toolbar.setTitle("");
        titleView.setText(getString(R.string.galleryTitle));
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // this toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        videoView = (VideoView) findView(R.id.vv_gallery_video);
        // The MediaController adds play, pause and seek controls over the video, attached to this
        // activity.
        videoView.setMediaController(new MediaController(this));
    }

    @Override
    protected void initData() {
        // Despite its name, the "position" extra holds the file path string, not an index.
        String path = getIntent().getStringExtra("position");
        // Without a path there is nothing to play, so the screen stays empty.
        if (path == null) {
            return;
        }
        // Uri.parse takes the path as given, so a plain file path or a full URI string both reach
        // VideoView unchanged.
        videoView.setVideoURI(Uri.parse(path));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops playback and sound while the screen is hidden.
        videoView.pause();
    }

    /**
     * The click hook is intentionally empty. The back arrow has its own listener in initToolbar.
     */
    @Override
    protected void onViewClick(View view) {

    }
}

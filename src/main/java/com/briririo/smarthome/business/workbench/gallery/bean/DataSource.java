/*
 * Describes one local gallery item: its location, a thumbnail bitmap, a duration label for
 * recordings, whether it is a recording, and whether it is selected.
 */
package com.briririo.smarthome.business.workbench.gallery.bean;

import android.graphics.Bitmap;

/**
 * A local picture or recording of the gallery.
 */
public class DataSource {

    private String url;
    /**
     * Has a setter but no getter here.
     */
    private Bitmap thumbnail;
    /**
     * A text label for recordings. Its format is whatever the caller sets.
     */
    private String videoTime;
    private boolean isVideo;
    /**
     * Selection flag. It changes only through setIsSelected.
     */
    private boolean isSelected;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}

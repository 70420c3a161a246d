/*
 * Groups cloud pictures under one date key. Sorting a list of these puts the largest key first.
 */
package com.briririo.smarthome.business.workbench.gallery.bean;

import java.util.List;

/**
 * The cloud pictures of one date key, newest key first.
 */
public class GalleryCloudBean implements Comparable<GalleryCloudBean> {

    private String date;
    private List<CloudAlbumBean> list;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<CloudAlbumBean> getList() {
        return list;
    }

    public void setList(List<CloudAlbumBean> list) {
        this.list = list;
    }

    @Override
    public int compareTo(GalleryCloudBean other) {
        // Reverses natural string order. For example, a key "B" sorts before "A". A null date in
        // either object throws NullPointerException.
        return other.date.compareTo(date);
    }
}

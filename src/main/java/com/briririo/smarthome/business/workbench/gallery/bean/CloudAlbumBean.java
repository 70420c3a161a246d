package com.briririo.smarthome.business.workbench.gallery.bean;

import java.io.Serializable;

/**
 * A picture kept in the cloud: its date (yyyy-MM-dd), time and address. Newest first.
 */
public class CloudAlbumBean implements Serializable, Comparable<CloudAlbumBean> {

    private String dt;
    private String tm;
    private String filePath;

    public String getDt() {
        return dt;
    }

    public String getTm() {
        return tm;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public int compareTo(CloudAlbumBean other) {
        return (other.dt + other.tm).compareTo(dt + tm);
    }
}

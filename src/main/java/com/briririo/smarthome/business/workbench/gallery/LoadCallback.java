/*
 * Receives the month albums that the gallery load tasks built, on the UI thread.
 */
package com.briririo.smarthome.business.workbench.gallery;

import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;

import java.util.List;

public interface LoadCallback {

    public void onAlbumsLoaded(List<GalleryMonthBean> albums);
}

/*
 * Marker presenter interface for this screen, adding nothing to MvpPresenter.
 */
package com.briririo.smarthome.business.liveview.sliveview;

import com.briririo.smarthome.base.MvpPresenter;

public interface SLiveViewCallback extends MvpPresenter {
}

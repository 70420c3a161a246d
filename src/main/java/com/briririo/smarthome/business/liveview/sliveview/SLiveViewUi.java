/*
 * Marker view interface for this screen, adding nothing to MvpView.
 */
package com.briririo.smarthome.business.liveview.sliveview;

import com.briririo.smarthome.base.MvpView;

public interface SLiveViewUi extends MvpView {
}

/*
 * Presenter contract for this live view; it adds nothing beyond MvpPresenter.
 */
package com.briririo.smarthome.business.liveview.xliveview;

import com.briririo.smarthome.base.MvpPresenter;

public interface XLiveViewContract extends MvpPresenter {
}

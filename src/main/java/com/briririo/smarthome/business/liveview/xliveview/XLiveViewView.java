/*
 * View contract implemented by XLiveViewActivity; it adds nothing beyond MvpView.
 */
package com.briririo.smarthome.business.liveview.xliveview;

import com.briririo.smarthome.base.MvpView;

public interface XLiveViewView extends MvpView {
}

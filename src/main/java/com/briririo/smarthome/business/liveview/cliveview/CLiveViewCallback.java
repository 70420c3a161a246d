package com.briririo.smarthome.business.liveview.cliveview;

import com.briririo.smarthome.base.MvpPresenter;

/**
 * 直播页面的Callback
 */
public interface CLiveViewCallback extends MvpPresenter {
}

package com.briririo.smarthome.business.liveview.cliveview;

import com.briririo.smarthome.base.MvpView;

/**
 * 直播页面的视图接口
 */
public interface CLiveViewContract extends MvpView {
}

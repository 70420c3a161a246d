package com.briririo.smarthome.business.liveview.gliveview;

import com.briririo.smarthome.base.MvpPresenter;

/**
 * 可自动旋转视频直播控制器
 */
public interface GLiveViewControl extends MvpPresenter {

}

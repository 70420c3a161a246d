package com.briririo.smarthome.business.liveview.gliveview;

import com.briririo.smarthome.base.MvpView;

/**
 * 可自动旋转视频直播Ui
 */
public interface GLiveViewUi extends MvpView {
}

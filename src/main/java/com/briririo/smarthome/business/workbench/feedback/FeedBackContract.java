/*
 * Declares the feedback screen's MVP pieces: an empty presenter contract, a view that shows and
 * hides loading, and a hook to clear entered text.
 */
package com.briririo.smarthome.business.workbench.feedback;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

public class FeedBackContract {

    //描述反馈界面功能
    interface FeedBackPresenterContract extends MvpPresenter {
    }

    //描述反馈界面刷新行为
    interface FeedBackView extends MvpView {
        void showLoading();

        void hideLoading();
    }

    interface FeedBackClearable {
        void clearContent();
    }
}

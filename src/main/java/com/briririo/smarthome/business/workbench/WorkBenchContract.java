/*
 * Groups the workbench interfaces. WorkBenchView is the one WorkBenchActivity implements and
 * passes to DeviceManager.attachView. It adds list posting, refresh, disposable and menu callbacks
 * on top of the MVP view and camera event listener roles. The other two interfaces declare no
 * members of their own.
 */
package com.briririo.smarthome.business.workbench;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

import java.util.List;

public class WorkBenchContract {

    public interface WorkBenchPresenterContract extends MvpView {

    }

    interface WorkBenchRouterContract extends MvpPresenter {

    }

    public interface WorkBenchView extends MvpView, CameraEventListener {
        void showNoNetwork();

        void postCameraList(List<DeviceModel> list, int searchType);

        void addDisposable(io.reactivex.disposables.Disposable disposable);

        void postAccessoryList(List<DeviceModel> list, int searchType);

        void stopRefreshing();

        void addMenuItem(MenuItem item);

        void removeMenuItem(String label);
    }
}

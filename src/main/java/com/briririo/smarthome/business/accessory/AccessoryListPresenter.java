/*
 * Builds the accessory list from two shared device-connection lists in DeviceManager, subDevices
 * first and then familySubDevices. It drops repeats by pid and, when a gateway id is known, keeps
 * only devices under that gateway with status 1. The result is sorted by device name and pushed to
 * the attached view. attachView must come before loadAccessories, because loading calls the view
 * directly.
 */
package com.briririo.smarthome.business.accessory;

import android.content.Context;
import android.text.TextUtils;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.workbench.DeviceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessoryListPresenter implements AccessoryContract.AccessoryListPresenterContract {

    private AccessoryContract.AccessoryListView view;
    /**
     * Disposed in detachView when it is not null.
     */
    private io.reactivex.disposables.Disposable disposable;

    private Context context;

    public AccessoryListPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(MvpView view) {
        setView((AccessoryContract.AccessoryListView) view);
    }

    public void setView(AccessoryContract.AccessoryListView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void loadAccessories(DeviceModel deviceModel) {
        // A null model or an empty device id leaves this null or empty, which turns off gateway
        // filtering in collectDevices.
        String gatewayDeviceId = null;
        if (deviceModel != null) {
            gatewayDeviceId = deviceModel.getDeviceId();
        }
        view.showLoading();

        List<DeviceModel> devices = new ArrayList<>();
        // subDevices are scanned first, so when a pid appears in both lists the entry from
        // subDevices is the one kept.
        collectDevices(gatewayDeviceId, devices, DeviceManager.subDevices);
        collectDevices(gatewayDeviceId, devices, DeviceManager.familySubDevices);

        view.hideLoading();

        // Sorts with String.compareTo, which is case-sensitive: "Zed" sorts before "alpha" because
        // uppercase letters have lower char values.
        Collections.sort(devices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareDevices((DeviceModel) o1, (DeviceModel) o2);
            }

            public int compareDevices(DeviceModel one, DeviceModel two) {
                return one.getDeviceName().compareTo(two.getDeviceName());
            }
        });

        view.showAccessories(devices);
    }

    // Adds devices not yet listed (by pid); with a gateway id, only those under it with status 1.
    private void collectDevices(String currentGateDeviceId, List<DeviceModel> devices, List<DeviceConnection> connections) {
        // Each candidate is checked against every device collected so far, including ones from the
        // earlier list. A pid match therefore also removes repeats within a single list.
        for (DeviceConnection connection : connections) {
            DeviceModel device = connection.getDevice();
            boolean containsCurrentDevice = false;
            for (DeviceModel subDevice : devices) {
                if (subDevice.getPid().equals(device.getPid())) {
                    containsCurrentDevice = true;
                    break;
                }
            }
            if (!containsCurrentDevice) {
                // Example with gateway id "g1": pid p1 under "g1" with status 1 is added; a second
                // pid p1 is skipped as a repeat; pid p2 under "g2" is skipped; pid p3 under "g1"
                // with status 0 is skipped.
                if (!TextUtils.isEmpty(currentGateDeviceId)) {
                    if (currentGateDeviceId.equals(device.getGatewayDeviceId())
                            && device.getStatus().intValue() == 1) {
                        devices.add(device);
                    }
                } else {
                    devices.add(device);
                }
            }
        }
    }

}

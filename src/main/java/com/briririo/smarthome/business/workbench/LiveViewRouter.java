/*
 * Picks which live view screen class to open for a device, first by its scene pid and then by its
 * model code, and returns the class without starting it.
 */
package com.briririo.smarthome.business.workbench;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.liveview.NoLiveViewActivity;
import com.briririo.smarthome.business.liveview.cliveview.CLiveViewActivity;
import com.briririo.smarthome.business.liveview.gliveview.GLiveViewActivity;
import com.briririo.smarthome.business.liveview.sliveview.SLiveViewActivity;
import com.briririo.smarthome.business.liveview.xliveview.XLiveViewActivity;

public class LiveViewRouter {

    /**
     * deviceModel must be non-null, since every branch calls one of its getters on it.
     */
    public static Class resolveLiveViewClass(DeviceModel deviceModel) {
        Class activity = null;
        // The scene pid test runs before any model code is looked at, so a device with scenePid
        // "system3" gets NoLiveViewActivity even when its model code is "010320".
        if ("system3".equals(deviceModel.getScenePid())) {
            activity = NoLiveViewActivity.class;
        } else if ("010320".equals(deviceModel.getModelCode())) {
            activity = XLiveViewActivity.class;
        } else if ("010324".equals(deviceModel.getModelCode())
                || "010325".equals(deviceModel.getModelCode())
                || "010394".equals(deviceModel.getModelCode())) {
            activity = CLiveViewActivity.class;
        } else if ("010328".equals(deviceModel.getModelCode())
                || "010332".equals(deviceModel.getModelCode())) {
            activity = SLiveViewActivity.class;
        } else if ("010326".equals(deviceModel.getModelCode())
                || "010327".equals(deviceModel.getModelCode())
                || "010330".equals(deviceModel.getModelCode()) || "010333".equals(deviceModel.getModelCode())
                || "010331".equals(deviceModel.getModelCode())
                || "010329".equals(deviceModel.getModelCode())) {
            activity = GLiveViewActivity.class;
        }
        else {
            // Unlisted model codes fall back to CLiveViewActivity. So does a null one, since each
            // constant sits on the left of equals. Every branch assigns a class, so the result is
            // never null.
            activity = CLiveViewActivity.class;
        }
        return activity;
    }
}

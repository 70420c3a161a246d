package com.briririo.smarthome.business.iotc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briririo.cameramodule.camera.DeviceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cloudstub.LocalCameras;

/**
 * The app starts its process monitor, which finds the app's process alive and keeps the camera
 * sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProcessMonitorServiceTest {

    @After
    public void tearDown() {
        LocalCameras.disconnectAll();
    }

    @Test
    public void monitorStartedByTheAppKeepsTheSessions() throws Exception {
        DeviceConnection camera = LocalCameras.connectedCamera("CAMUID0000000021");
        int session = camera.getSessionId();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppProcessMonitorService.class.getName(), started.getComponent().getClassName());

        ServiceController<AppProcessMonitorService> monitor =
                Robolectric.buildService(AppProcessMonitorService.class, started).create().startCommand(0, 1);
        Thread.sleep(2500); // the service's Timer ticks on its own thread, at 0 s and 2 s
        // the same session, still connected (a destroyed one is reconnected under a new id)
        assertEquals(session, camera.getSessionId());
        assertEquals(1, camera.getConnectionState());
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());
        monitor.destroy();
    }
}

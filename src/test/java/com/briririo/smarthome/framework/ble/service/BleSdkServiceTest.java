/*
 * Checks that BleSdkService, created under Robolectric, takes a characteristic notification with
 * an empty byte array without throwing. The test has no assertion, so any exception from
 * bleCharacteristicChanged fails it.
 */
package com.briririo.smarthome.framework.ble.service;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleSdkServiceTest {

    private ServiceController<BleSdkService> service;

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void aNotificationWithAnEmptyValueIsDroppedWithoutAnException() {
        service = Robolectric.buildService(BleSdkService.class).create();
        service.get().bleCharacteristicChanged("00:11:22:33:44:55", "uuid", new byte[0]);
    }
}

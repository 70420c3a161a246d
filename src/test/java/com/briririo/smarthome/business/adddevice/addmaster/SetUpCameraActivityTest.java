package com.briririo.smarthome.business.adddevice.addmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import cloudstub.BleCamera;

/**
 * A gateway camera set up over Bluetooth LE on Robolectric's shadows: found by the scan,
 * connected, and led through the first step of the setup exchange, each reply answered by the
 * camera's side of the link here.
 */
@RunWith(RobolectricTestRunner.class)
public class SetUpCameraActivityTest {

    private ActivityController<SetUpCameraActivity> setUp;

    @After
    public void tearDown() {
        setUp.pause().stop().destroy();   // its presenter leaves the event bus
        BleResponseManager.getInstance().destroy();
    }

    @Test
    public void foundCameraIsPreparedUntilItIsAskedForItsNetworks() throws Exception {
        MemoryCache.getInstance().put("mcache_userinfo", new UserInfoResult());   // signed in
        BluetoothAdapter adapter = BleCamera.bluetoothOn();
        setUp = Robolectric.buildActivity(SetUpCameraActivity.class).setup();
        BleCamera.run(1100);
        BleCamera camera = new BleCamera(adapter, "00:11:22:33:44:55", "Briririo-Cam");

        assertEquals(BlueToothHelper.buildCommand("8b", "01"), camera.awaitWrite("8b"));
        camera.reply("0b", "00");                     // the camera takes the start
        camera.reply("0c", "0100");                   // the camera needs no reset
        assertEquals(BlueToothHelper.buildCommand("8c", "00"), camera.awaitWrite("8c"));
        String country = BlueToothHelper.encodeString(Locale.getDefault().getCountry()) + "00";
        assertEquals(BlueToothHelper.buildCommand("8b", "02" + BlueToothHelper.getDataLength(country) + country), camera.awaitWrite("8b"));
        camera.reply("0b", "00");
        assertEquals(BlueToothHelper.buildCommand("82", "01"), camera.awaitWrite("82"));
        camera.reply("02", "00");
        assertTrue(camera.awaitWrite("8a").startsWith("a58a12"));   // a new 16-character password, sent in parts
        camera.reply("0a", "00");
        assertEquals(BlueToothHelper.buildCommand("87", ""), camera.awaitWrite("87"));
        assertEquals(GatewayStep2Frag.class, setUp.get().getSupportFragmentManager().findFragmentById(
                R.id.fl_setup_container).getClass());
    }
}

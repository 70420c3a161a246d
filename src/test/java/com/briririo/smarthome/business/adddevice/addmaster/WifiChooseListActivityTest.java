/*
 * Checks that the refresh button on the WiFi list screen empties the networks the screen was
 * opened with. Two APInfo entries go into a Bundle under "key_wifi_next", and that Bundle is put
 * into the intent as "key_bundle". The ListView is laid out by hand before each count, because its
 * rows exist as child views only after a layout pass.
 */
package com.briririo.smarthome.business.adddevice.addmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiChooseListActivityTest {

    private ActivityController<WifiChooseListActivity> list;

    @After
    public void tearDown() {
        list.pause().stop().destroy();   // off the event bus
        // BleResponseManager is a singleton, so it is destroyed to keep its state from reaching
        // the next test.
        BleResponseManager.getInstance().destroy();
    }

    @Test
    public void refreshEmptiesTheListedNetworks() {
        Bundle bundle = new Bundle();    // as GatewayStep2Frag opens the screen, nothing selected yet
        bundle.putSerializable("key_wifi_next", new ArrayList<>(Arrays.asList(
                new APInfo("Guest", 0, 0, 80, 0), new APInfo("HomeNet-5G", 0, 0, 40, 0))));
        list = Robolectric.buildActivity(WifiChooseListActivity.class,
                new Intent().putExtra("key_bundle", bundle)).setup();
        ListView networks = list.get().findViewById(R.id.lv_ds_wifi_list);
        layOut(networks);
        // This counts laid-out rows rather than adapter items, so it checks what is actually on
        // screen.
        assertEquals(2, networks.getChildCount());

        // The toolbar sub icon is the refresh control this test presses.
        list.get().findViewById(R.id.iv_toolbar_sub_icon).performClick();
        layOut(networks);
        assertEquals(0, networks.getChildCount());
    }

    /**
     * Runs pending main-looper work, then measures and lays the list out at exactly 320 by 400
     * pixels. Without this layout pass the ListView creates no child views, and getChildCount
     * stays 0.
     */
    private static void layOut(ListView networks) {
        shadowOf(Looper.getMainLooper()).idle();
        networks.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        networks.layout(0, 0, 320, 400);
    }
}

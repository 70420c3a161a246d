/*
 * Checks that ShareLiveListAdapter resets a recycled row. A row first bound to an online device
 * with guest flag 2, which shows an invite naming the owner, is rebound to an offline device with
 * flag 1. After that the invite text must be empty while the confirm bar stays visible.
 */
package com.briririo.smarthome.business.workbench.livelist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareLiveListAdapterTest {

    /**
     * Builds a device whose name equals its ID and whose owner email is what the invite text
     * names.
     */
    private static DeviceModel device(String id, int status, int guestFlag) {
        DeviceModel device = new DeviceModel();
        device.setDeviceId(id);
        device.setDeviceName(id);
        device.setStatus(status);
        device.setGuestFlag(guestFlag);
        device.setEmail("owner@example.com");
        return device;
    }

    @Test
    public void aRowReusedForAnOfflineDeviceDropsTheLastInvite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareLiveListAdapter adapter = new ShareLiveListAdapter(activity, 480, 800, null);
        // The first device is online with guest flag 2; the second is offline with guest flag 1.
        adapter.setDevices(Arrays.asList(device("INVITED", 1, 2), device("OFFLINE", 0, 1)));
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        assertEquals(activity.getString(R.string.shareDeviceReceiveTips, "owner@example.com"),
                ((TextView) row.findViewById(R.id.tv_invite)).getText().toString());
        // Passing the same row as convertView makes the adapter rebind it instead of inflating a
        // new one, so stale text would remain unless it is reset.
        adapter.getView(1, row, parent);

        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_confirm).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.tv_invite)).getText().toString());
    }
}

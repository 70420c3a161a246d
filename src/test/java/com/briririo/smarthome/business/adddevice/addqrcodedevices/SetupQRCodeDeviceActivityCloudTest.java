package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * The QR-code add job against the cloud stand-in: the user types the WiFi, the app shows a QR code
 * of it and its bind session, the camera that read it joins, the app's polling sees the bind, and
 * the camera is then listed with its UID and, in DeviceManager, its decrypted password.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupQRCodeDeviceActivityCloudTest extends CloudStandInTestBase {

    @Test
    public void cameraThatReadTheCodeIsBoundAndListed() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "qr@example.com", "secret12", "Qr");
        SetupQRCodeDeviceActivity setup = openStepTwo();
        String text = codeShown(setup);
        // The code's text is JSON, and its "s" and "p" fields must hold the SSID and password
        // typed in openStepTwo.
        assertEquals("HomeNet wifi-pass", JsonParser.parseString(text).getAsJsonObject().get("s").getAsString()
                + " " + JsonParser.parseString(text).getAsJsonObject().get("p").getAsString());
        // The "t" field is handed to deviceJoined together with the UID and password the joining
        // camera registers.
        cloud.deviceJoined(JsonParser.parseString(text).getAsJsonObject().get("t").getAsString(), "CAMUID0000000001", "cam-pass");

        // The null check keeps the condition from throwing while the bind-tips view cannot be
        // found yet.
        runMainUntil(() -> setup.findViewById(R.id.tv_adddevice_bindtips) != null
                && setup.findViewById(R.id.tv_adddevice_bindtips).getVisibility() == View.VISIBLE);
        // Once the bind is seen, the third navigation step's label must read the step-six text.
        assertEquals(setup.getString(R.string.qrcodeAddDeviceStep6),
                ((TextView) setup.findViewById(R.id.tv_nav_three_bottom)).getText().toString());

        // The click starts the list screen, and its captured intent is used to build the real
        // screen below.
        setup.findViewById(R.id.tv_adddevice_bindtips).performClick();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(LiveViewListActivity.class.getName(), next.getComponent().getClassName());
        LiveViewListActivity list = Robolectric.buildActivity(LiveViewListActivity.class, next).setup().get();
        // The boolean that runMainUntil returns is asserted, so the test fails here if the list
        // never reaches exactly one row.
        assertEquals(true, runMainUntil(() -> ((android.widget.ListView) list.findViewById(R.id.lv_mydeices)).getCount() == 1));
        // Row 0's view is built straight from the adapter with no parent, and its name field must
        // show the UID.
        assertEquals("CAMUID0000000001", ((TextView) ((android.widget.ListView) list.findViewById(R.id.lv_mydeices))
                .getAdapter().getView(0, null, null).findViewById(R.id.tv_device_name)).getText().toString());

        // A new workbench loads the account's cameras into DeviceManager, where findDevice looks
        // them up by UID.
        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        runMainUntil(() -> DeviceManager.findDevice("CAMUID0000000001") != null);
        DeviceConnection camera = DeviceManager.findDevice("CAMUID0000000001");
        // The password given to deviceJoined must come back on the listed device's model.
        assertEquals("cam-pass", camera.getDevice().getDevicePassword());
    }

    /** The screen as the user leaves the WiFi step, its QR code shown. */
    private static SetupQRCodeDeviceActivity openStepTwo() throws InterruptedException {
        // The screen is opened with model code "010330" under "devicecodekey".
        SetupQRCodeDeviceActivity setup = Robolectric.buildActivity(SetupQRCodeDeviceActivity.class,
                new Intent().putExtra("devicecodekey", "010330")).setup().get();
        ((EditText) setup.findViewById(R.id.et_wifi)).setText("HomeNet");
        ((EditText) setup.findViewById(R.id.et_pwd)).setText("wifi-pass");
        // Next submits the WiFi fields. The QR image is built asynchronously, so the main looper
        // runs until the ImageView has a drawable.
        setup.findViewById(R.id.bt_s1_step_next).performClick();
        runMainUntil(() -> setup.findViewById(R.id.iv_qrcode) != null
                && ((ImageView) setup.findViewById(R.id.iv_qrcode)).getDrawable() != null);
        return setup;
    }

    /** The text of the QR code the screen shows. */
    private static String codeShown(SetupQRCodeDeviceActivity setup) throws Exception {
        ImageView qr = setup.findViewById(R.id.iv_qrcode);
        // The cast requires the screen to set the code as a BitmapDrawable.
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // RGBLuminanceSource takes one packed ARGB int per pixel in row order, and getPixels with
        // a stride equal to the width fills the array that way. For example, a 300 by 300 code
        // gives 90000 ints.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns the luminance into black and white. QRCodeReader.decode throws if
        // no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    @Test
    public void cameraThatReadsTheCodeAfterTheFirstPollIsStillSeenBound() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "qr-late@example.com", "secret12", "Late");
        List<Throwable> crashes = new ArrayList<>(); // what a callback throws, RxJava hands here
        // The handler is installed before the screen opens, so errors RxJava cannot deliver at any
        // point in the flow land in crashes.
        RxJavaPlugins.setErrorHandler(crashes::add);
        SetupQRCodeDeviceActivity setup = openStepTwo();
        String text = codeShown(setup);
        long firstPollAnswered = System.currentTimeMillis() + 4000; // the screen asks every 3 s; the camera is slower
        // This waits on wall-clock time, so it really takes about four seconds of main-looper
        // running.
        runMainUntil(() -> System.currentTimeMillis() > firstPollAnswered);

        // The camera joins only now, after at least one poll has already come back without it.
        cloud.deviceJoined(JsonParser.parseString(text).getAsJsonObject().get("t").getAsString(), "CAMUID0000000002", "cam-pass");

        // A later poll must still see the bind and show the tips.
        assertEquals(true, runMainUntil(() -> setup.findViewById(R.id.tv_adddevice_bindtips) != null
                && setup.findViewById(R.id.tv_adddevice_bindtips).getVisibility() == View.VISIBLE));
        // RxJava's global hook is reset before the assertion, so a failure here does not leave the
        // handler in place for other tests.
        RxJavaPlugins.reset();
        // An empty list means no callback threw while the screen polled.
        assertEquals(Collections.emptyList(), crashes);
    }
}

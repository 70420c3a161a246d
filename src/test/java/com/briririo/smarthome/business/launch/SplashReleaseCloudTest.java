/*
 * Publishes an app release on the test cloud, marks the first start as done so the guide is
 * skipped, grants the permissions the splash requests, and starts SplashActivity. The first test
 * publishes a newer release with 1 as the third argument and expects an update dialog before any
 * screen opens. Once the dialog's button is pressed, it expects the published bytes downloaded and
 * an installer intent. The second test publishes the running version and advances the main
 * looper's clock ten seconds so the start's timeout fires first. It then checks that the later
 * answers open no second screen.
 */
package com.briririo.smarthome.business.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.framework.network.AppConfig;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** The start with a newer release of the app published on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashReleaseCloudTest extends CloudStandInTestBase {

    @Test
    public void newerForcedReleaseIsOfferedBeforeTheAppOpensAndDownloadedOnceAccepted() throws Exception {
        // The release is published under the package name plus .app; 1.1 is expected to be newer
        // than the running version, so the offer appears.
        cloud.release(RuntimeEnvironment.getApplication().getPackageName() + ".app", "1.1", 1, new byte[]{1, 2, 3});
        new SpCache(RuntimeEnvironment.getApplication(), "sp_first_load").put("sp_value_bool_first", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        CloudAccounts.runMainUntil(() -> ShadowDialog.getLatestDialog() != null);

        TextView offer = ShadowDialog.getLatestDialog().findViewById(R.id.tvText);
        assertEquals(splash.getString(R.string.launchUpdateTips), offer.getText().toString());
        // No screen is started while the offer is showing.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // btnSingle accepts the update; the splash is expected to finish after the download is
        // handed to the installer.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        CloudAccounts.runMainUntil(splash::isFinishing);
        Intent install = shadowOf(splash).getNextStartedActivity(); // the latest: the installer, over the app opened behind it
        assertEquals("application/vnd.android.package-archive", install == null ? null : install.getType());
        // The published bytes must land under AppConfig.downloadName in the public Downloads
        // folder.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), AppConfig.downloadName).toPath()));
    }

    @Test
    public void aStartThatTimesOutOpensTheAppOnceThoughTheAnswersComeLater() throws Exception {
        cloud.release(RuntimeEnvironment.getApplication().getPackageName() + ".app", "1.0", 0, new byte[0]); // this version
        new SpCache(RuntimeEnvironment.getApplication(), "sp_first_load").put("sp_value_bool_first", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the start's time runs out first

        // The timeout opens login, since this start has no saved token.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Three seconds of real time then pass, so answers arriving after the timeout still reach
        // the splash.
        long answered = System.currentTimeMillis() + 3000;
        CloudAccounts.runMainUntil(() -> System.currentTimeMillis() > answered);
        // No second start: answers arriving after the timeout must not open the app again.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}

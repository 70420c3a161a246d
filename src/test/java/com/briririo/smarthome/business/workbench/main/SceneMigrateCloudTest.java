package com.briririo.smarthome.business.workbench.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.business.workbench.main.scene.Scenes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** An account still on an old scene set of the app's earlier scene system is asked to migrate it. */
@RunWith(RobolectricTestRunner.class)
public class SceneMigrateCloudTest extends CloudStandInTestBase {

    @After
    public void tearDown() {
        DeviceManager.localDevices.clear(); // static, filled by the device list the bench loads
    }

    @Test
    public void workBenchOpensTheMigrationOfTheSceneSetInUse() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "olga@example.com", "secret12", "Olga");
        cloud.oldSceneSetInUse("olga@example.com", "2");
        Intent next = CloudAccounts.nextStartedActivity(Robolectric.buildActivity(WorkBenchActivity.class).setup().get());

        assertEquals(SceneMigrateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Home", ((Scenes) next.getSerializableExtra("intent_old_scene")).getName());
    }
}

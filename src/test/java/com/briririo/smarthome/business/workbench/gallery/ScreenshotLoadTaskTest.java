/*
 * Calls ScreenshotLoadTask.loadScreenshots directly on folders built in a temporary directory,
 * passing null as the first constructor argument and the Robolectric application as the second.
 * The first test shows that the month comes from each file name rather than from its folder, that
 * the .png file is left out, that the newest file leads its month and that months come newest
 * first. The second shows that a root without a screenshot folder adds nothing.
 */
package com.briririo.smarthome.business.workbench.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenshotLoadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void monthFolderScreenshotsAreGroupedByMonthNewestFirst() throws Exception {
        File shots = folder.newFolder("2017-04", "screenshot");
        // Named for March though it sits in the 2017-04 folder, so it must be listed under
        // 2017-03.
        new File(shots, "365133-2017-03-29-10-26-48.jpg").createNewFile();
        new File(shots, "365133-2017-04-01-08-00-00.jpg").createNewFile();
        new File(shots, "365133-2017-04-02-08-00-00.jpg").createNewFile();
        // The .png file is not counted, leaving two April entries.
        new File(shots, "365133-2017-04-03-08-00-00.png").createNewFile();
        // A record folder beside screenshot must add no entries.
        folder.newFolder("2017-04", "record");

        List<GalleryMonthBean> months = new ScreenshotLoadTask(null, RuntimeEnvironment.getApplication())
                .loadScreenshots(new String[]{folder.getRoot() + "/2017-04/"});

        assertEquals(2, months.size());
        assertEquals("2017-04", months.get(0).getDate());
        assertEquals(2, months.get(0).getList().size());
        // Of the two April shots, the 04-02 one comes first.
        assertEquals(new File(shots, "365133-2017-04-02-08-00-00.jpg").getPath(),
                months.get(0).getList().get(0).getUrl());
        assertEquals("2017-03", months.get(1).getDate());
    }

    @Test
    public void eachMonthIsListedOnceAcrossBothRoots() throws Exception {
        File shots = folder.newFolder("first", "screenshot");
        new File(shots, "365133-2017-04-01-08-00-00.jpg").createNewFile();
        folder.newFolder("second");

        List<GalleryMonthBean> months = new ScreenshotLoadTask(null, RuntimeEnvironment.getApplication())
                .loadScreenshots(new String[]{folder.getRoot() + "/first/", folder.getRoot() + "/second/"});

        // The empty second root adds no month, and the one April shot is listed once.
        assertEquals(1, months.size());
        assertEquals(1, months.get(0).getList().size());
    }
}

/*
 * Writes screenshot files into the app's DCIM Camera folder under the same names and folders the
 * live view uses, then opens the gallery under Robolectric and walks from the month list to a day
 * list to one image. The first test checks that months are listed newest first, that shots group
 * by day within a month, that the viewer's title shows the shot time, and that deleting from the
 * viewer removes only that file. The second shows that plain files beside the month folders or
 * inside one add no month.
 */
package com.briririo.smarthome.business.workbench.gallery;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.utils.assist.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Screenshots saved where and as the live view saves them, browsed and deleted in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {

    @Test
    public void savedScreenshotsAreGroupedByMonthAndOneIsDeleted() throws Exception {
        String fifth = save("2024-03-05 10:20:30");
        String seventh = save("2024-03-07 08:00:00");
        save("2024-04-01 09:00:00");

        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ListView months = gallery.findViewById(R.id.lv_gallery);
        // Two distinct months were saved, so two rows are expected once loading ends.
        runMainUntil(() -> months.getChildCount() == 2);
        assertEquals("2024-04", text(months.getChildAt(0), R.id.tv_monthurl));
        assertEquals("2024-03", text(months.getChildAt(1), R.id.tv_monthurl));
        months.getChildAt(1).findViewById(R.id.iv_detail).performClick();

        Activity march = Robolectric.buildActivity(LocalByMonthActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        ListView days = march.findViewById(R.id.lv_gallery);
        runMainUntil(() -> days.getChildCount() == 2);
        // Within March the later day 03-07 takes row 0, leaving 03-05 in row 1; its first grid
        // cell is the 10:20:30 shot.
        assertEquals("03-05", text(days.getChildAt(1), R.id.tv_monthurl));
        ((GridView) days.getChildAt(1).findViewById(R.id.gv_gallery)).getChildAt(0).findViewById(R.id.fl_gallery).performClick();

        Intent open = shadowOf(march).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        // The title is the saved time as abbreviated month and year, then day, with the clock time
        // on a second line.
        assertEquals("Mar 2024,05\n10:20:30", text(viewer.getWindow().getDecorView(), R.id.tv_toolbar_title));
        viewer.findViewById(R.id.iv_toolbar_icon).performClick();
        // btnRight of the dialog opened by the toolbar icon confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();

        assertTrue(viewer.isFinishing());
        // Only the opened 03-05 file is gone; the 03-07 file in the same month stays.
        assertEquals("[false, true]", "[" + new File(fifth).exists() + ", " + new File(seventh).exists() + "]");
    }

    @Test
    public void strayFilesBesideTheFoldersAreSkipped() throws Exception {
        save("2024-03-05 10:20:30");
        Context app = RuntimeEnvironment.getApplication();
        // One stray file lies directly under Camera and another inside the 2024-03 month folder;
        // neither is a screenshot folder.
        new FileOutputStream(FileUtils.getDcimFilePath(app, "Camera", "notes.txt")).close();
        new FileOutputStream(FileUtils.getDcimFilePath(app, "Camera/2024-03", "notes.txt")).close();

        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ListView months = gallery.findViewById(R.id.lv_gallery);
        runMainUntil(() -> months.getChildCount() == 1);
        assertEquals("2024-03", text(months.getChildAt(0), R.id.tv_monthurl));
    }

    /** A screenshot file as LiveViewPresenter.saveScreenshot names and places it (3 KB). */
    private static String save(String time) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Locale.US keeps the parse independent of the device locale.
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        // The month folder is the first seven characters of the time, e.g. 2024-03 for 2024-03-05
        // 10:20:30, plus a screenshot subfolder; the name is the formatted time with .jpg, passed
        // through VersionUtil.toFileName.
        String path = FileUtils.getDcimFilePath(app, "Camera/" + time.substring(0, 7) + "/screenshot",
                VersionUtil.toFileName(DateUtil.getYmdhms(millis) + ".jpg"));
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[3 * 1024]);
        }
        return path;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

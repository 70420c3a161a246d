/*
 * Builds scene conditions the way the timing screen stores them, with a TimerSkillData cron
 * serialised to JSON inside a Condition. It then checks the detail text ConditionAdapter renders
 * for a timing row. The first row's cron comes from CronParser.encodeCron, so the encoder and the
 * adapter's decoding are tested together. The second row reuses the first row's view to show that
 * an unreadable cron leaves the text as it was.
 */
package com.briririo.smarthome.business.family.sceneedit.condition;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.condition.timing.TimerSkillData;
import com.briririo.smarthome.framework.util.CronParser;
import com.briririo.smarthome.framework.util.CronSchedule;
import com.google.gson.Gson;
import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConditionAdapterTest {

    /**
     * Wraps a cron string in the structure the adapter reads: skill JSON in a Condition, plus a
     * product with the model code used for timing rows here.
     */
    private static ConditionInfo timing(String cron) {
        TimerSkillData data = new TimerSkillData();
        data.setCron(cron);
        Condition condition = new Condition();
        condition.setSkill(new Gson().toJson(data));
        SkillProd prod = new SkillProd();
        prod.setModelCode("FF0002");
        ConditionInfo info = new ConditionInfo();
        info.setCondition(condition);
        info.setProduct(prod);
        return info;
    }

    @Test
    public void timingRowShowsTheTimeAndDaysOfTheSavedCron() {
        // Built as the timing screen saves a rule: 7:30 repeating on Monday and Friday.
        CronSchedule schedule = new CronSchedule();
        schedule.setMinute(30);
        schedule.setHour(7);
        // Per the assertion below, index 1 renders as Mon and index 5 as Fri, so the array starts
        // on Sunday.
        schedule.setWeekdays(new int[]{0, 1, 0, 0, 0, 1, 0});
        Application app = RuntimeEnvironment.getApplication();
        ConditionAdapter adapter = new ConditionAdapter(app, new ArrayList<>(Arrays.asList(
                timing(CronParser.encodeCron(schedule)), timing("not a cron"))));
        FrameLayout parent = new FrameLayout(app);

        View row = adapter.getView(0, null, parent);
        TextView detail = row.findViewById(R.id.tv_trigger_detail);
        // The hour has no zero padding, then a newline, then short day names separated by spaces.
        assertEquals("7:30\nMon Fri", detail.getText().toString());

        // A rule that cannot be read leaves the recycled row's text as it was.
        adapter.getView(1, row, parent);
        assertEquals("7:30\nMon Fri", detail.getText().toString());
    }
}

package com.briririo.smarthome.base.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UISwitchButtonTest {

    private final List<Boolean> heard = new ArrayList<>();

    private UISwitchButton shownSwitch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UISwitchButton button = new UISwitchButton(activity);
        activity.setContentView(button);
        button.setOnCheckedChangeListener((view, checked) -> heard.add(checked));
        return button;
    }

    @Test
    public void listenerHearsRealChangesButNotSilentOnes() {
        UISwitchButton button = shownSwitch();

        assertTrue(button.isChecked());
        button.setChecked(false);
        button.setChecked(false);
        button.setCheckedInternal(true, false);

        assertTrue(button.isChecked());
        assertEquals("[false]", heard.toString());
    }

    @Test
    public void clickSlidesToTheOtherSideBeforeTheStateChanges() {
        UISwitchButton button = shownSwitch();

        button.performClick();
        assertTrue(button.isChecked());
        for (int step = 0; step < 100; step++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }

        assertFalse(button.isChecked());
        assertEquals("[false]", heard.toString());
    }
}

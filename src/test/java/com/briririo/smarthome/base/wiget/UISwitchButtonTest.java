/*
 * Checks when UISwitchButton notifies its listener. Each test puts a fresh switch into a set-up
 * activity, with a listener that appends every reported state to heard. Clicks and drags only
 * start a slide, so the tests advance the looper clock in 10 ms steps, 1 s in all, before they
 * check the final state and the reports.
 */
package com.briririo.smarthome.base.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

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

        // A new switch starts checked.
        assertTrue(button.isChecked());
        button.setChecked(false);
        // Setting the same value again is no change, so it adds no second report.
        button.setChecked(false);
        // The false flag changes the state without notifying, so heard stays at one entry.
        button.setCheckedInternal(true, false);

        assertTrue(button.isChecked());
        assertEquals("[false]", heard.toString());
    }

    @Test
    public void clickSlidesToTheOtherSideBeforeTheStateChanges() {
        UISwitchButton button = shownSwitch();

        button.performClick();
        // Right after the click the state has not changed yet; it flips only once the slide
        // animation has run.
        assertTrue(button.isChecked());
        for (int step = 0; step < 100; step++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }

        assertFalse(button.isChecked());
        assertEquals("[false]", heard.toString());
    }

    private static void touch(UISwitchButton button, int action, long downTime, long time, float x) {
        // Single-pointer event at the given x, with y fixed at 5 and no meta state.
        button.onTouchEvent(MotionEvent.obtain(downTime, time, action, x, 5, 0));
    }

    private static void slideOut() {
        for (int step = 0; step < 100; step++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void longPressWithoutMovingKeepsTheStateAnEarlierDragLeftBehind() {
        UISwitchButton button = shownSwitch();
        // Drag from on to off, then tap back on.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0, 40);
        // Dragging to x -400, well left of the start, turns the switch off when the finger lifts.
        touch(button, MotionEvent.ACTION_MOVE, 0, 100, -400);
        touch(button, MotionEvent.ACTION_UP, 0, 200, -400);
        slideOut();
        // The click turns it back on, giving the second report.
        button.performClick();
        slideOut();
        assertTrue(button.isChecked());

        // A long press that never moves leaves the switch where it is.
        touch(button, MotionEvent.ACTION_DOWN, 1000, 1000, 20);
        // Held for 2 s (down at 1000, up at 3000) at the same x, with no move in between.
        touch(button, MotionEvent.ACTION_UP, 1000, 3000, 20);
        slideOut();

        assertTrue(button.isChecked());
        // Only the drag and the click were reported; the long press added nothing.
        assertEquals("[false, true]", heard.toString());
    }
}

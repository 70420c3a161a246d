/*
 * Measures a WordsNavigation at 40 x 530 px without any layout and sends it one touch down and two
 * moves. The test checks that the listener gets the letter under each touch and hears nothing for
 * a touch at the bottom edge.
 */
package com.briririo.smarthome.base.wiget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WordsNavigationTest {

    @Test
    public void touchReportsTheLetterUnderTheFingerAndNothingPastTheLast() {
        WordsNavigation bar = new WordsNavigation(RuntimeEnvironment.getApplication());
        List<String> words = new ArrayList<>();
        bar.setOnWordsChangeListener(words::add);
        // Touch positions are mapped against this measured height, so the exact 530 px makes the
        // letters' positions fixed.
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(530, View.MeasureSpec.EXACTLY));

        // A touch at y 45 falls on C.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 45, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 519, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 525, 0));

        // The move to y 525, below the one that gave Z, adds nothing.
        assertEquals("[C, Z]", words.toString());
    }
}

/*
 * Feeds hand-built multi-touch events to CTextureView.onTouch on a view laid out at 1000 x 500.
 * The test checks that pinching sets the scale and dragging shifts the pivot from each move to the
 * next, not from the distance to the first touch.
 */
package com.briririo.cameramodule.video;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CTextureViewTest {

    /** An event with one pointer per x, all at y. */
    private static MotionEvent event(int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // MotionEvent.obtain receives the pointer count, per-pointer ids and coordinates, with the
        // meta, button, precision, device and flag fields left at zero or one.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static CTextureView view() {
        CTextureView view = new CTextureView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 500);
        return view;
    }

    @Test
    public void pinchAndDragFollowTheFingersNotTheirWayFromTheFirstTouch() {
        CTextureView zoomed = view();
        zoomed.onTouch(zoomed, event(MotionEvent.ACTION_DOWN, 250, 400));
        // The pointer index is packed into the action bits, here index 1 for the second finger.
        zoomed.onTouch(zoomed, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 400, 600));
        // spread 200 -> 300 px on a 1000 px wide view, then held there
        zoomed.onTouch(zoomed, event(MotionEvent.ACTION_MOVE, 250, 350, 650));
        // A second, identical move must not grow the scale again, because the fingers have not
        // moved since the last event.
        zoomed.onTouch(zoomed, event(MotionEvent.ACTION_MOVE, 250, 350, 650));
        assertEquals(1.1f, zoomed.getScaleX(), 0.001f);

        CTextureView panned = view();
        // The pivot starts at the centre of the 1000 x 500 view.
        panned.setPivot(500, 250);
        panned.onTouch(panned, event(MotionEvent.ACTION_DOWN, 250, 500));
        panned.onTouch(panned, event(MotionEvent.ACTION_MOVE, 250, 490));
        // Each move goes 10 px left, so the two moves add up to 20 px, taking the pivot from 500
        // to 520.
        panned.onTouch(panned, event(MotionEvent.ACTION_MOVE, 250, 480));
        // the pivot moves opposite to the finger, 20 px in all
        assertEquals(520f, panned.getPivotX(), 0.001f);
    }
}

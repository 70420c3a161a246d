/*
 * Checks LoadMoreScrollListener against a real RecyclerView that Robolectric measures and lays
 * out. The list is scrolled by position and the listener's onScrolled is called by hand, and every
 * page passed to onLoadMore is recorded, so the test can assert which pages were requested and how
 * many times.
 */
package com.briririo.smarthome.business.workbench.messagecenter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadMoreScrollListenerTest {

    @Test
    public void loadsOnceWhenTheFirstVisibleRowReachesTheLastScreen() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication());
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Each row is 10 px high, so the 100 px list that layOut produces shows ten rows
                // at once.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Twenty rows make exactly two screens, and the row at position 10 starts the
                // second one.
                return 20;
            }
        });
        final List<Integer> pages = new ArrayList<>();
        // onLoadMore is overridden only to record the requested page numbers in order.
        LoadMoreScrollListener listener = new LoadMoreScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                pages.add(page);
            }
        };

        layOut(list);
        // This first call sees the list at the top, with rows 0 to 9 visible.
        listener.onScrolled(list, 0, 0);
        layoutManager.scrollToPositionWithOffset(10, 0);
        // scrollToPositionWithOffset only requests the move; this layout pass is what puts row 10
        // at the top before the listener looks again.
        layOut(list);
        listener.onScrolled(list, 0, 10);
        // A second call with the same first visible row checks that the page is not requested
        // twice.
        listener.onScrolled(list, 0, 10);

        // 20 rows, 10 on screen: nothing at the top, page 1 once the first visible row is 10.
        assertEquals("[1]", pages.toString());
    }

    /**
     * RecyclerView creates and places no rows until it is measured and laid out, so this runs a
     * full pass at an exact 100 by 100 px.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
    }
}

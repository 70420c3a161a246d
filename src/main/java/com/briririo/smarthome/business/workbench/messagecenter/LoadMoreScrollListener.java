/*
 * Drives paged loading for a RecyclerView with a LinearLayoutManager. On scroll, it calls the
 * subclass's onLoadMore with a rising page number once the end of the list is near. It then stays
 * blocked until the adapter's item count grows past the last count seen. reset returns paging to
 * page zero and blocks it again.
 */
package com.briririo.smarthome.business.workbench.messagecenter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    private int visibleItemCount;
    private int lastVisibleItem;
    private int firstVisibleItem;

    private LinearLayoutManager layoutManager;

    public LoadMoreScrollListener(LinearLayoutManager layoutManager){
        this.layoutManager = layoutManager;
    }
    /**
     * @param dx x轴的滚动位移
     * @param dy y轴的滚动位移
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        // Holds the adapter's total item count, not a visible position.
        lastVisibleItem = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // While blocked, any growth in item count (from zero at the start) counts as the previous
        // load having arrived. If a load adds nothing, paging stays blocked until reset.
        if (loading) {
            if (lastVisibleItem > previousTotal) {
                loading = false;
                previousTotal = lastVisibleItem;
            }

        }
        // Fires when the first visible position has reached the total minus the visible count. For
        // example, a total of 20 with 8 visible and the first at 12 gives 20 - 8 = 12 <= 12, so
        // the next page is requested.
        if (!loading && (lastVisibleItem - visibleItemCount) <= (firstVisibleItem)) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public void reset(){
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore(int currentPage);
}

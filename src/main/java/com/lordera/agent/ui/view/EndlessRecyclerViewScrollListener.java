/*
 * Calls onLoadMore with a rising page number when the user scrolls within visibleThreshold items
 * of the end of a LinearLayoutManager list. The loading flag blocks repeat calls until the item
 * count grows past the count seen at the last load. reset returns every counter to its starting
 * state.
 */
package com.lordera.agent.ui.view;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    /**
     * Starts true, so nothing fires until items arrive and the count exceeds previousTotal.
     */
    private boolean loading = true;
    private int visibleThreshold = 4;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private int currentPage = 0;

    private LinearLayoutManager linearLayoutManager;

    protected EndlessRecyclerViewScrollListener(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager linearLayoutManager, int visibleThreshold) {
        this.linearLayoutManager = linearLayoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        visibleItemCount = view.getChildCount();
        totalItemCount = linearLayoutManager.getItemCount();
        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        // Growth in the item count means the last page has arrived, so loading clears and the new
        // total is remembered.
        if (loading && totalItemCount > previousTotal) {
            Log.i("showChatRoomApi:", "onLoading");
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: with 20 items, 8 on screen, the first visible at 9 and a threshold of 4, 12 is
        // at most 13, so page 1 is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            Log.i("showChatRoomApi:", "onCurrentPosition");
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int currentPage);

    /**
     * Must be called when the list is refilled from empty, otherwise previousTotal stays high and
     * no further page fires.
     */
    public void reset() {
        previousTotal = 0;
        loading = true;
        firstVisibleItem = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        currentPage = 0;
    }
}

package com.obmetra.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore while the list is scrolled down and its last visible row is within a few rows
 * of the end. It may call again before the next page has arrived, so the subclass keeps its own
 * loading and end flags and its own page number.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Rows left below the last visible one when loading starts; a grid multiplies it by its
     * columns.
     */
    private int visibleThreshold = 5;
    private int currentPage = 1;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            visibleThreshold = visibleThreshold * ((GridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Only a downward scroll asks for more; the layout pass after setting an adapter reports
        // dy 0.
        if (dy <= 0) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        if (lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}

/*
 * Paging trigger for a linear or grid list. Each onScrolled compares the layout manager's item
 * count with the last recorded count, and the loading flag decides whether another onLoadMore may
 * be sent. The flag is cleared only when the count grows, and the page number is reset only when
 * the list becomes empty.
 */
package com.bravivel.undertale.draw.holder

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore when the list is scrolled near its end. After a call it waits for the list to
 * grow before calling again; a list that shrinks (a refresh, or a load that added nothing) starts
 * the count again from its new size. Works with LinearLayoutManager and GridLayoutManager.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {
    /**
     * The number of rows from the end at which loading starts; with 20 items, last visible
     * position 18 gives 18 + 2 >= 20 and triggers.
     */
    private val visibleThreshold = 2
    /**
     * Starts at 1 because the caller loads the first page itself, so the first onLoadMore receives
     * page 2.
     */
    private var currentPage = 1
    private var previousTotal = 0
    /**
     * Starts true, so the first scroll only records the first page's count instead of asking for
     * page 2 at once.
     */
    private var loading = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        // A shrink lowers the baseline; only an empty list also resets the page to 1 and waits for
        // the first page to arrive.
        if (total < previousTotal) {
            previousTotal = total
            if (total == 0) {
                currentPage = 1
                loading = true
            }
        }
        // Growth past the baseline means new rows arrived, so another request may follow; for
        // example, a baseline of 10 and a total of 16 clears loading and records 16.
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= total) {
            currentPage++
            onLoadMore(currentPage, total)
            // Set after the call, so later scrolls wait for the item count to rise above
            // previousTotal before asking again.
            loading = true
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}

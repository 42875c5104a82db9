/*
 * Runs under Robolectric and checks PlaybackHelper's conversions between time strings,
 * milliseconds and seek-bar percent, and its compact count format. It then drives an
 * EndlessScrollListener through scroll events to see when it asks for more. The scroll checks
 * share three fields: scroll() sets last and count, which the anonymous layout managers report
 * back. onLoadMore in counting() bumps loads, so each assertion reads a running total, not a
 * per-call count.
 */
package com.obmetra.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time, count and paging rules the player and the lists rest on (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void timesAndCountsAreParsedAndFormattedAsThePlayerAndRowsShowThem() {
        PlaybackHelper h = new PlaybackHelper(app);
        assertEquals(205000, h.parseDuration("03:25"));
        assertEquals(3723000, h.parseDuration("1:02:03"));
        // 205999 ms is 205.999 s, and the expected "03:25" shows the fraction is dropped, not
        // rounded up to 03:26.
        assertEquals("03:25", h.milliSecondsToTimer(205999));
        assertEquals("1:02:03", h.milliSecondsToTimer(3723000));
        assertEquals("00:00", h.milliSecondsToTimer(0));
        // 50 percent of 205000 ms is 102500 ms, and the next check converts the same pair back to
        // 50.
        assertEquals(102500, h.progressToTimer(50, 205000));
        assertEquals(50, h.getProgressPercentage(102500, 205000));
        // A zero total is expected to give 0 percent.
        assertEquals(0, h.getProgressPercentage(1000, 0));
        assertEquals("950", h.formatCount(950));
        assertEquals("1.2K", h.formatCount(1200));
        // A double is passed because 2.5 billion does not fit in an int.
        assertEquals("2.5B", h.formatCount(2500000000d));
    }

    @Test
    public void moreIsLoadedOnlyScrollingDownWithinFiveRowsOfTheEnd() {
        // The manager reports the fields last and count in place of a real layout, so no adapter
        // or views are needed.
        EndlessScrollListener rows = counting(new LinearLayoutManager(app) {
            @Override
            public int findLastVisibleItemPosition() {
                return last;
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        // Totals are cumulative. Last visible 24 of 30 leaves 5 items after it and gives no load;
        // 25 leaves 4 and gives the first. The total then stays at 1 for dy 0 and dy -10.
        assertEquals(0, scroll(rows, 24, 30, 10));
        assertEquals(1, scroll(rows, 25, 30, 10));
        assertEquals(1, scroll(rows, 29, 30, 0));
        assertEquals(1, scroll(rows, 29, 30, -10));
        // a grid counts five rows of its columns
        loads = 0;
        EndlessScrollListener grid = counting(new GridLayoutManager(app, 3) {
            @Override
            public int findLastVisibleItemPosition() {
                return last;
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        // With 3 columns, five rows are 15 items. Last visible 14 of 30 leaves 15 after it and
        // gives no load; 15 leaves 14 and gives one.
        assertEquals(0, scroll(grid, 14, 30, 10));
        assertEquals(1, scroll(grid, 15, 30, 10));
    }

    private int last;
    private int count;
    private int loads;

    /**
     * Each call to onLoadMore only increments the shared loads field; the page and count arguments
     * are ignored.
     */
    private EndlessScrollListener counting(LinearLayoutManager manager) {
        return new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loads++;
            }
        };
    }

    /** Scrolls by dy with that row last on screen of that many; how often more was asked for. */
    private int scroll(EndlessScrollListener listener, int lastVisible, int total, int dy) {
        last = lastVisible;
        count = total;
        listener.onScrolled(new RecyclerView(app), 0, dy);
        return loads;
    }
}

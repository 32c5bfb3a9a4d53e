/*
 * Drives the bulk-resolve screen as user 1. openBulkResolve logs in, waits for the expired-WA icon
 * on Home, taps it and stores the screen's channel list in the list field. resolve and rowAt both
 * read that field, so each test must call openBulkResolve first. One test resolves a single
 * channel to the end; the other starts four resolves to check the limit and a cancel.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Bulk resolve of the expired WA rooms of a channel, from Home's menu (on a phone wide enough to show its icon). */
@Config(qualifiers = "w411dp-h891dp")
public class BulkResolveWaActivityTest extends AppTestCase {
    private RecyclerView list;

    private void openBulkResolve() {
        HomePageTabActivity home = loginAs(1);
        // Waits until the icon both exists and is shown, because clicking a view that is absent or
        // hidden would fail.
        waitUntil(() -> home.findViewById(R.id.expiredWaIcon) != null && home.findViewById(R.id.expiredWaIcon).isShown());
        click(home, R.id.expiredWaIcon);
        list = follow(BulkResolveWaActivity.class).findViewById(R.id.rv_bulk_resolve_wa);
        // The returned row is unused; the call only checks that the "WA Surabaya" row is in the
        // list before any test acts.
        row(list, "WA Surabaya");
    }

    /** Taps Resolve on the channel's row, then Resolve in the confirmation. */
    private void resolve(String channel) {
        click(row(list, channel).findViewById(R.id.btn_resolve));
        clickInDialog(R.id.btn_resolve);
    }

    /**
     * Returns null while no holder is bound at the position, for example when the row is off
     * screen or rebound. Every wait below therefore tests for null before it reads the row.
     */
    private View rowAt(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void resolvesUntilDoneThenResolveIsDisabled() {
        openBulkResolve();
        assertEquals("3", text(row(list, "WA Support"), R.id.tv_count));
        resolve("WA Support");
        // Rows are read by position here rather than by name. Resolving first shows a success
        // count of 1 at position 1; the row then settles as WA Support with a count of 0.
        waitUntil(() -> rowAt(1) != null && rowAt(1).findViewById(R.id.tv_success_count) != null
                && text(rowAt(1), R.id.tv_success_count).equals("1"));
        waitUntil(() -> findText(rowAt(1), "WA Support") != null && text(rowAt(1), R.id.tv_count).equals("0"));
        // Once no rooms are left, the row's Resolve button is disabled.
        assertFalse(rowAt(1).findViewById(R.id.btn_resolve).isEnabled());
    }

    @Test
    public void atMostThreeRunAndOneCanBeCancelled() {
        openBulkResolve();
        resolve("WA Sales");
        resolve("WA Support");
        resolve("WA Jakarta");
        resolve("WA Surabaya");
        // Three resolves are already running, so the fourth, for WA Surabaya, is refused with this
        // alert.
        assertTrue(alertText().startsWith("Sorry, the maximum number"));
        waitUntil(() -> rowAt(1) != null && rowAt(1).findViewById(R.id.btn_cancle) != null);
        click(rowAt(1).findViewById(R.id.btn_cancle));
        // After the cancel is confirmed, WA Support still has 2 of its 3 rooms. The refused WA
        // Surabaya keeps its count of 1.
        clickInDialog(R.id.btnSancel);
        waitUntil(() -> findText(rowAt(1), "WA Support") != null);
        assertEquals("2", text(rowAt(1), R.id.tv_count));
        assertEquals("1", text(row(list, "WA Surabaya"), R.id.tv_count));
    }
}

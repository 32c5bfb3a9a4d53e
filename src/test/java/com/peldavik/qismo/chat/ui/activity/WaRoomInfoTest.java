/*
 * Checks what the info screen of a WA room shows. openInfo logs in as role 1, opens the named room
 * and taps its toolbar to reach InfoDetailChatActivity. From there the tests cover the credits and
 * free sessions (with colours taken from the stubbed server values), the active sessions list, and
 * the broadcast history with its detail dialog. Each section loads asynchronously, so every test
 * waits on a visible sign of the load before asserting.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** WA credits, active sessions and broadcast history in the info of a WA room. */
public class WaRoomInfoTest extends AppTestCase {

    private InfoDetailChatActivity openInfo(String room) {
        MessageActivity chat = openRoom(loginAs(1), room);
        click(chat, R.id.toolbar);
        return follow(InfoDetailChatActivity.class);
    }

    @Test
    public void creditsFreeSessionsAndQuotaNonPositiveInRed() {
        // The stub server answers with zero credits and a free session count that has four
        // decimals.
        serverCall("POST", "stub/wa", "{\"credits\":\"0\",\"free_session\":\"12.3456\"}");
        InfoDetailChatActivity info = openInfo("Citra");
        // The credits container only becomes visible once the WA data has loaded.
        waitUntil(() -> info.findViewById(R.id.containerWaCreditsDetail).getVisibility() == View.VISIBLE);
        TextView credits = info.findViewById(R.id.tvCreditsDetail), free = info.findViewById(R.id.tvFreeSessionsDetail);
        // Credits of 0 are not positive, so they are drawn in red.
        assertEquals("0 Credits", credits.getText().toString());
        assertEquals(ContextCompat.getColor(info, R.color.red), credits.getCurrentTextColor());
        // 12.3456 is shown as 12.34, cut to two decimals rather than rounded (rounding would give
        // 12.35), and it keeps the normal subtitle colour.
        assertEquals("12.34 Sessions", free.getText().toString());
        assertEquals(ContextCompat.getColor(info, R.color.text_sub_title), free.getCurrentTextColor());
        assertEquals("120 Quota", text(info.getWindow().getDecorView(), R.id.tvQuotaDetail));
    }

    @Test
    public void activeSessionsListed() {
        InfoDetailChatActivity info = openInfo("Citra");
        // The active sessions button only appears after the room's WA data arrives.
        waitUntil(() -> info.findViewById(R.id.btn_active_sessions).getVisibility() == View.VISIBLE);
        click(info, R.id.btn_active_sessions);
        ActiveSessionsActivity sessions = follow(ActiveSessionsActivity.class);
        // Waits until a row mentioning "Service" is drawn, then expects a remaining-minutes label
        // in the same list.
        waitUntil(() -> findText(sessions.findViewById(R.id.container), "Service") != null);
        assertNotNull(findText(sessions.findViewById(R.id.container), "minutes remaining)"));
    }

    @Test
    public void broadcastHistoryWithDetail() {
        InfoDetailChatActivity info = openInfo("Citra");
        // The "(1)" count in the label shows that the history has loaded with one entry before the
        // tap.
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tv_broadcast_history).contains("(1)"));
        click(info, R.id.btn_broadcast_history);
        BroadcastHistoryActivity history = follow(BroadcastHistoryActivity.class);
        // Picks the history row holding this message text and opens its detail.
        click(row(history.findViewById(R.id.rv_boradcast_history), "Hi Citra, our June promo starts today!"));
        // Waits for the dialog that holds the broadcast name view.
        Dialog detail = shownDialog(R.id.tv_broadcast_name);
        assertEquals("promo_june", text(detail.getWindow().getDecorView(), R.id.tv_broadcast_name));
        assertEquals("Delivered", text(detail.getWindow().getDecorView(), R.id.tv_broadcast_status));
    }
}

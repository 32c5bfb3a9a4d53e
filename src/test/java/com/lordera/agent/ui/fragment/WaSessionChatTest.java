/*
 * Tests the composer of WA rooms in different window states. Each test may first post to the WA or
 * customer_comment stub, then logs in as admin, opens a room by the text of its row, and waits for
 * a panel. Covered are: a running window with its countdown, the start-chat estimate with its
 * balances, a start blocked by short credit, the template panel of an expired window, and the
 * banner for an inactive channel.
 */
package com.lordera.agent.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.ui.activity.OpenSessionChatActivity;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.InfoDetailChatActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.junit.Test;

/** The WA session and the customer's 24-hour window in the composer of a WA room. */
public class WaSessionChatTest extends WaRoomTestCase {

    @Test
    public void composerOpenWithCountdownWhileTheWindowRuns() {
        MessageActivity room = openRoomShowing("we will replace it", R.id.att_template_message);
        View root = room.getWindow().getDecorView();
        waitUntil(() -> !shown(root, R.id.layout_wa_session_chat) && shown(root, R.id.layout_message));
        click(room, R.id.toolbar);
        InfoDetailChatActivity info = follow(InfoDetailChatActivity.class);
        // The countdown has a leading space and the form (HH:MM:SS); hour 05 means the seeded
        // window has between five and six hours left.
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tvCountDown).matches(" \\(05:[0-9]{2}:[0-9]{2}\\)"));
    }

    @Test
    public void startChatShowsTheEstimateAndBalancesThenOpensTheComposer() {
        // A new customer comment puts this text on room 103's row, and with it the room opens on
        // the session-chat panel instead of the template panel.
        serverCall("POST", "stub/customer_comment", "{\"room_id\":103,\"message\":\"Are you still there?\"}");
        MessageActivity room = openRoomShowing("Are you still there?", R.id.layout_wa_session_chat);
        View root = room.getWindow().getDecorView();
        assertTrue(text(root, R.id.tv_session_chat).startsWith("There is no active session"));
        click(room, R.id.btnSessionChat);
        View dialog = dialogWith(R.id.btn_continue);
        assertEquals("Open Session Chat", text(dialog, R.id.tv_title));
        // With the stub's default balances, opening a session charges 1 free session, and the
        // dialog shows 150000 credits, 40 sessions and 120 quota.
        assertTrue(text(dialog, R.id.tv_detail), text(dialog, R.id.tv_detail).contains("charged 1 free sessions"));
        assertEquals("150000 Credits", text(dialog, R.id.tvCreditsDetail));
        assertEquals("40 Sessions", text(dialog, R.id.tvFreeSessionsDetail));
        assertEquals("120 Quota", text(dialog, R.id.tvQuotaDetail));
        click(dialog.findViewById(R.id.btn_continue));
        waitUntil(() -> !shown(root, R.id.layout_wa_session_chat) && shown(root, R.id.layout_message));
    }

    @Test
    public void notEnoughCreditWhenCreditIsShort() {
        // With no free sessions, a session is estimated at 150 credits, as the repository test
        // shows for room 102. 100 credits fall short, so the dialog offers only Close.
        serverCall("POST", "stub/wa", "{\"free_session\":\"0\",\"credits\":\"100\"}");
        serverCall("POST", "stub/customer_comment", "{\"room_id\":103,\"message\":\"Are you still there?\"}");
        MessageActivity room = openRoomShowing("Are you still there?", R.id.layout_wa_session_chat);
        click(room, R.id.btnSessionChat);
        View dialog = dialogWith(R.id.btn_continue);
        assertEquals("Your credit has run out", text(dialog, R.id.tv_title));
        assertEquals("Close", text(dialog, R.id.btn_continue));
        assertEquals("100 Credits", text(dialog, R.id.tvCreditsDetail));
        TextView free = dialog.findViewById(R.id.tvFreeSessionsDetail);
        // The free-sessions figure is drawn in red when none are left.
        assertEquals(ContextCompat.getColor(room, R.color.red), free.getCurrentTextColor());
        click(dialog.findViewById(R.id.btn_continue));
        // Close only dismisses the dialog; the session-chat panel stays and no session opens.
        assertTrue(shown(room.getWindow().getDecorView(), R.id.layout_wa_session_chat));
    }

    @Test
    public void templatePanelWhenTheCustomerWindowExpired() {
        // The popup is hidden, so the template button starts the template screen directly, with no
        // estimate dialog.
        serverCall("POST", "stub/wa", "{\"configs\":{\"user_hide_popup_estimation_inbox\":true}}");
        MessageActivity room = openRoomShowing(EXPIRED_ROOM, R.id.layout_wa_message_template);
        click(room, R.id.btn_send_message_template);
        Intent open = waitForStartedActivity();
        assertEquals(OpenSessionChatActivity.class.getName(), open.getComponent().getClassName());
        // The Intent carries a WaRequestOpen under "data", marked FOLLOW_UP and holding room id
        // 103.
        WaRequestOpen request = open.getParcelableExtra("data");
        assertEquals(WaRequestOpen.TypeSession.FOLLOW_UP, request.getTypeStartSession());
        assertEquals(103, request.getId());
    }

    @Test
    public void inactiveChannelBanner() {
        // Channel 11 is marked inactive. A room on it shows the banner, and both the start button
        // and the composer are gone.
        serverCall("POST", "stub/wa", "{\"channel_id\":11,\"is_active\":false}");
        MessageActivity room = openRoomShowing("Great, thank you!", R.id.layout_wa_session_chat);
        View root = room.getWindow().getDecorView();
        assertEquals("This channel is currently inactive. Please activate this channel first.", text(root, R.id.tv_session_chat));
        assertEquals(View.GONE, root.findViewById(R.id.btnSessionChat).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layout_message).getVisibility());
    }
}

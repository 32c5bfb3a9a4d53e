/*
 * Two tests send the "WA HSM 24" template in its second language from expired room 103.
 * sendSecondLanguage picks entry 2, waits for a language spinner with exactly two entries, picks
 * index 1, and waits for the "Halo {{1}}" preview and an enabled Send. The first test opens the
 * template screen from the session-chat button, checks that the estimate charges 1 quota, confirms
 * it, and expects the filled message in the room with the composer hidden. The second opens it
 * from the template panel and expects the invalid-number dialog.
 */
package com.lordera.agent.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.lordera.agent.ui.activity.OpenSessionChatActivity;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.junit.Test;

/** The 24-hour message template, sent from a room whose customer window has expired. */
public class WaHsm24FragmentTest extends WaRoomTestCase {

    /** Picks "WA HSM 24", then the template's second language, and taps Send. */
    private void sendSecondLanguage(OpenSessionChatActivity open) {
        View root = open.getWindow().getDecorView();
        select(root, R.id.spinnerOpenSessionChat, 2);
        // The language spinner can be missing from the tree at first and fill its entries later,
        // so both conditions are awaited together.
        waitUntil(() -> root.findViewById(R.id.spinner_language) != null
                && ((Spinner) root.findViewById(R.id.spinner_language)).getCount() == 2);
        select(root, R.id.spinner_language, 1);
        waitUntil(() -> text(root, R.id.content_language).startsWith("Halo {{1}}"));
        waitUntil(() -> root.findViewById(R.id.btnSend).isEnabled());
        click(open, R.id.btnSend);
    }

    @Test
    public void sendsTheTemplateAfterTheEstimateAndItShowsInTheRoom() {
        MessageActivity room = openRoomShowing(EXPIRED_ROOM, R.id.layout_wa_session_chat);
        Intent[] request = new Intent[1];
        OpenSessionChatActivity open = openTemplates(room, R.id.btnSessionChat, request);
        sendSecondLanguage(open);
        returnResult(room, request[0], open);
        View estimate = dialogWith(R.id.btn_continue);
        // The detail text doubles as the failure message, so a failed check shows what the dialog
        // said.
        assertTrue(text(estimate, R.id.tv_detail), text(estimate, R.id.tv_detail).contains("charged 1 quota"));
        click(estimate.findViewById(R.id.btn_continue));
        waitForDialogText("Message template sent successfully.");
        MessageActivity again = roomShowing(EXPIRED_ROOM, R.id.layout_wa_message_template);
        row(again.findViewById(R.id.rv_data), "Halo Dodi Pratama, kami menindaklanjuti");
        // Even after the template is sent, the free-text composer of this expired room stays
        // hidden.
        assertEquals(View.GONE, again.findViewById(R.id.layout_message).getVisibility());
    }

    @Test
    public void invalidNumberOnHttp500() {
        // The stub gets the room's number under no_wa_account and a config hiding the estimate
        // popup. No estimate dialog has to be confirmed, so the test waits straight for the error
        // text.
        serverCall("POST", "stub/wa", "{\"no_wa_account\":\"6281200000003\",\"configs\":{\"user_hide_popup_estimation_inbox\":true}}");
        MessageActivity room = openRoomShowing(EXPIRED_ROOM, R.id.layout_wa_message_template);
        Intent[] request = new Intent[1];
        OpenSessionChatActivity open = openTemplates(room, R.id.btn_send_message_template, request);
        sendSecondLanguage(open);
        returnResult(room, request[0], open);
        waitForDialogText("phone number is invalid or don't have WA account");
    }
}

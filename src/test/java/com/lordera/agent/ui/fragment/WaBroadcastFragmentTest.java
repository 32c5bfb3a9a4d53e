/*
 * As admin, opens the expired room and opens the template screen from the session-chat button. It
 * picks spinner entry 1 and category 4, searches "order" and chooses order_update, whose preview
 * shows the header and body placeholders. It fills the header variable, switches to the body tab
 * and fills its two variables, and checks that Send stays disabled until the last one is filled.
 * The result then goes back to the room, the estimate is confirmed, and the room must show the
 * template with every placeholder replaced.
 */
package com.lordera.agent.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lordera.agent.ui.activity.OpenSessionChatActivity;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.junit.Test;

/** A broadcast (outbound) template with variables, sent from a room whose customer window has expired. */
public class WaBroadcastFragmentTest extends WaRoomTestCase {

    /** Types into the index-th variable field of the open tab and lets the form settle. */
    private void fill(View root, int index, String value) {
        // The container holds one row per variable of the open tab, index 0 first, and each row
        // has its own etDataConfig field.
        ViewGroup rows = root.findViewById(R.id.btnContainerDataConfig);
        type(rows.getChildAt(index), R.id.etDataConfig, value);
        shadowMainLooperIdleFor(600);
    }

    private void shadowMainLooperIdleFor(long millis) {
        // idleFor advances the main looper's clock by millis and runs every task that falls due
        // within that time.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Test
    public void sendsTheTemplateOnceEveryVariableIsFilledAndItShowsInTheRoom() {
        MessageActivity room = openRoomShowing(EXPIRED_ROOM, R.id.layout_wa_session_chat);
        Intent[] request = new Intent[1];
        OpenSessionChatActivity open = openTemplates(room, R.id.btnSessionChat, request);
        View root = open.getWindow().getDecorView();
        // Both picks go by position, so the test depends on the order of the spinner entries.
        select(root, R.id.spinnerOpenSessionChat, 1);
        select(root, R.id.spinnerSearchTemplateCategory, 4);
        waitUntil(() -> root.findViewById(R.id.tvSearchTemplateName) != null && text(root, R.id.tvSearchTemplateName).equals("order_update"));

        click(root.findViewById(R.id.tvSearchTemplateName));
        type(root, R.id.formSearchTemplate, "order");
        // The dropdown is read only after 1100 ms of looper time, so work scheduled after typing
        // within that span has run.
        shadowMainLooperIdleFor(1100);
        ListView found = root.findViewById(R.id.listDropDown);
        waitUntil(() -> found.getCount() == 1 && found.getItemAtPosition(0).toString().equals("order_update"));
        // performItemClick needs a view for the position; the adapter builds one for row 0.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        idle();
        assertEquals("Your order {{1}} is now {{2}}.", text(root, R.id.tvItemContentPreview));
        assertEquals("Order {{1}}", text(root, R.id.tvItemHeaderPreview));

        // The header tab is filled first. Send stays disabled because the body still has two empty
        // variables.
        fill(root, 0, "A-1001");
        assertFalse(root.findViewById(R.id.btnSend).isEnabled());
        click(root.findViewById(R.id.btnBody));
        fill(root, 0, "INV-7");
        assertFalse(root.findViewById(R.id.btnSend).isEnabled());
        fill(root, 1, "shipped");
        waitUntil(() -> root.findViewById(R.id.btnSend).isEnabled());
        click(open, R.id.btnSend);

        // Handing the screen's result back to the room is what brings up the estimate dialog
        // confirmed below.
        returnResult(room, request[0], open);
        View estimate = dialogWith(R.id.btn_continue);
        click(estimate.findViewById(R.id.btn_continue));
        waitForDialogText("Broadcast message sent successfully.");
        MessageActivity again = roomShowing(EXPIRED_ROOM, R.id.layout_wa_message_template);
        // Expected text: the header line, a newline, then the body, with {{1}} and {{2}} replaced
        // by the values in the order they were typed.
        row(again.findViewById(R.id.rv_data), "Order A-1001\nYour order INV-7 is now shipped.");
    }
}

/*
 * Drives the room-details screen opened by openInfo and checks it against the stub server, which
 * serverCall reads and changes directly. Each test opens the screen for a role and a room, then
 * polls a value on screen so the asynchronous load is finished before it acts. It acts through
 * clicks, dialogs or the server, then checks the UI (toasts, alert text, visibility) and the
 * stored room or tag state. Where a change must be shown to be stored and not just displayed, a
 * second activity is launched from the same intent so the room is read again.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The room details and what is edited there: notes, tags, bot hand-over, tickets. */
public class InfoDetailChatActivityTest extends RoomActionTestCase {

    /**
     * Reads the saved tags from the server's "data" array, so counts reflect what was stored and
     * not what the list happens to show.
     */
    private static JsonArray tagsOf(long roomId) {
        return serverCall("GET", "api/v2/room_tags/" + roomId, null).getAsJsonArray("data");
    }

    @Test
    public void adminSeesTheRoomDetailsAndCopiesTheCustomerId() {
        InfoDetailChatActivity info = openInfo(1, 104, false);
        View root = info.getWindow().getDecorView();
        // The exact channel label only appears once the room payload has arrived, so waiting on it
        // keeps the indicator checks below from racing the load.
        waitUntil(() -> text(root, R.id.group_type).equals("WhatsApp - WA Sales"));
        // Agent name and tag are separate tv_name rows, so findText is asked for each one and both
        // must be present.
        waitUntil(() -> findText(root, R.id.tv_name, "Dewi Agent") != null && findText(root, R.id.tv_name, "complaint") != null);
        assertEquals(View.VISIBLE, info.findViewById(R.id.tv_secure_indicator).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.tv_blocked_indicator).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.containerCountDown).getVisibility());
        // The pattern is a space and a parenthesised hh:mm:ss with the hours fixed to 04 or 05.
        // For example " (04:59:12)" passes and " (06:00:00)" fails, so the fixture's remaining
        // time must stay in that window.
        assertTrue(text(root, R.id.tvCountDown).matches(" \\(0[45]:\\d\\d:\\d\\d\\)"));
        // One tap both copies and toasts. Clipboard and toast are checked separately because
        // either could happen without the other.
        click(info, R.id.group_name_input);
        ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("6281200000009", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("6281200000009 Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agentDoesNotSeeTheCustomerIdWhenTheConfigHidesIt() {
        // The flag is set before openInfo so the screen's first read already sees it.
        serverCall("POST", "stub/configs", "{\"hide_agent_inbox_customer_id\": true}");
        InfoDetailChatActivity info = openInfo(2, 102, false);
        // A prefix match is enough here: any channel text means the load has finished before the
        // field's visibility is read.
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.group_type).startsWith("WhatsApp"));
        // INVISIBLE and not GONE, so the field keeps its place in the layout but shows nothing.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.group_name_input).getVisibility());
    }

    @Test
    public void adminEditsTheNotesAndTheyShowOnTheNextRead() {
        InfoDetailChatActivity info = openInfo(1, 102, false);
        // The existing note must be loaded first, otherwise the dialog could open before the note
        // text has reached it.
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tv_notes).contains("VIP customer"));
        click(info, R.id.btn_notes);
        // shownDialog is given a view id that must be inside the dialog, which tells it which
        // dialog to return.
        Dialog notes = shownDialog(R.id.et_note);
        type(notes.getWindow().getDecorView(), R.id.et_note, "Call after 10 am");
        click(notes.findViewById(R.id.btn_save));
        waitUntil(() -> alertText().equals("Note has been updated."));
        // A new activity with the same intent reads the room again, which proves the note was
        // saved on the server.
        InfoDetailChatActivity again = launch(InfoDetailChatActivity.class, info.getIntent());
        waitUntil(() -> text(again.getWindow().getDecorView(), R.id.tv_notes).contains("Call after 10 am"));
    }

    /** A note line that starts with a link shows, link included. */
    @Test
    public void noteLineStartingWithALinkShows() {
        InfoDetailChatActivity info = openInfo(1, 102, false);
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tv_notes).contains("VIP customer"));
        // The note is written straight through the API and not through the dialog, so only the
        // display of a fetched note is under test.
        serverCall("POST", "api/v1/update_room_info", "{\"room_id\":102,\"room_options\":{\"notes\":\"[Order form](http://example.com/form)\"}}");
        InfoDetailChatActivity again = launch(InfoDetailChatActivity.class, info.getIntent());
        // equals rather than contains: the whole link syntax must come through unchanged, with
        // nothing cut from the front of the line.
        waitUntil(() -> text(again.getWindow().getDecorView(), R.id.tv_notes).equals("[Order form](http://example.com/form)"));
    }

    @Test
    public void agentGetsAResolvedRoomReadOnly() {
        InfoDetailChatActivity info = openInfo(2, 106, true);
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tv_notes).contains("Asked about store hours"));
        click(info, R.id.btn_notes);
        // The note dialog still opens for this room, but its field is disabled.
        assertFalse(shownDialog(R.id.et_note).findViewById(R.id.et_note).isEnabled());
        // The create button keeps its space (INVISIBLE) while the whole tag container is removed
        // (GONE).
        assertEquals(View.INVISIBLE, info.findViewById(R.id.btn_create_tags).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.container_tags).getVisibility());
    }

    @Test
    public void adminAddsATagFromTheSuggestionsAndDeletesAnother() {
        InfoDetailChatActivity info = openInfo(1, 102, false);
        View root = info.getWindow().getDecorView();
        // The existing "vip" tag is awaited so the later count of 2 is made of it plus the added
        // tag.
        waitUntil(() -> findText(root, R.id.tv_name, "vip") != null);
        AutoCompleteTextView tags = info.findViewById(R.id.tv_tags);
        // The suggestion adapter is set only after the tag list loads, so setText before this
        // point would have nothing to filter.
        waitUntil(() -> tags.getAdapter() != null);
        tags.setText("ord");
        // "ord" must narrow the suggestions to exactly one entry.
        waitUntil(() -> tags.getAdapter().getCount() == 1);
        // getView needs a parent to inflate against; a throwaway FrameLayout serves, and the row
        // is never attached.
        ViewGroup suggestion = new android.widget.FrameLayout(info);
        View option = tags.getAdapter().getView(0, null, suggestion);
        assertEquals("order", ((TextView) option.findViewById(android.R.id.text1)).getText().toString());
        // Tapping the suggestion puts "order" in the field; the create button then submits it.
        click(option.findViewById(android.R.id.text1));
        click(info, R.id.btn_create_tags);
        waitUntil(() -> findText(root, R.id.tv_name, "order") != null);
        assertEquals(2, tagsOf(102).size());
        // The delete button sits next to the name inside the same tag row, so it is reached
        // through the name view's parent.
        click(((View) findText(root, R.id.tv_name, "vip").getParent()).findViewById(R.id.btn_delete_tags));
        waitUntil(() -> alertText().equals("Success remove tag"));
        JsonArray stored = tagsOf(102);
        // After the delete only "order" remains, checked by name as well as by count.
        assertEquals(1, stored.size());
        assertEquals("order", stored.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aDuplicateTagIsRefusedAndEmptyInputDoesNothing() {
        InfoDetailChatActivity info = openInfo(3, 102, false);
        waitUntil(() -> findText(info.getWindow().getDecorView(), R.id.tv_name, "vip") != null);
        click(info, R.id.btn_create_tags);
        // An empty field creates nothing and raises no alert; alertText gives "" when no alert is
        // showing.
        assertEquals("", alertText());
        type(info.getWindow().getDecorView(), R.id.tv_tags, "vip");
        click(info, R.id.btn_create_tags);
        assertEquals("Tag already exist", alertText());
        // The pause gives any late request time to land, so a duplicate saved after the alert
        // would still raise the count above 1.
        pass(500);
        assertEquals(1, tagsOf(102).size());
    }

    @Test
    public void adminHandsTheRoomBackFromTheBot() {
        InfoDetailChatActivity info = openInfo(1, 105, false);
        Switch bot = info.findViewById(R.id.chatBot);
        // The switch appears only after the load, already checked because room 105 starts out
        // handled by the bot.
        waitUntil(() -> bot.getVisibility() == View.VISIBLE && bot.isChecked());
        click(bot);
        waitUntil(() -> "Deactive Handled By Bot".equals(ShadowToast.getTextOfLatestToast()));
        // The server record must change too, not only the switch state.
        assertFalse(roomOf(105).get("is_handled_by_bot").getAsBoolean());
        assertFalse(bot.isChecked());
    }

    @Test
    public void aBotThatIsNotActiveRefusesTheToggleAndTheSwitchGoes() {
        InfoDetailChatActivity info = openInfo(1, 105, false);
        Switch bot = info.findViewById(R.id.chatBot);
        waitUntil(() -> bot.getVisibility() == View.VISIBLE && bot.isChecked());
        // The bot is disabled on the server after the screen has loaded. The switch is still
        // shown, so only the toggle request meets the refusal.
        serverCall("POST", "stub/app", "{\"is_bot_enabled\": false}");
        click(bot);
        waitUntil(() -> alertText().equals("bot is not integrated or not active"));
        // A refusal removes the switch entirely and leaves the server flag as it was.
        assertEquals(View.GONE, bot.getVisibility());
        assertTrue(roomOf(105).get("is_handled_by_bot").getAsBoolean());
    }

    @Test
    public void adminSubmitsATicketWithEachEnabledConfig() {
        InfoDetailChatActivity info = openInfo(1, 102, false);
        ViewGroup tickets = info.findViewById(R.id.container_submit_ticketing);
        // The screen shows one button per ticket config. The asserts below show that "Submit
        // Ticket" is present and "Send" is not.
        waitUntil(() -> findText(tickets, R.id.tv_button, "Escalate") != null);
        assertNotNull(findText(tickets, R.id.tv_button, "Submit Ticket"));
        assertNull(findText(tickets, R.id.tv_button, "Send"));
        pass(1000);
        click(findText(tickets, R.id.tv_button, "Escalate"));
        // The ticket number is generated by the server, so any digits are accepted.
        waitUntil(() -> alertText().matches("Ticket #\\d+ has been submitted"));
        // The submission also posts a room comment naming the ticket number, the config's label in
        // parentheses and the admin who created it.
        assertTrue(roomOf(102).get("last_comment_text").getAsString().matches("Ticket #\\d+ \\(Escalate to CRM\\) created by Ayu Admin"));
    }
}

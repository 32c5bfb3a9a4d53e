/*
 * Checks the room's additional-information screen against the test server. The admin adds, edits
 * and deletes entries, the add dialog refuses bad input, and an agent sees no edit controls on a
 * resolved room. open reaches the screen from the info page and waits for a known first key. fill
 * types into a dialog and presses the given button. stored reads the list back from the server, so
 * each assertion checks what was saved, not only what the screen shows.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonArray;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** The room's additional information: add, edit and delete, and what the dialog refuses. */
public class AdditionalInformationActivityTest extends RoomActionTestCase {

    /**
     * Returns only once the row with firstKey is shown, so callers start from a loaded list.
     */
    private AdditionalInformationActivity open(InfoDetailChatActivity info, String firstKey) {
        click(info, R.id.btn_additional_info);
        AdditionalInformationActivity screen = follow(AdditionalInformationActivity.class);
        waitUntil(() -> findText(screen.getWindow().getDecorView(), R.id.et_notes_key, firstKey) != null);
        return screen;
    }

    /**
     * The same helper serves both saving and editing; the button id passed in picks which one.
     */
    private void fill(Dialog dialog, String title, String description, int button) {
        type(dialog.getWindow().getDecorView(), R.id.et_title, title);
        type(dialog.getWindow().getDecorView(), R.id.et_description, description);
        click(dialog.findViewById(button));
    }

    /**
     * Reads user_properties straight from the room's user_info endpoint; position 0 holds the
     * entry the room started with, order_id for room 101.
     */
    private static JsonArray stored(long roomId) {
        return serverCall("GET", "api/v1/peldavik/room/" + roomId + "/user_info", null)
                .getAsJsonObject("data").getAsJsonObject("extras").getAsJsonArray("user_properties");
    }

    @Test
    public void adminAddsEditsAndDeletesAdditionalInformation() {
        AdditionalInformationActivity screen = open(openInfo(1, 101, false), "order_id");
        View root = screen.getWindow().getDecorView();
        click(screen, R.id.btn_add_info);
        fill(shownDialog(R.id.et_title), "city", "Jakarta", R.id.btn_save);
        waitUntil(() -> findText(root, R.id.et_notes_key, "city") != null);
        // Room 101 starts with order_id, so the new entry lands at index 1.
        assertEquals("Jakarta", stored(101).get(1).getAsJsonObject().get("value").getAsString());

        // The edit button is found in the same row as the key text, through the key view's parent.
        click(((View) findText(root, R.id.et_notes_key, "city").getParent()).findViewById(R.id.btn_item_edit));
        Dialog edit = shownDialog(R.id.et_title);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_edit).getVisibility());
        fill(edit, "city", "Bogor", R.id.btn_edit);
        // The size stays 2, so the edit replaced the value instead of adding an entry.
        waitUntil(() -> stored(101).size() == 2 && stored(101).get(1).getAsJsonObject().get("value").getAsString().equals("Bogor"));
        // The screen reloads its list after each save; the user goes on once it shows the edit (a reload
        // still on its way would refill the list under the next delete).
        waitUntil(() -> findText(root, "Bogor") != null);

        // Deleting order_id leaves city at index 0, which the next lines check.
        click(((View) findText(root, R.id.et_notes_key, "order_id").getParent()).findViewById(R.id.btn_item_delete));
        waitUntil(() -> stored(101).size() == 1);
        assertEquals("city", stored(101).get(0).getAsJsonObject().get("key").getAsString());
        waitUntil(() -> findText(root, R.id.et_notes_key, "order_id") == null);
    }

    @Test
    public void aUrlTitleADuplicateAndEmptyFieldsAreRefused() {
        AdditionalInformationActivity screen = open(openInfo(3, 101, false), "order_id");
        click(screen, R.id.btn_add_info);
        Dialog dialog = shownDialog(R.id.et_title);
        // Each refusal keeps the dialog open, so the same dialog is refilled for the next case.
        fill(dialog, "see https://shop.demo.test/p/1", "link", R.id.btn_save);
        assertEquals("The title cannot contain a url", alertText());
        fill(dialog, "order_id", "INV-2002", R.id.btn_save);
        assertEquals("Additional information already exists", alertText());
        fill(dialog, "", "", R.id.btn_save);
        assertEquals("Title and Description must not empty", alertText());
        // None of the three attempts reached the server: room 101 still holds only its original
        // entry.
        assertEquals(1, stored(101).size());
    }

    @Test
    public void agentCannotChangeTheInformationOfAResolvedRoom() {
        InfoDetailChatActivity info = openInfo(2, 106, true);
        // The entry is added through the server, not the screen, so the screen has a row whose
        // controls can be checked.
        serverCall("POST", "api/v1/peldavik/room/106/user_info", "{\"user_properties\": [{\"key\": \"topic\", \"value\": \"hours\"}]}");
        AdditionalInformationActivity screen = open(info, "topic");
        // On a resolved room the button container is hidden, and each row also hides its edit and
        // delete buttons.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_resolved_container).getVisibility());
        View row = (View) findText(screen.getWindow().getDecorView(), R.id.et_notes_key, "topic").getParent();
        assertEquals(View.GONE, row.findViewById(R.id.btn_item_edit).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_item_delete).getVisibility());
    }
}

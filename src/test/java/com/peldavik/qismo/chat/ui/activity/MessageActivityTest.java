package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The actions on a room from its screen: resolve (D1), leave (D5), block and unblock (D6). */
public class MessageActivityTest extends RoomTestCase {

    /** Room ids of the open lists that Home shows, once they hold the given room. */
    private boolean listed(HomePageTabActivity home, long roomId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        collectRows(home.getWindow().getDecorView(), ids);
        return ids.contains(roomId);
    }

    private static void collectRows(View view, java.util.List<Long> ids) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = ((androidx.recyclerview.widget.RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) ids.add(adapter.getItemId(i));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectRows(((android.view.ViewGroup) view).getChildAt(i), ids);
        }
    }

    @Test
    public void supervisorResolvesWidgetRoomWithNotesAndTheRoomLeavesTheOpenLists() {
        HomePageTabActivity home = loginAs(3);
        waitUntil(() -> listed(home, 105));
        MessageActivity room = openRoom(home, 105);
        click(room, R.id.btnResolve);
        Dialog dialog = shownDialog(R.id.btn_yes);
        CheckBox email = dialog.findViewById(R.id.sendEmail);
        waitUntil(() -> email.getVisibility() == View.VISIBLE);
        type(dialog.getWindow().getDecorView(), R.id.notes, "Ships to Bali in 3 days");
        click(email);
        click(dialog.findViewById(R.id.btn_yes));
        waitUntil(room::isFinishing);
        assertEquals("Success to resolve ", ShadowToast.getTextOfLatestToast());
        JsonObject stored = roomOf(105);
        assertTrue(stored.get("is_resolved").getAsBoolean());
        HomePageTabActivity again = launch(HomePageTabActivity.class, new android.content.Intent(home, HomePageTabActivity.class));
        waitUntil(() -> listed(again, 102));
        assertFalse(listed(again, 105));
    }

    @Test
    public void agentResolvesWithTheAgentPathAndNoEmailChoiceOffWidget() {
        HomePageTabActivity home = loginAs(2);
        MessageActivity room = openRoom(home, 102);
        click(room, R.id.btnResolve);
        Dialog dialog = shownDialog(R.id.btn_yes);
        waitUntil(() -> "VIP customer, prefers morning calls".equals(text(dialog.getWindow().getDecorView(), R.id.notes)));
        assertEquals(View.GONE, dialog.findViewById(R.id.sendEmail).getVisibility());
        click(dialog.findViewById(R.id.btn_yes));
        waitUntil(room::isFinishing);
        assertTrue(roomOf(102).get("is_resolved").getAsBoolean());
    }

    @Test
    public void resolveWithoutQismoTokenAsksToRelogin() {
        HomePageTabActivity home = loginAs(1);
        MessageActivity room = openRoom(home, 102);
        RuntimeEnvironment.getApplication().getSharedPreferences("users", 0).edit().putString("token_account_qismo", "").commit();
        click(room, R.id.btnResolve);
        assertEquals("Please, relogin and kill your app to access this feature", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shownDialog(R.id.btn_yes));
    }

    @Test
    public void agentLeavesRoomSharedWithAnotherAgent() {
        HomePageTabActivity home = loginAs(2);
        serverCall("POST", "api/v2/agent/service/add_agent?room_id=103&agent_id=4", null);
        MessageActivity room = openRoom(home, 103);
        View menu = popup(room);
        View leave = menu.findViewById(R.id.leave_room_agent);
        waitUntil(() -> leave.getVisibility() == View.VISIBLE);
        click(leave);
        click(shownDialog(R.id.btn_continue).findViewById(R.id.btn_continue));
        waitUntil(() -> alertText().equals(room.getString(R.string.leave_room_agent_success)));
        click(shownDialog(R.id.btn_alert).findViewById(R.id.btn_alert));
        assertTrue(room.isFinishing());
        assertEquals(4, roomOf(103).get("agent_id").getAsInt());
    }

    @Test
    public void leaveRoomIsHiddenForTheOnlyAgent() {
        HomePageTabActivity home = loginAs(2);
        MessageActivity room = openRoom(home, 109);
        View menu = popup(room);
        pass(2000);
        assertEquals(View.GONE, menu.findViewById(R.id.leave_room_agent).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.blockOrUnblockWa).getVisibility());
    }

    @Test
    public void adminBlocksThenUnblocksWhatsAppContact() {
        HomePageTabActivity home = loginAs(1);
        MessageActivity room = openRoom(home, 102);
        View menu = popup(room);
        TextView block = menu.findViewById(R.id.blockOrUnblockWa);
        waitUntil(() -> block.getTag() != null);
        assertEquals("Block Contact", block.getText().toString());
        click(block);
        click(shownDialog(R.id.btn_block).findViewById(R.id.btn_block));
        waitUntil(() -> alertText().equals("Room chat has been successfully blocked"));
        assertTrue(serverCall("GET", "api/v1/peldavik/room/102/user_info", null).getAsJsonObject("data").get("is_blocked").getAsBoolean());
        assertEquals(View.GONE, menu.findViewById(R.id.remove_agent).getVisibility());
        click(shownDialog(R.id.btn_alert).findViewById(R.id.btn_alert));
        menu = popup(room);
        click(menu.findViewById(R.id.blockOrUnblockWa));
        click(shownDialog(R.id.btn_unblock).findViewById(R.id.btn_unblock));
        waitUntil(() -> alertText().equals("Room chat has been successfully unblocked"));
        assertFalse(serverCall("GET", "api/v1/peldavik/room/102/user_info", null).getAsJsonObject("data").get("is_blocked").getAsBoolean());
    }

    @Test
    public void blockingAnAlreadyBlockedContactSaysSoAndOffersUnblock() {
        HomePageTabActivity home = loginAs(3);
        MessageActivity room = openRoom(home, 104);
        View menu = popup(room);
        TextView block = menu.findViewById(R.id.blockOrUnblockWa);
        waitUntil(() -> block.getTag() != null);
        serverCall("POST", "api/v2/admin/customer/block?room_id=104", null);
        click(block);
        click(shownDialog(R.id.btn_block).findViewById(R.id.btn_block));
        waitUntil(() -> alertText().equals("customer already blocked"));
        assertEquals("Unblock Contact", block.getText().toString());
    }
}

/*
 * Tests the actions reached from an open room (resolve, leave, block and unblock) across roles 1,
 * 2 and 3, checking both the screen and the server. Each test logs in, opens a room from Home,
 * taps a room button or an item in the popup from `popup`, confirms in a dialog, and waits for a
 * toast or alert. It then reads the room or its user info back through `roomOf` or `serverCall`.
 * `listed` searches Home's whole view tree for a room id, so a test can follow a room leaving a
 * list.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The actions on a room from its screen: resolve, leave, block and unblock. */
public class RoomActionsTest extends RoomActionTestCase {

    /** Whether one of Home's lists (every tab built) holds the room. */
    private static boolean listed(View view, long roomId) {
        // A RecyclerView is tested before ViewGroup because it is also one; its children are only
        // the laid-out rows, so the adapter's item ids are read instead.
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            // With no adapter yet, the list counts as holding nothing.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (adapter.getItemId(i) == roomId) return true;
            }
        } else if (view instanceof ViewGroup) {
            // Recursion through every child reaches the lists of all tabs the pager has built, not
            // only the one on screen.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listed(((ViewGroup) view).getChildAt(i), roomId)) return true;
            }
        }
        return false;
    }

    @Test
    public void supervisorResolvesWidgetRoomWithNotesAndEmail() {
        HomePageTabActivity home = loginAs(3);
        MessageActivity room = openRoom(home, 105);
        click(room, R.id.btnResolve);
        Dialog dialog = shownDialog(R.id.btn_yes);
        CheckBox email = dialog.findViewById(R.id.sendEmail);
        // The email checkbox appears only after the dialog has loaded, so the test waits before
        // ticking it.
        waitUntil(() -> email.getVisibility() == View.VISIBLE);
        type(dialog.getWindow().getDecorView(), R.id.notes, "Ships to Bali in 3 days");
        click(email);
        click(dialog.findViewById(R.id.btn_yes));
        waitUntil(room::isFinishing);
        // The toast text ends with a space and is compared exactly.
        assertEquals("Success to resolve ", ShadowToast.getTextOfLatestToast());
        assertTrue(roomOf(105).get("is_resolved").getAsBoolean());
    }

    @Test
    public void agentResolvesAndTheRoomLeavesTheOngoingList() {
        HomePageTabActivity home = loginAs(2);
        MessageActivity room = openRoom(home, 102);
        click(room, R.id.btnResolve);
        Dialog dialog = shownDialog(R.id.btn_yes);
        // The notes field fills with the room's saved notes, and for this room no email option is
        // offered, unlike room 105.
        waitUntil(() -> "VIP customer, prefers morning calls".equals(text(dialog.getWindow().getDecorView(), R.id.notes)));
        assertEquals(View.GONE, dialog.findViewById(R.id.sendEmail).getVisibility());
        click(dialog.findViewById(R.id.btn_yes));
        waitUntil(room::isFinishing);
        assertTrue(roomOf(102).get("is_resolved").getAsBoolean());
        View lists = home.getWindow().getDecorView();
        // Just after resolving, Home still lists room 102; only after returning to Home does the
        // list drop it, while room 103 stays.
        assertTrue(listed(lists, 102));
        comeBackTo(home);
        waitUntil(() -> !listed(lists, 102));
        assertTrue(listed(lists, 103));
    }

    @Test
    public void resolveWithoutQismoTokenAsksToRelogin() {
        HomePageTabActivity home = loginAs(1);
        MessageActivity room = openRoom(home, 102);
        // `commit` writes the empty token at once, so the resolve tap that follows already sees
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("users", 0).edit().putString("token_account_qismo", "").commit();
        click(room, R.id.btnResolve);
        assertEquals("Please, relogin and kill your app to access this feature", ShadowToast.getTextOfLatestToast());
        // With no token, no confirm dialog opens at all.
        assertEquals(null, shownDialog(R.id.btn_yes));
    }

    @Test
    public void agentLeavesRoomSharedWithAnotherAgent() {
        HomePageTabActivity home = loginAs(2);
        // Adding agent 4 makes room 103 shared; opening and closing it once lets Home pick up the
        // new copy before the real test.
        serverCall("POST", "api/v2/agent/service/add_agent?room_id=103&agent_id=4", null);
        openRoom(home, 103).finish();
        comeBackTo(home);
        pass(1500); // Home takes the server's copy of the room last opened, with both agents
        MessageActivity room = openRoom(home, 103);
        View menu = popup(room);
        View leave = menu.findViewById(R.id.leave_room_agent);
        // The leave item shows only after the room's agents are known, so the test waits for it.
        waitUntil(() -> leave.getVisibility() == View.VISIBLE);
        click(leave);
        clickInDialog(R.id.btn_continue);
        waitUntil(() -> alertText().equals(room.getString(R.string.leave_room_agent_success)));
        clickInDialog(R.id.btn_alert);
        assertTrue(room.isFinishing());
        // After leaving, agent 4 holds the room.
        assertEquals(4, roomOf(103).get("agent_id").getAsInt());
    }

    @Test
    public void leaveRoomIsHiddenForTheOnlyAgent() {
        HomePageTabActivity home = loginAs(2);
        MessageActivity room = openRoom(home, 109);
        View menu = popup(room);
        // A fixed wait is used because the check is that items stay hidden, which gives nothing to
        // wait for.
        pass(2000);
        assertEquals(View.GONE, menu.findViewById(R.id.leave_room_agent).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.blockOrUnblockWa).getVisibility());
    }

    @Test
    public void agentConfigsHideLeaveAndAssign() {
        // The flags are set before login and before the room opens, so they are in place whenever
        // the app fetches them.
        serverCall("POST", "stub/configs", "{\"enable_leave_agent\": false, \"agent_can_assign_chat\": false}");
        HomePageTabActivity home = loginAs(2);
        serverCall("POST", "api/v2/agent/service/add_agent?room_id=103&agent_id=4", null);
        MessageActivity room = openRoom(home, 103);
        View menu = popup(room);
        pass(2000);
        assertEquals(View.GONE, menu.findViewById(R.id.leave_room_agent).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.assign_chat).getVisibility());
        // Add agent stays visible, so only the two flagged items are hidden.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.add_agent).getVisibility());
    }

    @Test
    public void adminBlocksThenUnblocksWhatsAppContact() {
        HomePageTabActivity home = loginAs(1);
        MessageActivity room = openRoom(home, 102);
        View menu = popup(room);
        TextView block = menu.findViewById(R.id.blockOrUnblockWa);
        // The tag is set once the block status has loaded, and the label is chosen from it.
        waitUntil(() -> block.getTag() != null);
        assertEquals("Block Contact", block.getText().toString());
        click(block);
        clickInDialog(R.id.btn_block);
        waitUntil(() -> alertText().equals("Room chat has been successfully blocked"));
        assertTrue(serverCall("GET", "api/v1/peldavik/room/102/user_info", null).getAsJsonObject("data").get("is_blocked").getAsBoolean());
        // After blocking, the menu also hides the remove-agent item.
        assertEquals(View.GONE, menu.findViewById(R.id.remove_agent).getVisibility());
        clickInDialog(R.id.btn_alert);
        // The earlier popup is gone after the alert, so a new one is opened for the chat info.
        click(popup(room).findViewById(R.id.chat_info));
        InfoDetailChatActivity info = follow(InfoDetailChatActivity.class);
        waitUntil(() -> info.findViewById(R.id.tv_blocked_indicator).getVisibility() == View.VISIBLE);
        // Another fresh popup is needed, because opening the details closed the last one.
        menu = popup(room);
        click(menu.findViewById(R.id.blockOrUnblockWa));
        clickInDialog(R.id.btn_unblock);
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
        // The contact is blocked on the server behind the screen's back, so the menu still offers
        // Block.
        serverCall("POST", "api/v2/admin/customer/block?room_id=104&source=wa&user_id=6281200000009", null);
        click(block);
        clickInDialog(R.id.btn_block);
        waitUntil(() -> alertText().equals("customer already blocked"));
        // After the "already blocked" answer, the label turns to Unblock.
        assertEquals("Unblock Contact", block.getText().toString());
    }
}

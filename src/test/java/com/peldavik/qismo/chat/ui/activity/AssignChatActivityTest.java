/*
 * Checks assigning, adding and removing agents of a room from the chat's popup menu. openFromMenu
 * logs in as a role, opens the room, waits for the chosen menu item to become visible and follows
 * to the assign screen. tapAgent clicks a list row by agent name. submitAndClose submits, waits
 * for the alert text, dismisses it and expects the screen to finish. agentsIn reads the room's
 * agents from the server afterwards, so each test checks the stored result.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** Agents of a room from its popup menu: assign, add and remove, through AssignChatActivity. */
public class AssignChatActivityTest extends RoomActionTestCase {

    private AssignChatActivity openFromMenu(long roomId, int item, int role) {
        MessageActivity room = openRoom(loginAs(role), roomId);
        View menuItem = popup(room).findViewById(item);
        // The menu item can start out hidden, so it is clicked only after it becomes visible.
        waitUntil(() -> menuItem.getVisibility() == View.VISIBLE);
        click(menuItem);
        return follow(AssignChatActivity.class);
    }

    private void tapAgent(AssignChatActivity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.rv_agent);
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView agent = list.getChildAt(i).findViewById(R.id.tv_agent_name);
                // Only rows currently laid out are searched, and the wait ends only when
                // performClick reports the click was handled.
                if (agent != null && agent.getText().toString().equals(name)) return list.getChildAt(i).performClick();
            }
            return false;
        });
        // Lets work started by the click settle before the caller checks the screen.
        idle();
    }

    private static JsonArray agentsIn(long roomId) {
        return serverCall("GET", "api/v2/admin/service/available_agents?is_available_in_room=true&room_id=" + roomId, null)
                .getAsJsonObject("data").getAsJsonArray("agents");
    }

    private void submitAndClose(AssignChatActivity screen, String message) {
        click(screen, R.id.btn_assign);
        waitUntil(() -> alertText().equals(message));
        clickInDialog(R.id.btn_alert);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adminPagesSearchesAndAssignsReplacingTheAgent() {
        // Asks the test server for 20 agents so the list needs more than one page.
        serverCall("POST", "stub/agents?count=20", null);
        AssignChatActivity screen = openFromMenu(102, R.id.add_agent, 1);
        RecyclerView list = screen.findViewById(R.id.rv_agent);
        // The first page shows 15 rows; scrolling to the last loaded row fetches the rest, 22 in
        // all.
        waitUntil(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(14);
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        click(screen, R.id.btn_assign);
        // Submitting with no agent chosen leaves the alert text empty.
        assertEquals("", alertText());
        type(screen.getWindow().getDecorView(), R.id.form_search_agent, "dewi");
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        tapAgent(screen, "Dewi Agent");
        // The replace choice is visible to the admin; ticking it makes the assignment replace the
        // room's agent, leaving only id 4.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cb_replace_existing_agent).getVisibility());
        click(screen, R.id.cb_replace_existing_agent);
        submitAndClose(screen, "Assign to agent has been succeeded.");
        JsonArray agents = agentsIn(102);
        assertEquals(1, agents.size());
        assertEquals(4, agents.get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void agentAssignsWithoutTheReplaceChoice() {
        AssignChatActivity screen = openFromMenu(109, R.id.assign_chat, 2);
        tapAgent(screen, "Eko Agent");
        // For an agent the replace choice is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.cb_replace_existing_agent).getVisibility());
        submitAndClose(screen, "Assign to agent has been succeeded.");
        // The assignment leaves Eko Agent, id 5, first among room 109's agents.
        assertEquals(5, agentsIn(109).get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void agentAddsAnotherAgent() {
        AssignChatActivity screen = openFromMenu(110, R.id.add_agent, 2);
        tapAgent(screen, "Dewi Agent");
        submitAndClose(screen, "Assign to agent has been succeeded.");
        // Adding keeps the existing agent, so room 110 ends with two.
        assertEquals(2, agentsIn(110).size());
    }

    @Test
    public void supervisorRemovesAnAgentAfterConfirming() {
        AssignChatActivity screen = openFromMenu(104, R.id.remove_agent, 3);
        tapAgent(screen, "Dewi Agent");
        click(screen, R.id.btn_assign);
        // Removal asks for confirmation first, and unlike submitAndClose no finish check follows.
        clickInDialog(R.id.btn_remove);
        waitUntil(() -> alertText().equals("Successfully remove agent."));
        assertEquals(0, agentsIn(104).size());
    }
}

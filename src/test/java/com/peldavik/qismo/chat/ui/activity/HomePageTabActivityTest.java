/*
 * Each test logs in a user, waits for Home's list and checks it through assertRooms, row views by
 * index, or scrollThrough for rows beyond the screen. Server state is changed through serverCall
 * stubs and pushes. This covers refresh, paging, pushed comments, search, take-over and the
 * unresolved count. openedRoom reads the queue of started activities to tell which room a tap
 * opened.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.lordera.agent.ui.fragment.ChatRoomListFragment;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.service.FirebaseService;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Home room lists as each role sees them (rooms from stubs/server/resources/stub/seed.json). */
public class HomePageTabActivityTest extends RoomListTestCase {
    /** The open rooms of the seed agent (Budi), newest first. */
    private static final String[] ONGOING = {"Joko Santoso", "Eka Putri", "Intan Permata", "Citra Lestari", "Dodi Pratama"};

    /** The texts of one view of every room row, the list scrolled through to its end as a user does. */
    private List<String> scrollThrough(RecyclerView rv, int id) {
        // Scrolls to each position in turn and reads its row once it is bound, so off-screen rows
        // are read too. Positions with a null holder, or a row without the view, are skipped, so
        // the result can be shorter than the item count.
        List<String> out = new ArrayList<>();
        // The count is re-read on every pass, so items appended by paging during the scroll are
        // included.
        for (int pos = 0; pos < rv.getAdapter().getItemCount(); pos++) {
            rv.scrollToPosition(pos);
            idle();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
            if (holder != null && holder.itemView.findViewById(id) != null) out.add(text(holder.itemView, id));
        }
        return out;
    }

    /** The room id of the message screen the app opened last (by room or by id), or null when it opened none. */
    private Long openedRoom() {
        Intent next;
        // Consumes started intents until it reaches the first MessageActivity start. Intents
        // before it are discarded, and later ones stay queued for the next call.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MessageActivity.class.getName())) {
                PeldavikChatRoom room = next.getParcelableExtra("chatRoom");
                // A parcelled room supplies its id; otherwise the "id" extra is used, or 0 when
                // that is missing as well.
                return room != null ? room.getId() : next.getLongExtra("id", 0);
            }
        }
        return null;
    }

    @Test
    public void adminAllTabListsEveryRoomFromTheChatSdkWithItsData() {
        // The newest room's last message was written 15 minutes before the server started.
        long written = System.currentTimeMillis() - 15 * 60_000L;
        // Two minute labels are accepted, 15 minutes before now and 5 s earlier still, because the
        // server started slightly before this line ran. A minute boundary can fall between the
        // two.
        List<String> times = Arrays.asList(new SimpleDateFormat("HH:mm").format(new Date(written)),
                new SimpleDateFormat("HH:mm").format(new Date(written - 5000)));
        HomePageTabActivity home = loginAs(1);
        assertRooms(home, "Gita Sari", "Dodi Pratama", "Andi Wijaya", "Joko Santoso", "Eka Putri", "Intan Permata",
                "Citra Lestari", "Hadi Susilo", "Fajar Nugroho", "Joko Santoso", "Dodi Pratama", "Fajar Nugroho",
                "Hadi Susilo", "Gita Sari", "Andi Wijaya", "Citra Lestari");
        RecyclerView rv = list(home);
        View top = rv.getChildAt(0);
        assertEquals("Hi, I need help with my account", text(top, R.id.tvLastMessage));
        assertEquals("Unserved", text(top, R.id.tvRoomStatus));
        assertEquals(R.drawable.telegram_badge, drawable(top, R.id.imgPlatformType));
        assertEquals(R.drawable.ic_red_circle, drawable(top, R.id.iv_indicator_new_message));
        String time = text(top, R.id.tvRoomTime);
        // Only the text after the last space is compared, so any date before the time is ignored;
        // the full text is the failure message.
        assertTrue(time, times.contains(time.substring(time.lastIndexOf(' ') + 1)));
        View resolved = rv.getChildAt(8);
        assertEquals("Conversation resolved by Budi Agent", text(resolved, R.id.tvLastMessage));
        assertEquals(R.drawable.ic_resolve, drawable(resolved, R.id.imgResolved));
        assertEquals(R.drawable.line_badge, drawable(resolved, R.id.imgPlatformType));
        // Rows 9 and 10 carry the expiring and expired WA marks, while row 2 yields 0 for
        // waStatus.
        assertEquals(R.drawable.ic_expiring, drawable(rv.getChildAt(9), R.id.waStatus));
        assertEquals(R.drawable.ic_expired, drawable(rv.getChildAt(10), R.id.waStatus));
        assertEquals(0, drawable(rv.getChildAt(2), R.id.waStatus));
    }

    @Test
    public void agentSeesItsOpenRoomsOngoingAndItsResolvedOnes() {
        HomePageTabActivity home = loginAs(2);
        assertRooms(home, ONGOING);
        tab(home, "Resolved");
        assertRooms(home, "Fajar Nugroho");
    }

    @Test
    public void supervisorTabsListRoomsThroughTheFilterApi() {
        HomePageTabActivity home = loginAs(3);
        assertRooms(home, "Gita Sari", "Dodi Pratama", "Andi Wijaya", "Joko Santoso", "Eka Putri", "Intan Permata",
                "Citra Lestari", "Hadi Susilo", "Joko Santoso", "Dodi Pratama", "Fajar Nugroho", "Hadi Susilo",
                "Gita Sari", "Andi Wijaya", "Citra Lestari");
        tab(home, "Unserved");
        assertRooms(home, "Gita Sari", "Andi Wijaya", "Fajar Nugroho", "Hadi Susilo");
        tab(home, "Served");
        assertRooms(home, "Dodi Pratama", "Joko Santoso", "Eka Putri", "Intan Permata", "Citra Lestari", "Hadi Susilo",
                "Joko Santoso", "Dodi Pratama", "Gita Sari", "Andi Wijaya", "Citra Lestari");
        RecyclerView rv = list(home);
        // In the Served tab, row 1 has the new-message dot and row 2 has none.
        assertEquals(R.drawable.ic_red_circle, drawable(rv.getChildAt(1), R.id.iv_indicator_new_message));
        assertEquals(0, drawable(rv.getChildAt(2), R.id.iv_indicator_new_message));
        tab(home, "Resolved");
        assertRooms(home, "Fajar Nugroho");
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServerInBothListModes() throws Exception {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> names(list(home)).size() == 16);
        // Posts a customer comment in room 112. After the pull, that room leads the list with the
        // comment as its last message.
        serverCall("POST", "stub/customer_comment", "{\"room_id\":112,\"message\":\"Are you there?\"}");
        pullToRefresh(home);
        waitUntil(() -> column(list(home), R.id.tvLastMessage).indexOf("Are you there?") == 0);
        assertEquals("Citra Lestari", names(list(home)).get(0));

        tab(home, "Served");
        // Citra's room already leads Served after the earlier refresh. The second comment then
        // lifts Andi's room above it.
        assertRooms(home, "Citra Lestari", "Dodi Pratama", "Joko Santoso", "Eka Putri", "Intan Permata", "Citra Lestari",
                "Hadi Susilo", "Joko Santoso", "Dodi Pratama", "Gita Sari", "Andi Wijaya");
        serverCall("POST", "stub/customer_comment", "{\"room_id\":111,\"message\":\"Hello again\"}");
        pullToRefresh(home);
        assertRooms(home, "Andi Wijaya", "Citra Lestari", "Dodi Pratama", "Joko Santoso", "Eka Putri", "Intan Permata",
                "Citra Lestari", "Hadi Susilo", "Joko Santoso", "Dodi Pratama", "Gita Sari");
        assertEquals("Hello again", text(list(home).getChildAt(0), R.id.tvLastMessage));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageInBothListModes() {
        // Adds 20 rooms from 5000 minutes ago. The assertions below find their messages as the
        // last 20 rows, reached only by scrolling.
        serverCall("POST", "stub/rooms", "{\"like\":112,\"count\":20,\"minutes_ago\":5000}");
        List<String> copies = new ArrayList<>();
        for (int k = 1; k <= 20; k++) copies.add("Message " + k);
        HomePageTabActivity home = loginAs(1);
        for (String tab : new String[]{"All", "Served"}) {
            tab(home, tab);
            // Waits for the first page before jumping to the last position to trigger the next
            // page.
            waitUntil(() -> list(home).getAdapter().getItemCount() >= 25);
            RecyclerView rv = list(home);
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            waitUntil(() -> scrollThrough(list(home), R.id.tvLastMessage).contains("Message 20"));
            List<String> messages = scrollThrough(list(home), R.id.tvLastMessage);
            // All holds 16 seeded rooms plus 20 added ones, 36 in total. Served holds its 11
            // seeded rooms plus the same 20, 31 in total. In both, the last 20 rows are Message 1
            // to Message 20 in order.
            assertEquals(tab, tab.equals("All") ? 36 : 31, messages.size());
            assertEquals(copies, messages.subList(messages.size() - 20, messages.size()));
        }
    }

    @Test
    public void aPushedCommentMovesItsRoomUpInTheSdkList() {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> names(list(home)).size() == 16);
        // The pushed comment in room 103 moves Dodi Pratama to the top without changing the count.
        // The next test checks the same for the API list of user 3.
        push("post_comment", customerComment(103, "I found the order number"));
        waitUntil(() -> column(list(home), R.id.tvLastMessage).indexOf("I found the order number") == 0);
        assertEquals("Dodi Pratama", names(list(home)).get(0));
        assertEquals(16, names(list(home)).size());
    }

    @Test
    public void aPushedCommentMovesItsRoomUpInTheSupervisorsApiList() {
        HomePageTabActivity home = loginAs(3);
        waitUntil(() -> names(list(home)).size() == 15);
        push("post_comment", customerComment(103, "I found the order number"));
        waitUntil(() -> column(list(home), R.id.tvLastMessage).indexOf("I found the order number") == 0);
        assertEquals("Dodi Pratama", names(list(home)).get(0));
        assertEquals(15, names(list(home)).size());
    }

    @Test
    public void searchFindsRoomsByCustomerNameFromThreeCharacters() {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> names(list(home)).size() == 16);
        shadowOf(home).clickMenuItem(R.id.searchIcon);
        View search = home.findViewById(R.id.search_view_layout);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tab_layout).getVisibility());
        // These are the All list without its resolved row at index 8, since search lists only open
        // rooms.
        String[] open = {"Gita Sari", "Dodi Pratama", "Andi Wijaya", "Joko Santoso", "Eka Putri", "Intan Permata",
                "Citra Lestari", "Hadi Susilo", "Joko Santoso", "Dodi Pratama", "Fajar Nugroho", "Hadi Susilo",
                "Gita Sari", "Andi Wijaya", "Citra Lestari"};
        assertRooms(home, open);
        type(search, R.id.search_src_text, "andi");
        assertRooms(home, "Andi Wijaya", "Andi Wijaya");
        // "ci" has two characters, below the three the search needs, so after 2 s the list still
        // shows the "andi" result.
        type(search, R.id.search_src_text, "ci");
        pass(2000);
        assertEquals(Arrays.asList("Andi Wijaya", "Andi Wijaya"), names(list(home)));
        type(search, R.id.search_src_text, "nobody");
        assertRooms(home);
        assertEquals(View.VISIBLE, ((ChatRoomListFragment) visibleFragment(home)).getEmptyView().getVisibility());
        type(search, R.id.search_src_text, "");
        assertRooms(home, open);
    }

    @Test
    public void inboxInTheDrawerResetsTheListAndChecksTheAgentsStatus() {
        HomePageTabActivity home = loginAs(2);
        waitUntil(() -> names(list(home)).size() == 5);
        tab(home, "Resolved");
        assertRooms(home, "Fajar Nugroho");
        shadowOf(home).clickMenuItem(R.id.searchIcon);
        // Opening search moves Home from the Resolved tab back to the ongoing rooms.
        assertRooms(home, ONGOING);
        type(home.findViewById(R.id.search_view_layout), R.id.search_src_text, "fajar");
        assertRooms(home, "Fajar Nugroho");
        // The home item is the toolbar's navigation button, which opens the drawer that holds
        // tv_inbox.
        shadowOf(home).clickMenuItem(android.R.id.home);
        click(home, R.id.tv_inbox);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertRooms(home, ONGOING);
        // Inbox brings back the tab bar on its first tab with the ongoing rooms, and the agent
        // status check ends in this alert.
        waitUntil(() -> "You'll be receiving customers to serve in this mode".equals(alertText()));
    }

    @Test
    public void agentTakesOverTheUnservedCustomersOfItsChannels() throws Exception {
        HomePageTabActivity home = loginAs(2);
        // User 2 can take 2 unserved customers. After the tap the counter reads 0, and the
        // refreshed list gains Gita Sari and Andi Wijaya ahead of the ongoing rooms.
        waitUntil(() -> "2".equals(text(home.getWindow().getDecorView(), R.id.text_take_over_counter)));
        assertEquals("Get Customers", text(home.getWindow().getDecorView(), R.id.text_take_over));
        click(home, R.id.btn_take_over);
        waitUntil(() -> "0".equals(text(home.getWindow().getDecorView(), R.id.text_take_over_counter)));
        pullToRefresh(home);
        assertRooms(home, "Gita Sari", "Andi Wijaya", "Joko Santoso", "Eka Putri", "Intan Permata", "Citra Lestari", "Dodi Pratama");

        click(home, R.id.btn_take_over);
        waitUntil(() -> "No unserved customer".equals(alertText()));
        // With take-over turned off for the app, the next tap is refused with an alert and
        // container_bottom is hidden.
        serverCall("POST", "stub/app", "{\"is_agent_takeover_enabled\":false}");
        click(home, R.id.btn_take_over);
        waitUntil(() -> "get takeover is disabled".equals(alertText()));
        assertEquals(View.GONE, home.findViewById(R.id.container_bottom).getVisibility());
    }

    @Test
    public void adminSeesTheUnresolvedCountCappedAt99Plus() throws Exception {
        // Ninety more rooms push the unresolved count past 99, which is shown as "99+".
        serverCall("POST", "stub/rooms", "{\"like\":107,\"count\":90,\"minutes_ago\":6000}");
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> "99+".equals(text(home.getWindow().getDecorView(), R.id.unresolve_count)));
        assertEquals(View.GONE, home.findViewById(R.id.btn_take_over).getVisibility());
        // The job that runs every 59 s shows the same unresolved count.
        ((TextView) home.findViewById(R.id.unresolve_count)).setText("");
        runScheduledJobs();
        waitUntil(() -> "99+".equals(text(home.getWindow().getDecorView(), R.id.unresolve_count)));
    }

    @Test
    public void tappingARowOpensItsRoomFromEitherListMode() {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> names(list(home)).size() == 16);
        // Row 0 of All opens room 107 and row 1 of Unserved opens room 101, so a row opens its own
        // room in either list mode.
        click(list(home).getChildAt(0));
        Long[] opened = new Long[1];
        waitUntil(() -> (opened[0] = openedRoom()) != null);
        assertEquals(107L, (long) opened[0]);

        tab(home, "Unserved");
        assertRooms(home, "Gita Sari", "Andi Wijaya", "Fajar Nugroho", "Hadi Susilo");
        click(list(home).getChildAt(1));
        waitUntil(() -> (opened[0] = openedRoom()) != null);
        assertEquals(101L, (long) opened[0]);
    }

    @Test
    public void aRoomTheChatServerRefusesIsNotOpened() {
        HomePageTabActivity home = loginAs(2);
        waitUntil(() -> names(list(home)).size() == 5);
        shadowOf(home).clickMenuItem(R.id.searchIcon);
        assertRooms(home, ONGOING);
        type(home.findViewById(R.id.search_view_layout), R.id.search_src_text, "andi");
        assertRooms(home, "Andi Wijaya");
        click(list(home).getChildAt(0));
        waitUntil(() -> "cannot find chatroom".equals(ShadowToast.getTextOfLatestToast()));
        // Lets time pass for any delayed start before checking that no MessageActivity start was
        // queued.
        pass(5500);
        assertEquals(null, openedRoom());
    }
}

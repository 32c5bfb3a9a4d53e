package com.peldavik.qismo.chat.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.robolectric.RuntimeEnvironment;

/** Base of the tests of the actions on a room: the ways the user reaches them from an open room. */
abstract class RoomActionTestCase extends AppTestCase {

    /** The room as the server stand-in reads it now. */
    static JsonObject roomOf(long id) {
        return serverCall("GET", "api/v2/customer_rooms/" + id, null).getAsJsonObject("data").getAsJsonObject("customer_room");
    }

    /** Taps the room's "more" button and returns the popup menu it shows. */
    View popup(MessageActivity room) {
        click(room, R.id.btnMore);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Logs in, opens the room from Home (from the Resolved tab when asked) and taps its toolbar for the details. */
    InfoDetailChatActivity openInfo(int role, long roomId, boolean resolvedTab) {
        HomePageTabActivity home = loginAs(role);
        if (resolvedTab) {
            TabLayout tabs = home.findViewById(R.id.tab_layout);
            tabs.getTabAt(tabs.getTabCount() - 1).select();
            // The pager scrolls to the tab as frames are drawn, which the host does not do on its own.
            ViewPager pager = home.findViewById(R.id.pager);
            waitUntil(() -> {
                pager.computeScroll();
                return pager.getScrollX() == pager.getWidth() * pager.getCurrentItem();
            });
        }
        MessageActivity room = openRoom(home, roomId);
        click(room, R.id.toolbar);
        return follow(InfoDetailChatActivity.class);
    }
}

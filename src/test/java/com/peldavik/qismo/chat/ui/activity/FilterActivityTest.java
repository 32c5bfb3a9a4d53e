/*
 * Each test logs in, waits for Home's room count and opens FilterActivity with openFilter. It then
 * picks a filter kind in the spinner, makes a choice and closes the screen with close before
 * checking which rooms Home lists. openFilter and close drive both lifecycles by hand: Home is
 * paused and stopped around the filter screen's start, then restarted once that screen finishes,
 * so every open must be paired with a close. withText and waitForText find rows by their exact
 * text. filterIcon reads which drawable the toolbar icon was created from.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ui.fragment.ChatRoomListFragment;
import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Filtering the Home lists in FilterActivity; what the app sends is what the server stand-in filters on. */
public class FilterActivityTest extends RoomListTestCase {

    /** Taps the filter icon of Home, which is covered by the filter screen. */
    private FilterActivity openFilter(HomePageTabActivity home) {
        // Drains every activity start recorded so far, so the follow below picks up the
        // FilterActivity intent.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // earlier requests (the notification permission) are not screens of the app
        }
        shadowOf(home).clickMenuItem(R.id.filterIcon);
        // Pausing Home before the new screen starts and stopping it afterwards follows the order
        // Android uses when one activity covers another.
        controllerOf(home).pause();
        FilterActivity filter = follow(FilterActivity.class);
        controllerOf(home).stop();
        return filter;
    }

    /** Taps a button that closes the filter screen (Apply or back), and Home comes back. */
    private void close(FilterActivity filter, HomePageTabActivity home, int button) {
        // A button id of 0 means no button, and the back press closes the screen instead.
        if (button != 0) click(filter, button);
        else filter.onBackPressed();
        assertTrue(filter.isFinishing());
        controllerOf(filter).pause();
        // Home is restarted and resumed before the filter screen is stopped and destroyed, which
        // again follows the platform's order for a finishing activity.
        controllerOf(home).restart().start().resume();
        controllerOf(filter).stop().destroy();
        idle();
    }

    private void choose(FilterActivity filter, String entry) {
        Spinner spinner = filter.findViewById(R.id.spinner_filter);
        // Waits until the entry is listed, then selects it by its index in the current entries.
        // idle lets the selection handling run.
        waitUntil(() -> entries(filter).contains(entry));
        spinner.setSelection(entries(filter).indexOf(entry));
        idle();
    }

    private List<String> entries(FilterActivity filter) {
        return entries((Spinner) filter.findViewById(R.id.spinner_filter));
    }

    /** The view under root showing the text (a channel or agent row). */
    private View withText(View root, String text) {
        // Depth-first search that returns the first TextView whose text equals the given string.
        // contentEquals also matches spanned text. Returns null when nothing matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View waitForText(FilterActivity filter, String text) {
        // The one-slot array lets the lambda keep the view it found, because a lambda can capture
        // only effectively final locals. The view must also be shown, not merely present.
        View[] found = new View[1];
        waitUntil(() -> (found[0] = withText(filter.getWindow().getDecorView(), text)) != null && found[0].isShown());
        return found[0];
    }

    private boolean applyEnabled(FilterActivity filter) {
        return filter.findViewById(R.id.btn_apply).isEnabled();
    }

    private int filterIcon(HomePageTabActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Compares resource ids: the icon is ic_filter_active after a filter is applied and
        // ic_filter after a reset.
        return shadowOf(toolbar.getMenu().findItem(R.id.filterIcon).getIcon()).getCreatedFromResId();
    }

    @Test
    public void channelFilterShowsTheRoomsOfTheTickedSourceOrChannel() {
        HomePageTabActivity home = loginAs(1);
        // User 1 sees 16 rooms with no filter; the wait makes sure the list has loaded before the
        // filter changes it.
        waitUntil(() -> names(list(home)).size() == 16);
        FilterActivity filter = openFilter(home);
        choose(filter, "Channel");
        waitUntil(() -> filter.findViewById(R.id.container_telegram_channel).isShown());
        // Apply stays disabled until a choice is made.
        assertFalse(applyEnabled(filter));
        click(filter, R.id.cb_telegram);
        assertTrue(applyEnabled(filter));
        close(filter, home, R.id.btn_apply);
        assertEquals(R.drawable.ic_filter_active, filterIcon(home));
        assertRooms(home, "Gita Sari", "Dodi Pratama");

        FilterActivity again = openFilter(home);
        waitUntil(() -> again.findViewById(R.id.container_telegram_channel).isShown());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_telegram)).isChecked());
        // On reopening, the applied Telegram tick is restored and Apply is disabled. Unticking it
        // still leaves Apply disabled; choosing a WA channel enables it again.
        assertFalse(applyEnabled(again));
        click(again, R.id.cb_telegram);
        assertFalse(applyEnabled(again));
        // This tap reveals the WA channel rows, and "WA Support" is then tapped by its text.
        click(again, R.id.tv_multiple_wa);
        click(waitForText(again, "WA Support"));
        assertTrue(applyEnabled(again));
        close(again, home, R.id.btn_apply);
        // Telegram is unticked, so only WA Support's rooms remain; the Unserved tab narrows them
        // to one room.
        assertRooms(home, "Hadi Susilo", "Gita Sari", "Andi Wijaya");
        tab(home, "Unserved");
        assertRooms(home, "Hadi Susilo");
    }

    @Test
    public void waFilterShowsAlmostExpiredOrExpiredRooms() {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> names(list(home)).size() == 16);
        FilterActivity filter = openFilter(home);
        choose(filter, "Channel");
        waitUntil(() -> filter.findViewById(R.id.container_wa_channel).isShown());
        // arrow_wa reveals the WA boxes so that almost-expired can be ticked.
        click(filter, R.id.arrow_wa);
        click(filter, R.id.cb_wa_almost_expired);
        close(filter, home, R.id.btn_apply);
        assertRooms(home, "Joko Santoso");

        FilterActivity again = openFilter(home);
        waitUntil(() -> again.findViewById(R.id.cb_wa_expired).isShown());
        // Apply is disabled on reopening. Ticking expired as well lists six rooms in All and none
        // in Resolved, where the empty view shows.
        assertFalse(applyEnabled(again));
        click(again, R.id.cb_wa_expired);
        close(again, home, R.id.btn_apply);
        assertRooms(home, "Dodi Pratama", "Fajar Nugroho", "Hadi Susilo", "Gita Sari", "Andi Wijaya", "Citra Lestari");
        tab(home, "Resolved");
        assertRooms(home);
        assertEquals(View.VISIBLE, ((ChatRoomListFragment) visibleFragment(home)).getEmptyView().getVisibility());
    }

    @Test
    public void agentFilterSearchesAgentsAndShowsTheRoomsOfTheTickedOne() {
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> names(list(home)).size() == 16);
        FilterActivity filter = openFilter(home);
        choose(filter, "Agent");
        waitForText(filter, "Eko Agent");
        assertEquals("Budi Agent", String.valueOf(((TextView) waitForText(filter, "Budi Agent")).getText()));
        assertFalse(applyEnabled(filter));
        // Typing "dew" narrows the agent list so that Budi disappears and Dewi remains.
        type(filter.getWindow().getDecorView(), R.id.tv_agents, "dew");
        waitUntil(() -> withText(filter.getWindow().getDecorView(), "Budi Agent") == null);
        View row = waitForText(filter, "Dewi Agent");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        click(row);
        assertTrue(applyEnabled(filter));
        close(filter, home, R.id.btn_apply);
        assertRooms(home, "Hadi Susilo", "Joko Santoso", "Citra Lestari");
    }

    @Test
    public void tagFilterShowsTheRoomsOfThePickedTag() {
        // Turns the bot off for the app. User 3's spinner then shows no Bot entry, unlike user 2's
        // below.
        serverCall("POST", "stub/app", "{\"is_bot_enabled\":false}");
        HomePageTabActivity home = loginAs(3);
        waitUntil(() -> names(list(home)).size() == 15);
        FilterActivity filter = openFilter(home);
        assertEquals(Arrays.asList("Select filter", "Channel", "Agent", "Tag"), entries(filter));
        choose(filter, "Tag");
        AutoCompleteTextView tags = filter.findViewById(R.id.tv_tags);
        waitUntil(() -> tags.getAdapter() != null);
        type(filter.getWindow().getDecorView(), R.id.tv_tags, "ord");
        // "ord" leaves one suggestion. Its row view is built from the adapter and its text1 is
        // clicked, without opening the dropdown popup.
        waitUntil(() -> tags.getAdapter().getCount() == 1);
        View option = tags.getAdapter().getView(0, null, (ViewGroup) tags.getParent());
        click(option.findViewById(android.R.id.text1));
        assertTrue(applyEnabled(filter));
        close(filter, home, R.id.btn_apply);
        assertRooms(home, "Andi Wijaya", "Joko Santoso");

        FilterActivity again = openFilter(home);
        // The applied tag "order" shows again on reopening, and Apply stays disabled because
        // nothing has changed.
        waitForText(again, "order");
        assertFalse(applyEnabled(again));
    }

    @Test
    public void agentFiltersByBotHandlingAndResetsTheFilter() {
        HomePageTabActivity home = loginAs(2);
        waitUntil(() -> names(list(home)).size() == 5);
        FilterActivity filter = openFilter(home);
        assertEquals(Arrays.asList("Select filter", "Channel", "Tag", "Bot"), entries(filter));
        choose(filter, "Bot");
        assertFalse(applyEnabled(filter));
        // Choosing btn_enable enables Apply and, once applied, leaves Eka Putri as the only room.
        click(filter, R.id.btn_enable);
        assertTrue(applyEnabled(filter));
        close(filter, home, R.id.btn_apply);
        assertRooms(home, "Eka Putri");
        assertEquals(R.drawable.ic_filter_active, filterIcon(home));

        FilterActivity again = openFilter(home);
        waitUntil(() -> again.findViewById(R.id.btn_reset).isShown());
        click(again, R.id.btn_reset);
        // The screen closes with back instead of Apply, yet all five ongoing rooms return and the
        // icon reverts to ic_filter. The reset therefore takes effect without Apply.
        close(again, home, 0);
        assertRooms(home, "Joko Santoso", "Eka Putri", "Intan Permata", "Citra Lestari", "Dodi Pratama");
        assertEquals(R.drawable.ic_filter, filterIcon(home));
    }
}

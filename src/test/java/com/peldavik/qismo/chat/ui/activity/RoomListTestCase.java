package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordera.agent.ui.fragment.ChatRoomListFragment;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reading the Home room lists as a user sees them; the screen is tall enough to lay out a whole page. */
@Config(qualifiers = "w360dp-h4000dp")
abstract class RoomListTestCase extends AppTestCase {

    protected Fragment visibleFragment(HomePageTabActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatRoomListFragment && f.isResumed()) return f;
        }
        throw new AssertionError("no list on screen");
    }

    /** The list of the tab on screen. */
    protected RecyclerView list(HomePageTabActivity home) {
        return ((ChatRoomListFragment) visibleFragment(home)).getRecyclerView();
    }

    /** The texts of one view of the room rows on screen, top first. */
    protected List<String> column(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).findViewById(id) != null) out.add(text(rv.getChildAt(i), id));
        }
        return out;
    }

    protected List<String> names(RecyclerView rv) {
        return column(rv, R.id.tvRoomName);
    }

    protected void assertRooms(HomePageTabActivity home, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            waitUntil(() -> want.equals(names(list(home))));
        } catch (AssertionError e) {
            assertEquals(want, names(list(home)));
        }
    }

    protected int drawable(View row, int id) {
        ImageView image = row.findViewById(id);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    /** A pull on the list: the layout hands the gesture to its refresh listener (its animation aside). */
    protected void pullToRefresh(HomePageTabActivity home) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(home).getParent();
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }
}

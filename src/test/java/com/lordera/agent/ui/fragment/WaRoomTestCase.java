package com.lordera.agent.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.lordera.agent.ui.activity.OpenSessionChatActivity;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Helpers of the WA room tests: a room from Home, its composer panels, dialogs and the template screen. */
abstract class WaRoomTestCase extends AppTestCase {
    /** The row of room 103, whose customer window has expired. */
    static final String EXPIRED_ROOM = "Sure, please send us the order number.";
    HomePageTabActivity home;

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Logs in as admin, opens the room whose row shows the text and waits until the view with this id shows. */
    MessageActivity openRoomShowing(String row, int id) {
        home = loginAs(1);
        return roomShowing(row, id);
    }

    MessageActivity roomShowing(String row, int id) {
        MessageActivity room = openRoom(home, row);
        waitUntil(() -> shown(room.getWindow().getDecorView(), id));
        return room;
    }

    /** Waits for a shown dialog that holds a view with this id; returns its views. */
    View dialogWith(int id) {
        View[] found = new View[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) found[0] = dialog.getWindow().getDecorView();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until a shown dialog shows the text. */
    void waitForDialogText(String text) {
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null) return true;
            }
            return false;
        });
    }

    /** Taps the view with this id in the room and opens the template screen it starts; returns that screen's Intent too. */
    OpenSessionChatActivity openTemplates(MessageActivity room, int id, Intent[] request) {
        click(room, id);
        request[0] = waitForStartedActivity();
        return launch(OpenSessionChatActivity.class, request[0]);
    }

    /** Picks an entry of a spinner; the pick is reported on the next frame. */
    void select(View root, int spinner, int position) {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

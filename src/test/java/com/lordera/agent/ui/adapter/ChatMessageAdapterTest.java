/*
 * Opens seeded room 116 as user 1 and checks each expected message type against the rendered rows.
 * The rendered method lists every row as its view holder's simple class name, a space and the
 * texts the row shows. A type counts as rendered when some row starts with that name and a space
 * and contains every fragment listed for it. Each type is awaited on its own, so rows that fill in
 * late still pass.
 */
package com.lordera.agent.ui.adapter;

import android.view.View;

import com.peldavik.qismo.chat.RoomTestCase;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapterTest extends RoomTestCase {

    /** Every message type of the seeded room renders in its view holder with the data it carries. */
    @Test
    public void everyTypeRendersInItsViewHolder() {
        MessageActivity room = openRoom(1, 116);
        // Each entry holds a holder class name followed by fragments that must all appear in one
        // row; the sticker entry needs only the class. The fragments match the row as texts()
        // prints it.
        String[][] expected = {
                {"TextMessageViewHolder", "[Hi, here is everything]"},
                {"ImageMessageViewHolder", "[My photo]"},
                {"FileMessageViewHolder", "[invoice.pdf]"},
                {"AudioMessageViewHolder", "[00:00]"},
                {"VideoMessageViewHolder", "[My clip]"},
                {"LocationMessageViewHolder", "[Demo Store][Jl. Sudirman 5]"},
                {"StickerMessageViewHolder"},
                {"ButtonMessageViewHolder", "[How can we help?]", "[Track order]"},
                {"CardMessageViewHolder", "[Blue Shoes][IDR 499.000]", "[Buy shoes]"},
                {"CarouselMessageViewHolder", "[Tote][IDR 129.000]", "[Tote details]", "[Backpack][IDR 259.000]"},
                {"ReplyMessageViewHolder", "[Bot][Our bags]", "[Which one ships fastest?]"},
                {"SystemEvent", " - Room handed to Eko Agent]"},
                {"CtwaMessageViewHolder", "[June Sale]", "[Customer came from this ad]", "[I saw your ad]"},
                {"RedownloadMessageViewHolder", "[The file expired File from Eka on "}};
        // The entries are checked one after another, each with its own wait. A match may come from
        // any row, so the list does not have to show the types in this order.
        for (String[] type : expected) {
            // Some holders fill their views once a lookup of the local copy comes back.
            waitUntil(() -> {
                for (String row : rendered(room)) {
                    // The trailing space stops one class name from matching as the prefix of a
                    // longer one.
                    boolean all = row.startsWith(type[0] + " ");
                    // A row matches only if every fragment from index 1 on is contained in it; one
                    // missing fragment makes all false.
                    for (int k = 1; k < type.length; k++) all &= row.contains(type[k]);
                    if (all) return true;
                }
                return false;
            });
        }
    }

    /** Each row as its holder's class and the texts it shows. */
    private List<String> rendered(MessageActivity room) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < rows(room); i++) {
            View row = row(room, i);
            // findContainingViewHolder maps each row view to the holder that bound it, and that
            // holder's class name identifies the type rendered.
            seen.add(list(room).findContainingViewHolder(row).getClass().getSimpleName() + " " + texts(row));
        }
        return seen;
    }
}

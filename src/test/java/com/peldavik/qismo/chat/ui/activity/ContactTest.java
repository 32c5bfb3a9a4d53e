/*
 * Walks from a room's chat to the customer screens as user 1. openCustomer opens the room, taps
 * the toolbar to reach the room info, waits for the contact block to become visible, taps it and
 * returns the CustomerDetailActivity that each test starts from. The tests then check the
 * conversation tabs, the customer information screen and the past-conversation screen. On that
 * last screen, file links are tapped through tapLink.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lordera.agent.ui.activity.ShowImageActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** A customer's conversations, information and past conversations, from the room info. */
public class ContactTest extends AppTestCase {

    private CustomerDetailActivity openCustomer(String room) {
        MessageActivity chat = openRoom(loginAs(1), room);
        click(chat, R.id.toolbar);
        InfoDetailChatActivity info = follow(InfoDetailChatActivity.class);
        waitUntil(() -> info.findViewById(R.id.containerContactDetail).getVisibility() == View.VISIBLE);
        click(info, R.id.containerContactDetail);
        return follow(CustomerDetailActivity.class);
    }

    @Test
    public void conversationsInOngoingAndResolvedTabs() {
        CustomerDetailActivity customer = openCustomer("Fajar");
        RecyclerView list = customer.findViewById(R.id.rvConversation);
        row(list, "Hello?");
        TabLayout tabs = customer.findViewById(R.id.tlConverastionType);
        // Tab index 1 holds the resolved conversations. After it is selected, the same
        // RecyclerView holds exactly one row.
        tabs.getTabAt(1).select();
        row(list, "Conversation resolved by Budi Agent");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void customerInformation() {
        click(openCustomer("Andi"), R.id.btnCutomerInformation);
        CustomerInformationActivity info = follow(CustomerInformationActivity.class);
        // Waiting for the email also waits for the customer data, so the other fields are asserted
        // without a wait of their own. The date only has to differ from "-", so any date passes.
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tvEmail).equals("andi@mail.test"));
        View root = info.getWindow().getDecorView();
        assertEquals("6281200000001", text(root, R.id.tvPhone));
        assertEquals("WA Sales", text(root, R.id.tvChannelDeatil));
        assertNotEquals("-", text(root, R.id.tvLastConversationDate));
        // The properties fill in separately, so they get their own wait before the label is
        // checked.
        waitUntil(() -> findText(info.findViewById(R.id.containerProperties), "gold") != null);
        assertNotNull(findText(info.findViewById(R.id.containerProperties), "Membership"));
    }

    @Test
    public void pastConversationLoadsMoreAndOpensAttachments() {
        // Both URLs point at the test server's files path, so the intents started later can be
        // compared with these exact strings.
        String file = server().url() + "files/receipt.pdf", image = server().url() + "files/photo.jpg";
        for (String message : new String[]{"[file] " + file + " [/file]", "[file] " + image + " [/file]"}) {
            // Each URL is wrapped in [file] tags and posted to room 102 as a customer comment. The
            // .pdf link shows as "Sent a document" and the .jpg link as "Sent an image".
            serverCall("POST", "stub/customer_comment", "{\"room_id\":102,\"message\":\"" + message + "\"}");
        }
        // Twenty notes posted after the two attachments keep the attachments off the first page.
        // The assertNull below proves this, and they appear only after Load more.
        for (int i = 1; i <= 20; i++) serverCall("POST", "stub/customer_comment", "{\"room_id\":102,\"message\":\"note " + i + "\"}");
        CustomerDetailActivity customer = openCustomer("Citra");
        // Tapping the row whose last message is "note 20" opens that conversation's full history.
        click(row(customer.findViewById(R.id.rvConversation), "note 20"));
        ContactConversationActivity conversation = follow(ContactConversationActivity.class);
        RecyclerView list = conversation.findViewById(R.id.rvConversation);
        row(list, "note 20");
        assertNull(findText(list, "Sent a document"));
        click(row(list, "Load more").findViewById(R.id.tvLoadMore));
        tapLink((TextView) findText(row(list, "Sent a document"), "Sent a document"));
        // The document link starts an activity whose data string is the file URL. The image link
        // instead opens ShowImageActivity and passes its URL in the "image_url" extra.
        assertEquals(file, waitForStartedActivity().getDataString());
        tapLink((TextView) findText(row(list, "Sent an image"), "Sent an image"));
        Intent show = waitForStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(image, show.getStringExtra("image_url"));
    }

    /**
     * Calls onClick of the first ClickableSpan in the text, so the link itself is hit rather than
     * the view. It throws ArrayIndexOutOfBoundsException when the text holds no span, and
     * ClassCastException when the text is not Spanned. idle then runs whatever the click posted.
     */
    private void tapLink(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
        idle();
    }
}

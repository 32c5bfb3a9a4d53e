/*
 * Exercises the chat room screen end to end against the stub server. It covers history paging,
 * text and reply sends, canned and predefined messages, attachments, voice notes, bot postbacks,
 * copy and delete, and per-channel limits. Rooms are opened per role with openRoom, and rows are
 * read with row and texts, with row 0 the newest. Sends that succeed are checked by reading the
 * room's last comment or comment list back from the server. Failures come from stopping the server
 * and resuming it. File and audio tests grant the matching permission first, and screens started
 * for a result are answered with returnResult.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.lordera.agent.service.MultichanneAudioNotification;
import com.lordera.agent.ui.activity.ImageMessageActivity;
import com.lordera.agent.ui.activity.PredefinedMessageActivity;
import com.lordera.agent.ui.activity.ShowImageActivity;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.RoomTestCase;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MessageActivityTest extends RoomTestCase {

    /**
     * The history shows newest at the bottom, older pages load at the top, new messages come in,
     * the room is read.
     */
    @Test
    public void readsHistoryLoadsOlderAndMarksRead() {
        // 25 customer messages are added before the room opens, more than the first page of 20 can
        // hold.
        for (int i = 1; i <= 25; i++) {
            serverCall("POST", "stub/customer_comment", "{\"room_id\":105,\"message\":\"Question " + i + "\"}");
        }
        MessageActivity room = openRoom(2, 105);
        assertEquals(20, rows(room));
        // Row 0 is the newest, so the first page ends at the last added question.
        assertTrue(texts(row(room, 0)).contains("Question 25"));
        waitUntil(() -> chatRoom(105).get("unread_count").getAsInt() == 0);

        // Asking for the oldest loaded row moves the list to its top, which is what loads the
        // older page.
        row(room, rows(room) - 1);
        // 27 rows are the 25 added questions plus the room's two existing messages, which the next
        // asserts find at indexes 25 and 26.
        waitUntil(() -> rows(room) == 27);
        assertTrue(texts(row(room, 26)).contains("Do you ship to Bali?"));
        assertTrue(texts(row(room, 25)).contains("Yes, shipping to Bali takes 3 days."));

        // Scrolled back, a new customer message is announced, then shown and read.
        customerSays(105, "Anyone there?");
        // The list is scrolled back at this point, so a new message raises the banner rather than
        // being shown straight away.
        waitUntil(() -> room.findViewById(R.id.tv_new_chat_notif).getVisibility() == View.VISIBLE);
        assertEquals("1 new message", text(room.getWindow().getDecorView(), R.id.tv_new_chat_notif));
        click(room, R.id.tv_new_chat_notif);
        // Tapping the banner jumps to the newest row; texts wraps each text it finds in brackets.
        assertTrue(texts(row(room, 0)).contains("[Anyone there?]"));
        waitUntil(() -> chatRoom(105).get("unread_count").getAsInt() == 0);
    }

    /** An agent on a resolved room reads it but gets no composer. */
    @Test
    public void agentOnResolvedRoomHasNoComposer() {
        HomePageTabActivity home = loginAs(2);
        tab(home, "Resolved");
        MessageActivity room = openRoom(home, 106);
        assertTrue(texts(row(room, 2)).contains("What time do you open?"));
        // assertNotEquals covers the composer being either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, room.findViewById(R.id.layout_message).getVisibility());
    }

    /** A text and a reply on the widget channel reach the server; the quote jumps to its message. */
    @Test
    public void sendsTextAndReplyOnWidgetAndJumpsToQuote() {
        MessageActivity room = openRoom(2, 105);
        type(room.getWindow().getDecorView(), R.id.field_message, "Hello from the app");
        click(room, R.id.iv_send);
        waitUntil(() -> "Hello from the app".equals(lastComment(105).get("message").getAsString()));
        // The field is cleared once the text is sent.
        assertEquals("", text(room.getWindow().getDecorView(), R.id.field_message));

        int asked = find(room, "Do you ship to Bali?");
        // A long click starts the selection that the reply action then acts on.
        row(room, asked).performLongClick();
        idle();
        tapAction(room, R.id.action_reply);
        assertEquals(View.VISIBLE, room.findViewById(R.id.layout_reply).getVisibility());
        type(room.getWindow().getDecorView(), R.id.field_message, "Bali takes 3 days");
        click(room, R.id.iv_send);
        // The reply is awaited by its type, since its text alone would not show that it was sent
        // as a reply.
        waitUntil(() -> "reply".equals(lastComment(105).get("type").getAsString()));
        JsonObject reply = lastComment(105);
        assertEquals("Bali takes 3 days", reply.get("message").getAsString());
        // The payload carries the quoted message's text, proving the reply points at the selected
        // row.
        assertEquals("Do you ship to Bali?",
                reply.getAsJsonObject("payload").get("replied_comment_message").getAsString());

        // The first tap after an action only ends the selection the rows still remember.
        View quote = row(room, find(room, "Bali takes 3 days")).findViewById(R.id.layout_reply);
        click(quote);
        click(quote);
        // The quoted question is the oldest row here, so it sits at the last index.
        int quoted = rows(room) - 1;
        assertTrue(texts(row(room, quoted)).contains("[Do you ship to Bali?]"));
        // The highlight is checked on the adapter's data item, then its effect on the row's
        // background.
        waitUntil(() -> ((ChatMessageAdapter) list(room).getAdapter()).getData().get(quoted).isHighlighted());
        assertNotNull(row(room, quoted).getBackground());
    }

    /** Whitespace can't be sent; a send that fails says so and the message stays unsent, also after reopening. */
    @Test
    public void composerRefusesBlankAndReportsFailedSend() {
        MessageActivity room = openRoom(2, 105);
        View send = room.findViewById(R.id.iv_send);
        type(room.getWindow().getDecorView(), R.id.field_message, "   ");
        assertFalse(send.isEnabled());
        // With only whitespace the send button stays disabled and the microphone stays visible.
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_record_audio).getVisibility());
        type(room.getWindow().getDecorView(), R.id.field_message, "Are you there?");
        assertTrue(send.isEnabled());

        server().stop();
        click(send);
        waitUntil(() -> ShadowToast.showedToast("Failed to send message"));
        PeldavikComment unsent = ((ChatMessageAdapter) list(room).getAdapter()).getData().get(0);
        assertEquals("Are you there?", unsent.getMessage());
        // A state at or below STATE_PENDING means the message never reached the sent state.
        assertTrue(unsent.getState() <= PeldavikComment.STATE_PENDING);

        // Merge of the local and remote lists: opened again, the room keeps the unsent message newest.
        room.onBackPressed();
        // The server is back before the room opens again, so the remote list loads and is merged
        // with the unsent local message.
        server().resume();
        MessageActivity again = launch(MessageActivity.class, room.getIntent());
        // Three rows: the unsent message plus the room's two existing messages. The list must also
        // be visible, not just filled.
        waitUntil(() -> list(again) != null && list(again).getAdapter() != null && rows(again) == 3
                && list(again).getVisibility() == View.VISIBLE);
        assertTrue(texts(row(again, 0)).contains("[Are you there?]"));
        assertTrue(texts(row(again, 2)).contains("[Do you ship to Bali?]"));
    }

    /** "/keyword" offers the canned responses; choosing one fills the field. */
    @Test
    public void slashKeywordInsertsCannedResponse() {
        MessageActivity room = openRoom(2, 105);
        AutoCompleteTextView field = room.findViewById(R.id.field_message);
        type(room.getWindow().getDecorView(), R.id.field_message, "/hel");
        // "/hel" must narrow the canned responses to exactly one.
        waitUntil(() -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
        // The row is inflated against the field's parent, as the dropdown would do.
        View offer = field.getAdapter().getView(0, null, (ViewGroup) field.getParent());
        assertEquals("hello", text(offer, R.id.tv_template));
        click(offer.findViewById(R.id.container_template));
        // Choosing the template replaces the "/hel" keyword with the full response text.
        assertEquals("Hello! Thank you for contacting Demo Co. How can we help you today?", field.getText().toString());
    }

    /** A predefined message is searched, picked and sent as a card. */
    @Test
    public void sendsPredefinedCard() {
        MessageActivity room = openRoom(2, 105);
        click(room, R.id.iv_attachment);
        // The attachment panel is waited on until the predefined entry is actually shown before it
        // is tapped.
        waitUntil(() -> room.findViewById(R.id.att_predefined_message).isShown());
        click(room, R.id.att_predefined_message);
        PredefinedMessageActivity predefined = follow(PredefinedMessageActivity.class);
        RecyclerView items = predefined.findViewById(R.id.rv_predefined);
        waitUntil(() -> items.getAdapter().getItemCount() == 3);
        type(predefined.getWindow().getDecorView(), R.id.form_search_predefined, "tote");
        waitUntil(() -> items.getAdapter().getItemCount() == 1);
        // Sending with nothing picked keeps the screen open.
        click(predefined, R.id.btn_send);
        assertFalse(predefined.isFinishing());
        items.scrollToPosition(0);
        // Scrolling and idling make sure a view holder exists for position 0 before it is tapped.
        idle();
        click(items.findViewHolderForAdapterPosition(0).itemView);
        click(predefined, R.id.btn_send);
        // The predefined screen's result is handed back to the room, which then sends the card.
        returnResult(room, predefined.getIntent(), predefined);
        waitUntil(() -> "card".equals(lastComment(105).get("type").getAsString()));
        JsonObject card = lastComment(105).getAsJsonObject("payload");
        assertEquals("Canvas Tote Bag", card.get("title").getAsString());
        assertEquals("https://shop.demo.test/p/tote", card.get("url").getAsString());
    }

    /** Images picked from the gallery are captioned one by one and sent. */
    @Test
    public void sendsGalleryImagesWithCaptions() {
        grant(PeldavikPermissionsUtil.FILE_PERMISSION);
        MessageActivity room = openRoom(2, 105);
        click(room, R.id.iv_attachment);
        click(room, R.id.att_gallery);
        // Both images are picked at once, so the image screen opens with two pages.
        pick(room, png("shoes.png"), png("bag.png"));
        ImageMessageActivity images = follow(ImageMessageActivity.class);
        type(images.getWindow().getDecorView(), R.id.field_message, "Blue shoes");
        ((ViewPager) images.findViewById(R.id.image_container)).setCurrentItem(1);
        type(images.getWindow().getDecorView(), R.id.field_message, "Tote bag");
        click(images, R.id.iv_send);
        returnResult(room, images.getIntent(), images);
        // Waiting on the second entry makes sure both uploads are done. Their order is not relied
        // on, so the captions are compared as a set.
        waitUntil(() -> comments(105).get(1).getAsJsonObject().get("type").getAsString().equals("file_attachment"));
        Set<String> captions = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JsonObject payload = comments(105).get(i).getAsJsonObject().getAsJsonObject("payload");
            captions.add(payload.get("caption").getAsString());
            // Each image URL must point into the server's files/ store, which shows the upload
            // happened.
            assertTrue(payload.get("url").getAsString().startsWith(server().url() + "files/"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Blue shoes", "Tote bag")), captions);
    }

    /** A picked document is uploaded and sent. */
    @Test
    public void sendsPickedFile() throws Exception {
        grant(PeldavikPermissionsUtil.FILE_PERMISSION);
        MessageActivity room = openRoom(2, 105);
        File doc = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "invoice.pdf");
        // The file holds known text, so its stored copy can be compared byte for byte below.
        Files.write(doc.toPath(), "%PDF-1.4 invoice".getBytes());
        click(room, R.id.iv_attachment);
        click(room, R.id.att_file);
        pick(room, doc);
        waitUntil(() -> comments(105).get(0).getAsJsonObject().get("type").getAsString().equals("file_attachment"));
        JsonObject payload = comments(105).get(0).getAsJsonObject().getAsJsonObject("payload");
        assertTrue(payload.get("file_name").getAsString().endsWith("invoice.pdf"));
        String stored = payload.get("url").getAsString();
        // The stored URL is downloaded and compared with what was written, proving the upload kept
        // the content.
        assertEquals("%PDF-1.4 invoice", new String(new URL(stored).openStream().readAllBytes()));
    }

    /** The image screen holds at most 30 images; adding past that says "Max image selected". */
    @Test
    public void imageScreenStopsAtThirtyImages() {
        grant(PeldavikPermissionsUtil.FILE_PERMISSION);
        MessageActivity room = openRoom(2, 105);
        click(room, R.id.iv_attachment);
        click(room, R.id.att_gallery);
        // 29 images are picked first, one short of the limit.
        File[] files = new File[29];
        for (int i = 0; i < files.length; i++) files[i] = png("p" + i + ".png");
        pick(room, files);
        ImageMessageActivity images = follow(ImageMessageActivity.class);
        RecyclerView strip = images.findViewById(R.id.rv_image_prev);
        // Each round taps the last strip entry, which opens the source dialog, and picks one more
        // image. Round one reaches 30; round two is refused with the toast.
        for (int round = 0; round < 2; round++) {
            strip.scrollToPosition(strip.getAdapter().getItemCount() - 1);
            idle();
            click(strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1).itemView);
            clickInDialog(R.id.btn_via_gallery);
            pick(images, png("extra" + round + ".png"));
        }
        assertTrue(ShadowToast.showedToast("Max image selected"));
        // 31 strip entries are the 30 images plus the entry tapped to add more.
        assertEquals(31, strip.getAdapter().getItemCount());
    }

    /** An upload that failed is sent again by a tap once the server is back. */
    @Test
    public void retriesFailedUpload() throws Exception {
        grant(PeldavikPermissionsUtil.FILE_PERMISSION);
        MessageActivity room = openRoom(2, 105);
        File doc = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "terms.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 terms".getBytes());
        // The server is stopped before picking, so the upload itself fails.
        server().stop();
        click(room, R.id.iv_attachment);
        click(room, R.id.att_file);
        pick(room, doc);
        waitUntil(() -> ShadowToast.showedToast("Failed to send message"));
        View failed = row(room, 0);
        // A rotation of 180 on the transfer icon is how the row marks the failed upload.
        assertEquals(180f, failed.findViewById(R.id.btn_download_or_upload).getRotation(), 0f);
        server().resume();
        // With the server back, tapping the failed row's background sends the upload again.
        click(failed.findViewById(R.id.background));
        waitUntil(() -> comments(105).get(0).getAsJsonObject().get("type").getAsString().equals("file_attachment"));
        JsonObject payload = comments(105).get(0).getAsJsonObject().getAsJsonObject("payload");
        assertTrue(payload.get("file_name").getAsString().endsWith("terms.pdf"));
    }

    /** A held voice note is sent; one under a second is dropped; sliding left cancels it. */
    @Test
    public void recordsVoiceNotes() {
        grant(PeldavikPermissionsUtil.AUDIO_PERMISSION);
        MessageActivity room = openRoom(2, 105);
        View mic = room.findViewById(R.id.iv_record_audio);
        // The last comment is kept so the cancelled recording can be shown to have sent nothing.
        String before = lastComment(105).get("message").getAsString();

        // Press and release with no time in between make a note under a second. It is dropped and
        // the composer comes back.
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        touch(mic, MotionEvent.ACTION_UP, 500);
        waitUntil(() -> room.findViewById(R.id.layout_message).getVisibility() == View.VISIBLE);

        touch(mic, MotionEvent.ACTION_DOWN, 500);
        // Sliding to x -2000 while holding cancels the recording, and releasing there sends
        // nothing.
        touch(mic, MotionEvent.ACTION_MOVE, -2000);
        touch(mic, MotionEvent.ACTION_UP, -2000);
        waitUntil(() -> ShadowToast.showedToast("Cancel voice note"));
        assertEquals(before, lastComment(105).get("message").getAsString());

        touch(mic, MotionEvent.ACTION_DOWN, 500);
        // The duration must reach 00:01 before release so the note is long enough to be sent.
        waitUntil(() -> text(room.getWindow().getDecorView(), R.id.tv_audio_duration).equals("00:01"));
        touch(mic, MotionEvent.ACTION_UP, 500);
        waitUntil(() -> lastComment(105).get("type").getAsString().equals("file_attachment"));
        assertTrue(lastComment(105).getAsJsonObject("payload").get("file_name").getAsString().endsWith(".m4a"));
    }

    private void touch(View view, int action, float x) {
        // The event has down and event times of 0, a fixed y of 10 and no meta state. idle lets
        // the handlers run before the next event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        idle();
    }

    /** Bot buttons, card buttons and carousel cards answer with their postbacks. */
    @Test
    public void answersBotButtonsCardsAndCarousels() {
        MessageActivity room = openRoom(1, 116);
        // button finds the row by its bracketed label, then the view inside that row showing the
        // label.
        click(button(room, "Track order"));
        waitUntil(() -> "Track order".equals(lastComment(116).get("message").getAsString()));
        assertEquals("button_postback_response", lastComment(116).get("type").getAsString());
        assertEquals("track_order", lastComment(116).getAsJsonObject("payload").get("postback").getAsString());

        click(button(room, "Buy shoes"));
        waitUntil(() -> "Buy shoes".equals(lastComment(116).get("message").getAsString()));
        assertEquals("buy_shoes", lastComment(116).getAsJsonObject("payload").get("postback").getAsString());

        click(button(room, "Tote details"));
        waitUntil(() -> "Tote details".equals(lastComment(116).get("message").getAsString()));

        // Tapping the carousel card sends its text as a plain text comment, not as a postback.
        View carousel = row(room, find(room, "[Backpack]"));
        click(carousel.findViewById(R.id.carousel_card));
        waitUntil(() -> "I want the tote".equals(lastComment(116).get("message").getAsString()));
        assertEquals("text", lastComment(116).get("type").getAsString());
    }

    private View button(Activity room, String label) {
        View row = row(room, find(room, "[" + label + "]"));
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view in the row containing the label; the first one is
        // taken.
        row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Own widget messages are copied and deleted; a delete that fails says so. */
    @Test
    public void copiesAndDeletesOwnMessages() {
        MessageActivity room = openRoom(2, 105);
        type(room.getWindow().getDecorView(), R.id.field_message, "Order 123 is on its way");
        click(room, R.id.iv_send);
        waitUntil(() -> "Order 123 is on its way".equals(lastComment(105).get("message").getAsString()));
        // The selection has to be made on the server's copy, because the pending comment it
        // replaces would take a selection with it.
        waitUntilShownSent(room, "Order 123 is on its way");

        row(room, 0).performLongClick();
        idle();
        tapAction(room, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Order 123 is on its way", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("1 message(s) copied"));

        int asked = find(room, "Do you ship to Bali?");
        row(room, asked).performLongClick();
        idle();
        // On the customer's message the selection offers copy and no delete.
        assertNotNull(findActionView(room, R.id.action_copy));
        assertNull(findActionView(room, R.id.action_delete));
        // A plain click ends that selection before the own message is selected.
        row(room, asked).performClick();
        idle();
        row(room, 0).performLongClick();
        idle();
        tapAction(room, R.id.action_delete);
        clickInDialog(R.id.btn_yes);
        // After the delete, the room's last comment is again the existing answer.
        waitUntil(() -> "Yes, shipping to Bali takes 3 days.".equals(lastComment(105).get("message").getAsString()));
        // find returns -1 when no row shows the text.
        assertEquals(-1, find(room, "Order 123 is on its way"));

        type(room.getWindow().getDecorView(), R.id.field_message, "Second thought");
        click(room, R.id.iv_send);
        waitUntil(() -> "Second thought".equals(lastComment(105).get("message").getAsString()));
        waitUntilShownSent(room, "Second thought");
        // The server is stopped after the message shows as sent, so only the delete request fails.
        server().stop();
        row(room, 0).performLongClick();
        idle();
        tapAction(room, R.id.action_delete);
        clickInDialog(R.id.btn_yes);
        waitUntil(() -> ShadowToast.showedToast("Failed to delete messages"));
    }

    /**
     * Waits, as the user does before acting on an own message, until the newest row shows it sent: the
     * app has taken in the server's copy, which replaces the pending comment in the list (and with it a
     * selection made on the pending one).
     */
    private void waitUntilShownSent(Activity room, String text) {
        waitUntil(() -> {
            View newest = row(room, 0);
            View state = newest.findViewById(R.id.state);
            // When there is no state view or background, icon is 0 and matches neither drawable.
            int icon = state == null || state.getBackground() == null ? 0 : shadowOf(state.getBackground()).getCreatedFromResId();
            return texts(newest).contains("[" + text + "]")
                    && (icon == R.drawable.ic_peldavik_sending || icon == R.drawable.ic_peldavik_read);
        });
    }

    /**
     * Attachments the agent sent from another device: the image viewer downloads the image, a
     * file downloads and opens, an audio note downloads and plays with its notification, a video
     * downloads and plays.
     */
    @Test
    public void opensDownloadsAndPlaysAttachments() {
        grant(PeldavikPermissionsUtil.FILE_PERMISSION);
        viewer("application/pdf");
        viewer("video/*");
        // Every media source reports a duration of 3000 ms, so the audio note can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MessageActivity room = openRoom(2, 105);
        sentElsewhere("receipt.png", "{}");
        sentElsewhere("prices.pdf", "{}");
        sentElsewhere("voice.m4a", "{\"media_duration\":3000}");
        sentElsewhere("clip.mp4", "{}");
        // Six rows are the four attachments plus the two existing messages; the first one sent,
        // the image, ends up at row 3.
        waitUntil(() -> rows(room) == 6);

        click(row(room, 3).findViewById(R.id.iv_chat_comment));
        ShowImageActivity viewer = follow(ShowImageActivity.class);
        click(viewer, R.id.btnMore);
        // The More button opens a popup, whose content holds the download item.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(menu.findViewById(R.id.download_img));
        waitUntil(() -> ShadowToast.showedToast("Download Successful"));

        // The first tap on the file downloads it; the second opens it with the PDF viewer
        // registered above.
        click(row(room, 2).findViewById(R.id.background));
        waitUntil(() -> text(row(room, 2), R.id.tv_extension_file).equals("pdf File"));
        click(row(room, 2).findViewById(R.id.background));
        assertEquals("application/pdf", waitForStartedActivity().getType());

        click(row(room, 1).findViewById(R.id.iv_play));
        // Playing the note starts the notification service with the play action.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent notification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MultichanneAudioNotification.ACTION_PLAY, notification.getAction());

        // The video must be downloaded first; the play icon appears only after that.
        click(row(room, 0).findViewById(R.id.iv_download_or_upload));
        waitUntil(() -> row(room, 0).findViewById(R.id.iv_video_play).getVisibility() == View.VISIBLE);
        click(row(room, 0).findViewById(R.id.iv_video_play));
        assertEquals("video/*", waitForStartedActivity().getType());
    }

    /** A location opens the map; a click-to-WhatsApp headline opens its source. */
    @Test
    public void opensLocationAndAdSource() {
        MessageActivity room = openRoom(1, 116);
        click(row(room, find(room, "[Jl. Sudirman 5]")).findViewById(R.id.iv_map_image));
        // The map opens at the location's latitude and longitude.
        assertEquals("https://maps.demo.test/?q=-6.2,106.8", waitForStartedActivity().getDataString());
        click(row(room, find(room, "[June Sale]")).findViewById(R.id.tv_head_line));
        assertEquals("https://shop.demo.test/ad", waitForStartedActivity().getDataString());
    }

    /** A device app that opens files of the type. */
    private static void viewer(String mimeType) {
        // The mime type's hash makes each registered activity name distinct, so two calls don't
        // collide.
        ComponentName app = new ComponentName("com.example.viewer", "Viewer" + mimeType.hashCode());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, mimeType);
            // The filter only matches view intents with content: URIs in the default category.
            filter.addDataScheme("content");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, filter);
        } catch (Exception e) {
            // The checked exception is wrapped, so a failed registration fails the test.
            throw new AssertionError(e);
        }
    }

    /** The logged-in agent sent the file to room 105 from another device; the push brings it here. */
    private void sentElsewhere(String name, String extras) {
        // The file is uploaded first, and the comment posted directly to the server points at it.
        String url = upload(name);
        String comment = "{\"room_id\":105,\"type\":\"file_attachment\",\"comment\":\"[file] " + url + " [/file]\","
                + "\"payload\":{\"url\":\"" + url + "\",\"file_name\":\"" + name + "\"},\"extras\":" + extras
                + ",\"unique_temp_id\":\"web_" + name + "\"}";
        // The server's stored comment is delivered as a push, as a message from another device
        // would be.
        push(serverCall("POST", "api/v2/sdk/post_comment", comment).getAsJsonObject("results").getAsJsonObject("comment"));
    }

    /** The app-center indicator lists the mobile widgets; an active one opens its page for the room. */
    @Test
    public void opensAppCenterWidget() {
        MessageActivity room = openRoom(2, 105);
        // The indicator appears only once the widgets have loaded.
        waitUntil(() -> room.findViewById(R.id.app_center_widget_indicator).getVisibility() == View.VISIBLE);
        click(room, R.id.app_center_widget_indicator);
        AppCenterWidgetActivity widgets = follow(AppCenterWidgetActivity.class);
        ViewGroup list = widgets.findViewById(R.id.containerConetent);
        waitUntil(() -> list.getChildCount() > 0);
        // texts joins the bracketed labels in list order.
        assertEquals("[Order Lookup][CRM Notes]", texts(list));
        // The second widget is tapped first; only the next tap, on the first widget, is expected
        // to open a page, which follow then picks up.
        click(list.getChildAt(1));
        click(list.getChildAt(0));
        AppCenterWidgetContentActivity page = follow(AppCenterWidgetContentActivity.class);
        WebView web = page.findViewById(R.id.wvAppCenter);
        assertEquals(server().url() + "stub/widget/1", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is fired by hand because nothing loads in the test; the script the screen
        // runs then must carry room 105.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("roomId:  105"));
    }

    /**
     * Replies and deletes belong to the widget channel: elsewhere a selection offers copy only, and
     * texts go out plain.
     */
    @Test
    public void otherChannelsOfferCopyOnlyAndSendPlainText() {
        // Room 110 is on another channel, so the selection below offers copy only.
        MessageActivity room = openRoom(2, 110);
        row(room, 0).performLongClick();
        idle();
        assertNotNull(findActionView(room, R.id.action_copy));
        assertNull(findActionView(room, R.id.action_reply));
        assertNull(findActionView(room, R.id.action_delete));
        // A plain click ends the selection before typing.
        row(room, 0).performClick();
        idle();
        type(room.getWindow().getDecorView(), R.id.field_message, "Your invoice is in the app");
        click(room, R.id.iv_send);
        waitUntil(() -> "Your invoice is in the app".equals(lastComment(110).get("message").getAsString()));
        // On this channel the text goes out with type "text".
        assertEquals("text", lastComment(110).get("type").getAsString());
    }

    /** Only agents lose the composer on a resolved room; an admin can still write there. */
    @Test
    public void adminOnResolvedRoomKeepsComposer() {
        MessageActivity room = openRoom(1, 106);
        // The composer is awaited because it becomes visible only after the room loads.
        waitUntil(() -> room.findViewById(R.id.layout_message).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, room.findViewById(R.id.message_box).getVisibility());
    }
}

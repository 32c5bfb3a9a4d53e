/*
 * Plays a voice note under Robolectric and follows the player notification service it starts. A
 * file comment reaches room 110, and the shadow retriever and player are told the downloaded file
 * lasts 60000 ms. The play tap then has to start the service. Each Intent the app gives
 * startService is collected and delivered to one service controller, and the notification is found
 * by its "Playing Audio" title. Inflating that notification's view and tapping stop must remove it
 * and bring back the play drawable on the room's row.
 */
package com.lordera.agent.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * I4: the player notification service while a voice note plays, and its stop button.
 */
public class MultichanneAudioNotificationTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created at the first started Intent and reused afterwards, so every later Intent reaches the
     * same service instance and its state.
     */
    private ServiceController<MultichanneAudioNotification> player;
    /**
     * Raised before each delivery, so every startCommand call gets a new start id, as each real
     * start does.
     */
    private int startId;

    /** Android hands each Intent the app gives startService to the one running service. */
    private void runStartedServices() {
        Intent next;
        // Robolectric only records startService calls; this loop drains that queue and hands each
        // Intent to the service in the order it was fired.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Building and creating a second controller would make a separate service instance, so
            // this happens only for the first Intent.
            if (player == null) player = Robolectric.buildService(MultichanneAudioNotification.class, next).create();
            player.withIntent(next).startCommand(0, ++startId);
        }
        idle();
    }

    private Notification playerNotification() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The title is the only key used; the method returns null once no notification with it
            // is posted.
            if ("Playing Audio".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test
    public void voiceNotePlaysUnderPlayerNotificationAndItsStopButtonStopsIt() throws Exception {
        HomePageTabActivity home = loginAs(2);
        String url = upload("voice.m4a");
        customerComment(110, "[file] " + url + " [/file]");
        // The device's media engine knows the downloaded file as a one-minute audio.
        String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_AUDIOBOOKS),
                "Multichannel/" + url.substring(url.lastIndexOf('/') + 1)).getAbsolutePath();
        // The path joins the public audiobooks directory, a Multichannel folder and the URL's last
        // path segment. The metadata and the media info are both registered for that path, so the
        // shadows give it a duration of 60000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).grantPermissions(PeldavikPermissionsUtil.FILE_PERMISSION);

        MessageActivity room = openRoom(home, "Joko Santoso");
        waitUntil(() -> room.findViewById(R.id.iv_play) != null);
        ImageView play = room.findViewById(R.id.iv_play);
        click(play);
        // The services are drained inside the wait so that any Intent fired by the tap is
        // delivered before the notification is looked up again.
        waitUntil(() -> {
            runStartedServices();
            return playerNotification() != null;
        });
        // replaceAll is greedy and drops everything up to and including the last hyphen, so any
        // text ending in "-voice.m4a" compares equal.
        assertEquals("voice.m4a", playerNotification().extras.getString(Notification.EXTRA_TEXT).replaceAll(".*-", ""));

        // apply inflates the notification's RemoteViews into real views, so the stop button can be
        // found by id and clicked.
        View bar = playerNotification().contentView.apply(app, null);
        click(bar.findViewById(R.id.btn_stop));
        // Done only when both hold: the notification is gone, and the play view's drawable was
        // created from the play-audio resource again.
        waitUntil(() -> {
            runStartedServices();
            return playerNotification() == null
                    && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_peldavik_play_audio;
        });
    }
}

/*
 * Shows an ongoing notification for one audio clip at a time, with a progress bar, the remaining
 * time and a stop button. The static showNotif, stopNotif and stopService calls use the static
 * audioId as a guard: a nonzero id means a clip is tracked. While it is set, showNotif ignores new
 * clips. ACTION_PLAY builds the notification off the main thread because it loads an avatar, posts
 * it, and then registers on EventBus. PlayingAudio events for the tracked id update the shared
 * RemoteViews and post the notification again. Stop actions cancel the notification and
 * unregister. setMessageClassComponent must be called before playing, because the notification tap
 * targets openChatClass.
 */
package com.lordera.agent.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lordera.agent.R;
import com.lordera.agent.handler.AudioHandler;
import com.lordera.agent.ui.activity.ChatMessageActivity;
import com.lordera.agent.util.content.image.ImageUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MultichanneAudioNotification extends Service {
    public static final String ACTION_PLAY = "com.lordera.agent.service.MultichanneAudioNotification.play";
    public static final String ACTION_STOP = "com.lordera.agent.service.MultichanneAudioNotification.stop";
    public static final String ACTION_STOP_FROM_NOTIF = "com.lordera.agent.service.MultichanneAudioNotification.stopNotif";

    private static final String NOTIFICATION_AVATAR = "notification_avatar";
    private static final String NOTIFICATION_TITLE = "notification_title";
    private static final String NOTIFICATION_SENDER = "notification_sender";

    private static final String NOTIFICATION_TAG = "multichanne_audio_notification";
    private static final int NOTIFICATION_ID = 100021;

    /**
     * Comment id of the clip being shown. 0 means no clip is tracked.
     */
    private static long audioId = 0;

    /**
     * Clip length in milliseconds. It is divided by 1000 for display and is the divisor of the
     * progress percentage.
     */
    private static int audioDuration = 0;

    /**
     * Activity opened by tapping the notification. onDestroy clears it, so it must be set again
     * before the next play.
     */
    private static Class openChatClass;

    /**
     * Kept after the first post so that progress events can rebuild the notification. Until then
     * it is null and events are ignored.
     */
    private NotificationCompat.Builder notifcationBulder;
    private RemoteViews remoteView;
    private NotificationManager notificationManager;

    /**
     * Pending notification build. Stop and destroy unsubscribe it so that a slow avatar load
     * cannot post or register after stopping.
     */
    private Subscription subscription;

    public MultichanneAudioNotification(){

    }

    public static <T extends ChatMessageActivity> void setMessageClassComponent(Class<T> openChatClass) {
        MultichanneAudioNotification.openChatClass = openChatClass;
    }

    /**
     * Sets the static state before starting the service, because onCreate reads audioDuration when
     * the instance is created. Calls made while a clip is tracked are ignored, even for a
     * different comment.
     */
    public static void showNotif(Context context, PeldavikComment comment, int duration) {
        if(MultichanneAudioNotification.audioId == 0) {
            MultichanneAudioNotification.audioId = comment.getId();

            MultichanneAudioNotification.audioDuration = duration;

            Intent intent = new Intent(context, MultichanneAudioNotification.class);
            intent.putExtra(NOTIFICATION_TITLE, comment.getAttachmentName());
            intent.putExtra(NOTIFICATION_AVATAR, comment.getSenderAvatar());
            intent.putExtra(NOTIFICATION_SENDER, comment.getSender());
            intent.setAction(ACTION_PLAY);
            context.startService(intent);
        }
    }

    /**
     * Resets audioId so a new clip can be shown. The service keeps running and handles ACTION_STOP
     * itself.
     */
    public static void stopNotif(Context context) {
        if(audioId != 0) {
            audioId = 0;
            Intent intent = new Intent(context, MultichanneAudioNotification.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        }
    }

    /**
     * Stops the service itself rather than sending an action, so onDestroy does the cleanup.
     */
    public static void stopService(Context context) {
        if(audioId != 0) {
            audioId = 0;
            Intent intent = new Intent(context, MultichanneAudioNotification.class);
            context.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_TAG, "Playing Audio", NotificationManager.IMPORTANCE_HIGH));
        }

        this.remoteView = new RemoteViews(getPackageName(), R.layout.audio_notification_bar);

        // The maximum is 100 because progress events are turned into a percentage.
        this.remoteView.setProgressBar(R.id.pb_audio_duration, 100, 0, false);

        // Example: 125000 ms becomes 125 seconds, shown as "02:05".
        this.remoteView.setTextViewText(R.id.tv_duration, DateUtils.formatElapsedTime(MultichanneAudioNotification.audioDuration / 1000));

        // The stop button sends ACTION_STOP_FROM_NOTIF back to this service. FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with request code 0.
        this.remoteView.setOnClickPendingIntent(R.id.btn_stop, PendingIntent.getService(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MultichanneAudioNotification.class).setAction(ACTION_STOP_FROM_NOTIF), PendingIntent.FLAG_CANCEL_CURRENT));

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it goes to the base class untouched.
        if(intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        switch (intent.getAction()) {
            case ACTION_PLAY:
                this.showNotification(intent);
                Log.i("MultichanneAudioNotification", "audio is playing");
                break;
            case ACTION_STOP:
                // Unsubscribing first keeps a build that has not finished from posting the
                // notification again after it is cancelled.
                if(this.subscription != null) {
                    this.subscription.unsubscribe();
                    this.subscription = null;
                }
                this.unRegisterEvent();
                notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
                Log.i("MultichanneAudioNotification", "audio is currently stopped");
                break;
            case ACTION_STOP_FROM_NOTIF:
                // Re-sends the same intent through LocalBroadcastManager, so receivers in the app
                // registered for this action learn that the user pressed stop.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                this.unRegisterEvent();
                notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
                Log.i("MultichanneAudioNotification", "audio is currently stopped");
                break;
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void showNotification(Intent intent) {
        // The map step runs on the IO thread because ImageUtils loads the avatar bitmap, and it
        // falls back to the default avatar on null. doOnNext saves the builder on the main thread
        // before notify. EventBus registration only happens after the first post, so progress
        // updates always have a builder.
        this.subscription = Observable
                .just(intent)
                .map(intentNotif -> {
                    this.remoteView.setTextViewText(R.id.tv_title, intentNotif.getStringExtra(NOTIFICATION_TITLE));

                    Bitmap avatar = ImageUtils.getBitmapNotifFromURL(intentNotif.getStringExtra(NOTIFICATION_AVATAR));
                    if (avatar != null) {
                        this.remoteView.setImageViewBitmap(R.id.img_avatar, avatar);
                    } else {
                        this.remoteView.setImageViewResource(R.id.img_avatar, R.drawable.ic_default_avatar);
                    }

                    return
                            new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_TAG)
                                    .setContentTitle("Playing Audio")
                                    .setContentText(intentNotif.getStringExtra(NOTIFICATION_TITLE))
                                    .setSubText(intentNotif.getStringExtra(NOTIFICATION_SENDER))
                                    .setSmallIcon(R.drawable.ic_qismo)
                                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
                                            new Intent(getApplicationContext(), MultichanneAudioNotification.openChatClass)
                                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                            PendingIntent.FLAG_UPDATE_CURRENT))
                                    .setChannelId(NOTIFICATION_TAG)
                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setContent(this.remoteView)
                                    .setCustomContentView(this.remoteView)
                                    .setNotificationSilent()
                                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                                    .setOngoing(true)
                                    .setShowWhen(false);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(builder -> this.notifcationBulder = builder)
                .subscribe(builder -> {
                    this.notificationManager.notify(MultichanneAudioNotification.NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());

                    this.registerEvent();
                }, Throwable::printStackTrace);
    }

    /**
     * The guard lets stop paths and onDestroy call this in any order or more than once.
     */
    private void unRegisterEvent() {
        if(!EventBus.getDefault().isRegistered(this)) {
            return;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus rejects registering the same subscriber twice, so a second play must skip it.
     */
    private void registerEvent() {
        if(EventBus.getDefault().isRegistered(this)) {
            return;
        }

        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(AudioHandler.PlayingAudio playingAudioEvent) {
        // Events for any other clip are ignored.
        if(!(MultichanneAudioNotification.audioId == playingAudioEvent.getAudioId())) {
            return;
        }

        if (this.notifcationBulder == null || this.notificationManager == null) {
            return;
        }

        // Example: position 30000 of 120000 gives 30000*100/120000 = 25 percent, and
        // (120000-30000)/1000 = 90 seconds is shown as "01:30".
        int progress = (playingAudioEvent.getCurrentPosition() * 100) / MultichanneAudioNotification.audioDuration;
        String durationText = DateUtils.formatElapsedTime((MultichanneAudioNotification.audioDuration - playingAudioEvent.getCurrentPosition()) / 1000);

        this.remoteView.setProgressBar(R.id.pb_audio_duration, 100, progress, false);
        this.remoteView.setTextViewText(R.id.tv_duration, durationText);

        // The same RemoteViews instance is set again, so the rebuilt notification carries the new
        // progress and time.
        this.notifcationBulder
                .setContent(remoteView)
                .setCustomContentView(remoteView);

        this.notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, this.notifcationBulder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before nulling the fields below keeps a late event from reaching them.
        this.unRegisterEvent();

        this.notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

        if(this.subscription != null) {
            this.subscription.unsubscribe();
            this.subscription = null;
        }

        MultichanneAudioNotification.openChatClass = null;
        this.notifcationBulder = null;
        this.notificationManager = null;
        this.remoteView = null;
    }
}

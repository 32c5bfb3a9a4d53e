package com.lordera.agent.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lordera.agent.service.MultichanneAudioNotification;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Plays voice notes and audio attachments, one at a time, with android.media.MediaPlayer. While a
 * file plays, a {@link PlayingAudio} event with its position is posted every
 * {@value #PROGRESS_INTERVAL_MS} ms, and once more whenever it pauses or stops. Playback holds
 * transient audio focus and pauses when another app takes it. The stop button of the player
 * notification ({@link MultichanneAudioNotification}) stops playback, and the notification is
 * dismissed whenever playback stops.
 */
public class AudioHandler implements AudioManager.OnAudioFocusChangeListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_PLAYING = 2;

    private static final long PROGRESS_INTERVAL_MS = 200;

    private Context context;
    private AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private long audioId = 0;
    private int playerState = STATE_IDLE;
    private boolean isListening = true;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playerState == STATE_PLAYING) {
                postState();
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private final BroadcastReceiver notificationStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopMedia();
        }
    };

    /**
     * The event of a playing file: its comment id, position in milliseconds and player state
     * (0 idle, 1 paused, 2 playing).
     */
    public static class PlayingAudio {
        private final long audioId;
        private final int currentPosition;
        private final int playerState;

        public PlayingAudio(long audioId, int currentPosition, int playerState) {
            this.audioId = audioId;
            this.currentPosition = currentPosition;
            this.playerState = playerState;
        }

        public long getAudioId() {
            return audioId;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public int getPlayerState() {
            return playerState;
        }
    }

    public AudioHandler(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(notificationStopReceiver,
                new IntentFilter(MultichanneAudioNotification.ACTION_STOP_FROM_NOTIF));
    }

    /**
     * Plays, pauses or resumes the file of comment id. The same id that is playing is paused; the
     * same id that is paused is resumed. Any other id stops the current file and starts the new one
     * at position (ms). Returns the new state; 0 when the file cannot be played.
     */
    public int load(long id, String path, int playerState, int position) {
        if (mediaPlayer != null && id == audioId) {
            isListening = true;
            if (this.playerState == STATE_PLAYING) {
                pauseMedia();
                return STATE_PAUSED;
            }
            if (playerState != STATE_IDLE && position > 0) mediaPlayer.seekTo(position);
            return start();
        }

        releasePlayer(true);
        isListening = true;
        audioId = id;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            player.release();
            this.playerState = STATE_IDLE;
            postState(0);
            audioId = 0;
            return STATE_IDLE;
        }
        player.setOnCompletionListener(mp -> {
            this.playerState = STATE_IDLE;
            handler.removeCallbacks(progressTicker);
            mp.seekTo(0);
            postState(0);
            abandonAudioFocus();
            MultichanneAudioNotification.stopNotif(this.context);
        });
        mediaPlayer = player;
        if (position > 0 && position < player.getDuration()) player.seekTo(position);
        return start();
    }

    private int start() {
        audioRequestFocus();
        mediaPlayer.start();
        playerState = STATE_PLAYING;
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
        return playerState;
    }

    public void pauseMedia() {
        if (mediaPlayer != null && playerState == STATE_PLAYING) {
            mediaPlayer.pause();
            playerState = STATE_PAUSED;
            handler.removeCallbacks(progressTicker);
            postState();
            abandonAudioFocus();
        }
    }

    /**
     * Moves the file of comment id to position (ms); ignored for a file that is not loaded.
     */
    public void seekToPosition(long id, int position) {
        if (mediaPlayer != null && id == audioId) {
            mediaPlayer.seekTo(position);
            postState(position);
        }
    }

    /**
     * Stops and unloads the current file; the next load starts from scratch.
     */
    public void stopMedia() {
        releasePlayer(true);
    }

    /**
     * Like stopMedia; used when the screen or row that plays goes away.
     */
    public void destroyMedia() {
        releasePlayer(true);
    }

    /**
     * Stops the position events; they resume with the next load.
     */
    public void unlisten() {
        isListening = false;
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Releases everything; the handler is not used afterwards.
     */
    public void detach() {
        releasePlayer(false);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationStopReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Asks other apps to be quiet for a short while, e.g. during playback or while a voice note is
     * recorded.
     */
    @SuppressWarnings("deprecation")
    public void audioRequestFocus() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    @SuppressWarnings("deprecation")
    public void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pauseMedia();
        }
    }

    private void releasePlayer(boolean notify) {
        handler.removeCallbacks(progressTicker);
        playerState = STATE_IDLE;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (notify) postState(0);
            abandonAudioFocus();
            MultichanneAudioNotification.stopNotif(context);
        }
    }

    private void postState() {
        postState(mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
    }

    private void postState(int position) {
        if (isListening && audioId != 0) {
            EventBus.getDefault().post(new PlayingAudio(audioId, position, playerState));
        }
    }
}

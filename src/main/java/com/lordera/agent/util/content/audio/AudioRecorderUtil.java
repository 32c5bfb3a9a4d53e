/*
 * Records voice notes with MediaRecorder as AAC in MPEG-4 (.m4a) files named by room and time, and
 * holds a screen-dim wake lock while recording. startRecord builds a new recorder and file.
 * stopRecord finishes the recording 500 ms later on the UI thread and tells the stop listener
 * whether the file lasts at least one second. cancelRecord stops the recording and deletes the
 * file. isRecord records whether stop() may be called, and the info and error listeners clear it.
 */
package com.lordera.agent.util.content.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import com.lordera.agent.common.Action;
import com.lordera.agent.common.ActionEmpty;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.io.IOException;

public class AudioRecorderUtil {

    private final Context context;

    private MediaRecorder mRecorder;
    private File audioFile;
    private String fileSource = "";
    private MediaMetadataRetriever retriever;
    private PowerManager.WakeLock wakeLock;
    private boolean isRecord = false;
    private Action<Boolean> onStopListener = null;

    public AudioRecorderUtil(Context context) {
        this.context = context;
    }

    /**
     * The previous recording's file is deleted, and the previous recorder released, at the next
     * start, so a caller must use the file from getAudioFile before recording again. On Android 10
     * (Q) and later the file goes into the Multichannel audio folder; on older versions the SDK
     * helper picks the path.
     */
    public void startRecord(String roomId) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Multichannel::AudioRecorder");
        }

        // For room "12" at time 5000 the name is "Multichannel_A12_5000", which becomes
        // "Multichannel_A12_5000_temp.m4a" on Q and later.
        String fileName = "Multichannel_A" + roomId + "_" + System.currentTimeMillis();
        fileSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                generateFilePath(fileName, ".m4a") : PeldavikFileUtil.generateFilePath(fileName, ".m4a");

        if (audioFile != null)
            audioFile.delete();

        audioFile = new File(fileSource);

        if (mRecorder != null)
            mRecorder.release();

        mRecorder = new MediaRecorder();

        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 96 kbps AAC sampled at 44.1 kHz.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setOutputFile(fileSource);
            mRecorder.prepare();
            mRecorder.start();
            requestScreen(true);
            isRecord = true;
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            isRecord = false;
            onStopListener.call(false);
        }

        // Clearing isRecord makes stopRecord and cancelRecord skip stop(), which throws
        // IllegalStateException on a recorder that is not recording.
        mRecorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN ||
                    what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                isRecord = false;
            }
        });
        mRecorder.setOnErrorListener((mr, what, extra) -> isRecord = false);
    }

    public void setStopRecordListener(Action<Boolean> stopListener){
        onStopListener = stopListener;
    }

    /**
     * Does nothing unless both a recorder and a stop listener are set. After the delay it stops
     * the recorder if it is still recording, reads the duration with a new retriever and reports
     * whether it is at least 1000 ms; an exception reports false instead. In both cases it then
     * releases the wake lock and the recorder, clears mRecorder and calls onFinished.
     */
    public void stopRecord(ActionEmpty onFinished) {
        if(mRecorder == null || onStopListener == null) return;

        PeldavikAndroidUtil.runOnUIThread(() -> {
            try {
                if (isRecord) {
                    mRecorder.stop();
                    release();
                }

                releaseRetriever();
                retriever = new MediaMetadataRetriever();
                onStopListener.call(getDuration() >= 1000);
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
                isRecord = false;
                releaseRetriever();
                onStopListener.call(false);
            }

            requestScreen(false);
            if (mRecorder != null)
                release();
            mRecorder = null;
            onFinished.call();
        }, 500);
    }

    /**
     * Stops the recorder when it is recording and deletes the file, then releases the wake lock,
     * the retriever and the recorder; it reports nothing to the stop listener.
     */
    public void cancelRecord() {
        if (mRecorder == null) {
            return;
        }

        try {
            if (isRecord) {
                mRecorder.stop();
                release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            isRecord = false;
        }

        if (audioFile != null) {
            audioFile.delete();
        }

        requestScreen(false);
        releaseRetriever();
        release();
        mRecorder = null;
    }

    /**
     * Requires mRecorder to be set; callers check that first.
     */
    public void release() {
        mRecorder.release();
        isRecord = false;
    }

    /**
     * Returns 0 when no retriever exists; one exists only during stopRecord, which creates it just
     * before calling this. Otherwise it reads the duration metadata of the file in milliseconds.
     */
    public int getDuration() throws IllegalArgumentException {
        int duration = 0;

        if (retriever != null) {
            retriever.setDataSource(context, Uri.parse(fileSource));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);
        }

        return duration;
    }

    public File getAudioFile() {
        return audioFile;
    }

    /**
     * true acquires the lock; false releases it only if it is held.
     */
    private void requestScreen(boolean isScreenOn) {
        if (wakeLock == null)
            return;

        if (wakeLock.isHeld() && !isScreenOn) {
            wakeLock.release();
        } else if (isScreenOn) {
            wakeLock.acquire();
        }
    }

    private void releaseRetriever() {
        if (retriever == null)
            return;
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        retriever = null;
    }

    /**
     * The "_temp" suffix added here is the one that audioName removes when saveFileToMedia copies
     * the audio file.
     */
    private String generateFilePath(String fileName, String extension) {
        String requiredStoragePublicDirectory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                Environment.DIRECTORY_AUDIOBOOKS : Environment.DIRECTORY_MUSIC;
        String directory = MultichannelFileUtils.generateDirectory(requiredStoragePublicDirectory);
        return directory + fileName + "_temp" + extension;
    }
}

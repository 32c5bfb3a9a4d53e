/*
 * Runs a hold-to-record voice-note button. A press starts the recorder and a ticker that reports
 * the elapsed time every second. Dragging the button left until it reaches a limit view cancels
 * the recording, and releasing it either stops or discards the recording and animates the button
 * back to where it started. The chained setters supply the callbacks, and isStart and isCancel
 * carry the state of a gesture across touch events. setOnPrepare also registers the recorder's
 * stop listener, which calls onSuccess or onError, so it and those two callbacks must be set
 * before the first press.
 */
package com.lordera.agent.util.content.audio;

import android.animation.Animator;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.lordera.agent.common.Action;

import java.io.File;

public class AudioDragListener implements View.OnTouchListener {
    /**
     * deltaX is the gap between the button's x and the finger's raw x at the press, so rawX +
     * deltaX keeps the same point of the button under the finger while dragging.
     */
    private float originalX = 0;
    private float deltaX = 0;

    private boolean isStart = false;
    private boolean isCancel = false;
    private View view;
    /**
     * Zero means no valid press is recorded, and onDone then returns before it stops or releases
     * anything.
     */
    private long startTime = 0;
    private AudioRecorderUtil recorderUtil;
    private PermissionListener listener;
    private Handler audioHandler;
    private Runnable audioRunnable;
    private Action<Void> onPrepare;
    private Action<String> onStart;
    private Action<File> onSuccess;
    private Action<Void> onError;
    private Action<Void> onEnd;
    private Action<String> onCancel;
    private String roomId;

    public AudioDragListener(AudioRecorderUtil recorderUtil, String roomId) {
        this.recorderUtil = recorderUtil;
        this.roomId = roomId;
    }

    public AudioDragListener setDragLimit(View view) {
        this.view = view;
        return this;
    }

    public AudioDragListener setAudioPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public AudioDragListener setOnPrepare(Action<Void> onPrepare) {
        this.onPrepare = onPrepare;
        recorderUtil.setStopRecordListener(isSuccess -> {
            if (isSuccess) {
                onSuccess.call(recorderUtil.getAudioFile());
            } else {
                onError.call(null);
            }
        });

        return this;
    }

    public AudioDragListener setOnStart(Action<String> onStart) {
        this.onStart = onStart;
        return this;
    }

    public AudioDragListener setOnSuccess(Action<File> onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public AudioDragListener setOnError(Action<Void> onError) {
        this.onError = onError;
        return this;
    }

    public AudioDragListener setOnEnd(Action<Void> onEnd) {
        this.onEnd = onEnd;
        return this;
    }

    public AudioDragListener setOnCancel(Action<String> onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    /**
     * When the permission check fails, the event is not consumed and nothing is recorded. onDone
     * sets the handler to null, so the next gesture builds a new handler and ticker whose
     * startFrom is taken at its first event, normally the press.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!listener.checkAudioPermission())
            return false;

        if (audioHandler == null) {
            audioHandler = new Handler();
            long startFrom = System.currentTimeMillis();

            audioRunnable = new Runnable() {
                @Override
                public void run() {
                    long duration = System.currentTimeMillis() - startFrom;
                    int secondsCount = (int) (duration / 1000);
                    int secondsDisplay = secondsCount % 60;
                    int minsDisplay = secondsCount / 60;

                    // Shows elapsed minutes and seconds, for example 75000 ms shows "01:15". The
                    // runnable reposts itself every second until onDone removes it.
                    onStart.call(String.format("%02d:%02d", minsDisplay, secondsDisplay));
                    audioHandler.postDelayed(this, 1000);
                }
            };
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onStartRecord(v, event.getRawX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onDone(v);
                return true;
            // Move events are consumed only while a recording is running.
            case MotionEvent.ACTION_MOVE:
                if (isStart) {
                    onMove(v, event.getRawX());
                    return true;
                }
                return false;
        }

        return true;
    }

    /**
     * A second press while isStart is still set only clears startTime. Otherwise it saves the
     * resting x, starts recording, schedules the first tick one second later and sets the gesture
     * flags.
     */
    private void onStartRecord(View v, float rawX) {
        if (isStart) {
            startTime = 0;
            return;
        }
        startTime = System.currentTimeMillis();
        originalX = v.getX();
        deltaX = v.getX() - rawX;
        onPrepare.call(null);
        recorderUtil.startRecord(roomId);
        audioHandler.postDelayed(audioRunnable, 1000);
        isStart = true;
        isCancel = false;
    }

    /**
     * The button follows the finger while it is at or left of its resting x and its quarter-width
     * point is still right of the limit view's right edge. For example, with an edge at 300 and a
     * width of 80, x = 290 gives 310 and the button moves, while x = 280 gives 300 and the
     * recording is cancelled, once, as isCancel guards it. Dragging to the right of the resting x
     * is ignored.
     */
    private void onMove(View v, float rawX) {
        float moveX = rawX + deltaX;
        float draggingEndX = moveX + (v.getWidth() / 4);
        float maxDraggingEndX = this.view.getRight();

        if (moveX <= originalX && maxDraggingEndX < draggingEndX) {
            v.animate().x(moveX).setDuration(0).setListener(null).start();
        } else if (maxDraggingEndX >= draggingEndX && !isCancel) {
            recorderUtil.cancelRecord();
            isCancel = true;
        }
    }

    /**
     * Always stops the ticker and animates the button back to its resting x over 500 ms, and onEnd
     * fires when that animation ends. A recording held for at least 1000 ms is stopped through the
     * recorder; a shorter one is released and reported to onError; a cancelled gesture reports to
     * onCancel.
     */
    private void onDone(View v) {
        audioHandler.removeCallbacks(audioRunnable);
        audioHandler = null;

        v.animate().x(originalX).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onEnd.call(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

        if (!isCancel && isStart) {
            if (startTime == 0) return;
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            if (duration >= 1000) {
                // isStart stays set until the recorder's delayed stop finishes, so a press in that
                // time takes the repeated-press branch of onStartRecord.
                recorderUtil.stopRecord(() -> isStart = false);
            } else {
                recorderUtil.release();
                onError.call(null);
                isStart = false;
            }
        } else if (isStart){
            onCancel.call("Cancel voice note");
            isStart = false;
        }
    }

    public interface PermissionListener {
        boolean checkAudioPermission();
    }
}

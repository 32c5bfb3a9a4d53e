/*
 * Renders one audio chat message as a row with a play or download button, a seek bar, a
 * remaining-time label and a progress bar. bind resets playback state when a different comment
 * arrives and asks MessageFileUtils for a local file asynchronously. That result decides whether a
 * click plays through the shared AudioHandler or downloads the file first, which needs file
 * permission. Playback progress reaches the row through EventBus PlayingAudio events, and the
 * adapter calls stopAudio so that other rows reset. audioPlayingId keeps the last id seen from
 * either source, and killThreadProcess releases media, subscriptions and the EventBus
 * registration.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.common.Action;
import com.lordera.agent.handler.AudioHandler;
import com.lordera.agent.handler.IgContentHandler;
import com.lordera.agent.service.MultichanneAudioNotification;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnPermissionFileListener;
import com.lordera.agent.ui.dialog.CustomOpenFileDialog;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.audio.AndroidAudioConverter;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements PeldavikApi.ProgressListener because both download paths in downloadFile pass this
 * holder as the listener, so byte counts arrive in onProgress.
 */
public class AudioMessageViewHolder extends ChatMessageAdapter.MessageViewHolder
        implements  PeldavikApi.ProgressListener {

    /**
     * View type given by the adapter; bind compares it with ROOM_COMMENT_REDOWNLOAD_AFTER_AUDIO to
     * add the redownload caption and styling.
     */
    private int type;
    /**
     * Download in flight, kept so killThreadProcess can unsubscribe it when the row is torn down.
     */
    private Subscription subscribeDownload;

    /**
     * Comment currently bound; destroyAudio sets it to null, after which stopAudio leaves this row
     * untouched.
     */
    private PeldavikComment peldavikComment;
    private final ImageView playButton;
    private final AppCompatSeekBar seekBar;
    private final AppCompatTextView durationView;
    private final ProgressBar progressView;
    private final AudioHandler audioHandler;
    private final ChatMessageAdapter.ChatMessageAdapterView listener;
    private final OnPermissionFileListener permissionFileListener;
    private final MessageFileUtils utils;

    /**
     * Set once a local file is known, from fileToUri or a finished download; it picks the
     * play/pause icon over the download icon and decides what a click does.
     */
    private boolean isLocal = false;
    /**
     * Last id received through stopAudio or a PlayingAudio event; the values -1 and -2 are tested
     * in destroyAudio, bind and stopAudio.
     */
    private long audioPlayingId = 0;
    /**
     * Playback position in milliseconds, in the same unit as media_duration, since
     * setTimeRemaining divides by 1000 before formatting.
     */
    private int currentPosition = 0;
    // 0 = idle, 1 = paused, 2 = playing
    private int playerState = AudioHandler.STATE_IDLE;

    /**
     * Views are looked up and listeners attached once here; later binds reuse them for whichever
     * comment the holder shows.
     */
    public AudioMessageViewHolder(View itemView, String currentUserEmail,
                                  AudioHandler audioHandler, OnItemClickListener onItemClickListener,
                                  OnItemLongClickListener onItemLongClickListener, List<PeldavikComment> selectedComments,
                                  ChatMessageAdapter.ChatMessageAdapterView listener,
                                  OnPermissionFileListener permissionFileListener, int type) {
        super(itemView, currentUserEmail, onItemClickListener, onItemLongClickListener, selectedComments);
        this.type = type;
        this.listener = listener;
        this.permissionFileListener = permissionFileListener;
        this.audioHandler = audioHandler;
        utils = new MessageFileUtils();
        playButton = itemView.findViewById(R.id.iv_play);
        seekBar = itemView.findViewById(R.id.seekbar);
        durationView = itemView.findViewById(R.id.duration);
        progressView = itemView.findViewById(R.id.progress);
        listener();
    }

    private void listener() {
        playButton.setOnClickListener(v -> {
            // In selection mode a tap only toggles selection, so no playback, retry or download
            // starts.
            if (isSlectedMessages()){
                onItemClicked(v);
            }else {
                if (isLocal) {
                    // The local file is found by comment id in the data store; if none is stored,
                    // the tap does nothing.
                    File file = PeldavikCore.getDataStore().getLocalPath(peldavikComment.getId());
                    if (file != null) {
                        String fileAbsolutePath = file.getAbsolutePath();
                        // Falls back to getPath when the absolute path comes back null or empty.
                        if (fileAbsolutePath == null || fileAbsolutePath.isEmpty()) {
                            fileAbsolutePath = file.getPath();
                        }
                        playAudio(fileAbsolutePath, peldavikComment);
                    }
                } else if (peldavikComment.getState() == PeldavikComment.STATE_FAILED) {
                    // For a failed comment the progress bar is shown at zero and the tap goes to
                    // the item click listener with the adapter position.
                    progressView.setProgress(0);
                    progressView.setVisibility(View.VISIBLE);
                    itemClickListener.onItemClick(v, getAbsoluteAdapterPosition());
                } else {
                    // Without file permission the listener is asked to request it and the tap
                    // ends; the user must tap again after granting.
                    if (!permissionFileListener.hasFilePermission()) {
                        permissionFileListener.requestFilePermission();
                        return;
                    }
                    downloadFile(peldavikComment, peldavikComment.getAttachmentName(), peldavikComment.getAttachmentUri().toString());
                }
            }
        });

        playButton.setOnLongClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Acts only when the thumb is released. For example, a 60000 ms clip released at
                // 15000 stores 15000, shows 45000 ms as "00:45" and seeks the handler to 15000.
                currentPosition = seekBar.getProgress();
                setTimeRemaining(getDuration(peldavikComment) - seekBar.getProgress());
                audioHandler.seekToPosition(peldavikComment.getId(), seekBar.getProgress());
            }
        });
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        // State is reset only when a different comment id is bound, so rebinding the same comment
        // keeps its position and paused or playing state.
        if (this.peldavikComment == null || this.peldavikComment.getId() != peldavikComment.getId()) {
            currentPosition = 0;
            playerState = AudioHandler.STATE_IDLE;
        }
        this.peldavikComment = peldavikComment;


        // The description text comes from the "message" extra, and only for comments whose extras
        // IgContentHandler marks as audio.
        if (IgContentHandler.isAudioType(peldavikComment.getExtras())) {
            futureSetText(peldavikComment.getExtras().optString("message"), (AppCompatTextView) itemView.findViewById(R.id.description));
        }

        // If the last id seen is -2 and this row is playing, the media is paused instead of
        // reloading the file.
        if (audioPlayingId == -2
                && playerState == AudioHandler.STATE_PLAYING) {
            audioHandler.pauseMedia();
            onPauseAudio();
        } else {
            // The file lookup is asynchronous and its error callback is empty. On a result,
            // isLocal is set, the duration is loaded and initView runs, so the button and EventBus
            // registration are refreshed only on this branch.
            utils.fileToUri(
                    peldavikComment.getId(),
                    throwable -> {

                    },
                    (fileUri) -> {
                        isLocal = fileUri != null;
                        setDurationAudio(false, peldavikComment, fileUri, this::setDurationView);
                        initView();
                    });
        }

        // redownload attachment message
        if (type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_AFTER_AUDIO){
            setupRedownload(R.drawable.ic_redownload_alert,R.color.colorPrimary,R.color.color_message);
            mTextChat.setText(getRedownloadCaption(peldavikComment.getExtras()));
        }
    }

    /**
     * Keeps the part of the "reply" text, with newlines removed, that comes before the first
     * occurrence of the sender, then appends the sender, " on " and the formatted timestamp. With
     * reply "Downloaded by agent" and sender "agent" the result is "Downloaded by agent on
     * <date>.". The timestamp extra is in seconds and becomes milliseconds through a long
     * multiplication.
     */
    private String getRedownloadCaption(JSONObject extra){

        String mesage = extra.optString("reply").replace("\n","");
        String sender = extra.optString("sender");
        String timestamp = MulticahnnelDateUtils.getDateStringMulhichanelRedownload(new Date(extra.optInt("timestamp", 0)*1000L));

        int indexOfSender = mesage.indexOf(sender);
        String substring = mesage.substring(0, indexOfSender);
        return substring+sender+" on "+timestamp+".";
    }

    /**
     * Places the icon as the left compound drawable of the detail label, sets its text and color,
     * and recolors the main message text.
     */
    private void setupRedownload(int iconRedownload, int detailColor, int messageColor){
        TextView tvDetailRedownload = itemView.findViewById(R.id.tv_redownload_detail);
        tvDetailRedownload.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(itemView.getContext(),iconRedownload),null,null,null);
        tvDetailRedownload.setTextColor(ContextCompat.getColor(itemView.getContext(),detailColor));
        tvDetailRedownload.setText(itemView.getContext().getString(R.string.redownload_customer));
        mTextChat.setTextColor(ContextCompat.getColor(itemView.getContext(),messageColor));
    }

    /**
     * Clears position and state unless this comment is the one last reported by stopAudio or an
     * event.
     */
    private void setDefaultValue(PeldavikComment peldavikComment) {
        if (peldavikComment != null && peldavikComment.getId() != audioPlayingId) {
            currentPosition = 0;
            playerState = AudioHandler.STATE_IDLE;
        }
    }

    /**
     * Registration happens after the button and progress are set, so the first PlayingAudio event
     * updates an already prepared row.
     */
    private void initView() {
        setUpPlayButton();
        showProgressOrNot(peldavikComment);
        registerEventBus();
    }

    /**
     * The seek bar range becomes the full duration and the saved position is restored, while the
     * label shows the full duration rather than the time left.
     */
    private void setDurationView(int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);
        setTimeRemaining(duration);
    }

    /**
     * Below Android Q, the file comes from PeldavikApi, and ogg/oga files are converted to M4A
     * first. From Q onward, it is saved to a shared media directory. In each case the local path
     * is stored so later binds find the file.
     */
    private void downloadFile(PeldavikComment peldavikComment, String fileName, String url) {
        if (!permissionFileListener.hasFilePermission()) {
            permissionFileListener.requestFilePermission();
            return;
        }

        // The progress bar restarts at zero; onProgress then moves it as bytes arrive.
        progressView.setProgress(0);
        progressView.setVisibility(View.VISIBLE);
        // From Android R the file goes to the audiobooks directory and on Q to the music
        // directory. In both cases the local path is stored and the system is notified inside
        // doOnNext, which runs on the io scheduler.
        subscribeDownload = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MultichannelFileUtils.downloadFile(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                ? Environment.DIRECTORY_AUDIOBOOKS
                                : Environment.DIRECTORY_MUSIC,
                        url,
                        fileName,
                        AudioMessageViewHolder.this)
                .doOnNext(file -> {
                    PeldavikCore.getDataStore().addOrUpdateLocalPath(peldavikComment.getRoomId(), peldavikComment.getId(), file.getAbsolutePath());
                    PeldavikFileUtil.notifySystem(file);
                })
                : PeldavikApi.getInstance().downloadFile(url, fileName, AudioMessageViewHolder.this)
                        .doOnNext(file -> {
                            // Below Q, ogg and oga files are not stored as downloaded; the
                            // converter stores the M4A path instead.
                            if (isAudioNotSupport(peldavikComment.getMessage())) {
                                convertAudioFormat(url, file, peldavikComment);
                            } else {
                                PeldavikCore.getDataStore().addOrUpdateLocalPath(peldavikComment.getRoomId(), peldavikComment.getId(), file.getAbsolutePath());
                                PeldavikFileUtil.notifySystem(file);
                            }
                        }))
                .flatMap(file -> Observable.just(Uri.fromFile(file)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileUri -> {
                            // unsupported audio is handled by the converter callback
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isAudioNotSupport(peldavikComment.getMessage())) return;
                            // Once the duration is known, the row is marked local, the seek bar
                            // and button are updated, playback starts at once and the progress bar
                            // is hidden.
                            setDurationAudio(true, peldavikComment, fileUri, duration -> {
                                isLocal = true;
                                setDurationView(duration);
                                setUpPlayButton();
                                playAudio(fileUri.getPath(), peldavikComment);
                                progressView.setVisibility(View.GONE);
                            });
                        },
                        throwable -> {
                            // Any error in the chain hides the progress bar and offers to open the
                            // URL in a browser.
                            showFailedDialog(url);
                            throwable.printStackTrace();
                        });

    }

    private void showFailedDialog(String url) {
        progressView.setVisibility(View.GONE);
        new CustomOpenFileDialog(itemView.getContext())
                .setContentIcon(R.drawable.ic_music)
                .setContentTitle("Open Audio")
                .setContentDescription("Failed to download audio, do you want to open audio via browser?")
                .setContentUrl(url).show();
    }

    private boolean isAudioNotSupport(String message) {
        int start = message.trim().lastIndexOf("[/file]");
        int end = message.trim().lastIndexOf('/', start);
        String fileType = PeldavikFileUtil.getExtension(message.trim().substring(end + 1, start).trim());
        return fileType.equals("oga") || fileType.equals("ogg");
    }

    private void convertAudioFormat(String url, File fileAudio, PeldavikComment peldavikComment) {
        // Converts the downloaded file to M4A. On success it deletes the original, stores the new
        // path against the comment and plays it.
        AndroidAudioConverter.with(itemView.getContext())
                .setFile(fileAudio)
                .setFormat(AndroidAudioConverter.AudioFormat.M4A)
                .setCallback(new AndroidAudioConverter.IConvertCallback() {
                    @Override
                    public void onSuccess(File file) {
                        // This is the captured parameter; the duration and play calls below use
                        // the holder's current comment instead.
                        if (peldavikComment == null) {
                            showFailedDialog(url);
                            return;
                        }
                        fileAudio.delete();
                        PeldavikCore.getDataStore().addOrUpdateLocalPath(peldavikComment.getRoomId(), peldavikComment.getId(), file.getAbsolutePath());
                        PeldavikFileUtil.notifySystem(file);
                        Uri uriFileAudio = Uri.fromFile(file);
                        setDurationAudio(true, AudioMessageViewHolder.this.peldavikComment, uriFileAudio, duration -> {
                            isLocal = true;
                            setDurationView(duration);
                            setUpPlayButton();
                            playAudio(uriFileAudio.getPath(), AudioMessageViewHolder.this.peldavikComment);
                            progressView.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // A failed conversion shows the same browser dialog as a failed download.
                        error.printStackTrace();
                        showFailedDialog(url);
                    }
                })
                .convert();
    }

    /**
     * Plays only when the comment has a positive media_duration. load receives the current state
     * and position and returns the new state. When playing starts, the adapter stops other audio
     * rows and a notification is shown; when paused, the button switches to play.
     */
    private void playAudio(String localPath, PeldavikComment peldavikComment) {
        if (localPath == null) return;
        if (getDuration(this.peldavikComment) > 0) {
            int playerState = audioHandler.load(peldavikComment.getId(), localPath, this.playerState, currentPosition);
            if (playerState == AudioHandler.STATE_PLAYING) {
                listener.stopAnotherAudio(peldavikComment);
                MultichanneAudioNotification.showNotif(itemView.getContext(), peldavikComment, getDuration(this.peldavikComment));
            } else if (playerState == AudioHandler.STATE_PAUSED)
                onPauseAudio();
        } else {
            // With no known duration, the play button is passed to onClick instead of being
            // loaded.
            onClick(playButton);
        }
    }

    private void registerEventBus() {
        // The isRegistered check keeps repeated binds from registering twice, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Local files show pause while playing and play otherwise. Remote files show the download
     * icon, rotated 180 degrees for a failed comment.
     */
    private void setUpPlayButton() {
        if (isLocal) {
            playButton.setRotation(0);
            playButton.setImageResource(playerState == AudioHandler.STATE_PLAYING
                    ? R.drawable.ic_peldavik_pause_audio
                    : R.drawable.ic_peldavik_play_audio);
        } else {
            if (this.peldavikComment != null && this.peldavikComment.getState() == PeldavikComment.STATE_FAILED) {
                playButton.setRotation(180);
                playButton.setImageResource(R.drawable.ic_download);
            } else {
                playButton.setRotation(0);
                playButton.setImageResource(R.drawable.ic_download);
            }
        }
    }

    @Override
    public void onProgress(long totalBytes) {
        // Called from the download thread, so the update is posted to the UI thread; the long byte
        // count is cast to int for the progress bar.
        PeldavikAndroidUtil.runOnUIThread(() -> progressView.setProgress((int) totalBytes));
    }

    /**
     * The bar is visible while the comment is downloading, pending or sending, and its progress
     * comes from the comment.
     */
    private void showProgressOrNot(PeldavikComment peldavikComment) {
        if (progressView != null) {
            progressView.setProgress(peldavikComment.getProgress());
            progressView.setVisibility(peldavikComment.isDownloading()
                    || peldavikComment.getState() == PeldavikComment.STATE_PENDING
                    || peldavikComment.getState() == PeldavikComment.STATE_SENDING
                    ? View.VISIBLE : View.GONE);
        }
    }

    private void setTimeRemaining(long currentPosition) {
        // Milliseconds are turned into whole seconds for formatElapsedTime, so 45000 is shown as
        // "00:45".
        futureSetText(DateUtils.formatElapsedTime(currentPosition / 1000), durationView);
    }

    /**
     * Called on the UI thread from onEvent; it moves the seek bar and updates the remaining time
     * from the handler's position.
     */
    public void onPlayingAudio(int currentPosition) {
        this.currentPosition = currentPosition;
        setTimeRemaining(getDuration(peldavikComment) - currentPosition);
        seekBar.setProgress(currentPosition);
        setUpPlayButton();
    }

    public void onPauseAudio() {
        playButton.setRotation(0);
        playButton.setImageResource(R.drawable.ic_peldavik_play_audio);
        // Sets the paused state after the icon, so later setUpPlayButton calls keep the play icon.
        playerState = AudioHandler.STATE_PAUSED;
    }

    @Override
    protected void killThreadProcess() {
        // destroyAudio runs first, while the comment is still set, because its check needs a
        // non-null comment.
        destroyAudio();

        super.killThreadProcess();
        if (subscribeDownload != null) subscribeDownload.unsubscribe();
        if (subscriptionDuration != null) subscriptionDuration.unsubscribe();
        unregisterEventBus();
        utils.onDetach();
    }

    private void destroyAudio() {
        // Media is destroyed only when the last id seen is -1. Clearing peldavikComment makes later
        // stopAudio calls do nothing for this row.
        if (peldavikComment != null && audioPlayingId == -1) {
            audioHandler.unlisten();
            audioHandler.destroyMedia();
            peldavikComment = null;
        }
    }

    @Override
    public void stopAudio(long exceptId) {
        this.audioPlayingId = exceptId;
        if (peldavikComment != null) {
            if (peldavikComment.getId() != exceptId || exceptId == -2) {
                PeldavikAndroidUtil.runOnUIThread(() -> {
                    currentPosition = 0;
                    playerState = AudioHandler.STATE_IDLE;
                    setUpPlayButton();
                    setDurationView(getDuration(peldavikComment));
                });
            }
        }
    }

    @Subscribe
    public void onEvent(AudioHandler.PlayingAudio playingAudio) {
        // Each registered row records the playing id, but only the row whose comment matches takes
        // the new state and position.
        audioPlayingId = playingAudio.getAudioId();
        if (peldavikComment.getId() == playingAudio.getAudioId()) {
            playerState = playingAudio.getPlayerState();
            PeldavikAndroidUtil.runOnUIThread(() -> onPlayingAudio(playingAudio.getCurrentPosition()));
        }
    }

    /**
     * Duration comes from the "media_duration" extra and is 0 when missing; playAudio refuses to
     * load a clip with 0.
     */
    public static int getDuration(PeldavikComment peldavikComment) {
        if (peldavikComment != null && peldavikComment.getExtras() != null && peldavikComment.getExtras().has("media_duration"))
            return peldavikComment.getExtras().optInt("media_duration");
        else
            return 0;
    }

    /**
     * Only one duration lookup is kept at a time; setDurationAudio cancels the previous one and
     * killThreadProcess cancels the last.
     */
    private Subscription subscriptionDuration;

    private void setDurationAudio(boolean isLocal, PeldavikComment peldavikComment, Uri fileUri, Action<Integer> action) {
        if (subscriptionDuration != null) subscriptionDuration.unsubscribe();
        // When no local URI is known, the remote attachment URI is used for the lookup.
        subscriptionDuration = MessageFileUtils.getMediaDuration(isLocal, peldavikComment, fileUri == null ? peldavikComment.getAttachmentUri() : fileUri, action);
    }
}

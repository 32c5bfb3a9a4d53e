/*
 * Presenter behind a chat room screen: it loads a room and its comments from the local data store
 * and the remote API, sends text, reply, button and file comments, deletes comments, and passes
 * realtime room events on to the attached ChatMessageView. Most work runs as RxJava chains
 * subscribed on the io scheduler and observed on the Android main thread, and many of them keep
 * their Subscription in a field that onDetach unsubscribes. The fields room and roomId carry the
 * current room across calls; loaders such as callRoomData, callMessage and validateChatRoom set
 * them, and senders and event handlers compare comments against them. Outgoing comments are
 * tracked in pendingTask while their send runs, then moved to a sent, pending or failed state in
 * the store. A second group of methods drives the Wa session, credit, template and broadcast flows
 * through MultichannelRepository callbacks and reports each result back to the view.
 */
package com.lordera.agent.presenter.impl;

import android.os.Build;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.R;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.feature.Feature;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.template.Template;
import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.data.model.wapricing.broadcast.send.RequestBroadcast;
import com.lordera.agent.data.model.wapricing.session.Data;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.handler.IgContentHandler;
import com.lordera.agent.presenter.ChatMessagePresenter;
import com.lordera.agent.ui.common.ChatMessageView;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.lordera.agent.util.remote.HttpErrorUtils;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.local.PeldavikCacheManager;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.data.remote.PeldavikPusherApi;
import com.peldavik.sdk.chat.core.data.remote.PeldavikResendCommentHelper;
import com.peldavik.sdk.chat.core.event.PeldavikChatRoomEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentDeletedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentResendEvent;
import com.peldavik.sdk.chat.core.event.PeldavikMqttStatusEvent;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;
import com.peldavik.sdk.chat.core.util.PeldavikTextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Serves one attached view and one current room at a time; all shared state lives in the fields
 * below.
 */
public class ChatMessagePresenterImp implements ChatMessagePresenter {

    private final UserRepository userRepository;
    private final ChatRoomRepository chatRoomRepository;
    private final MultichannelRepository multichannelRepository;

    /**
     * Orders comments newest first, because rhs is compared to lhs: comments with times 5 and 9
     * sort as [9, 5]. Every toSortedList call here uses it, so index 0 of a sorted list is always
     * the newest comment.
     */
    private final Func2<PeldavikComment, PeldavikComment, Integer> commentComparator = (lhs, rhs) -> rhs.getTime().compareTo(lhs.getTime());

    /**
     * Set by attachVew and not cleared by detachView; callbacks reach it on the main thread, and
     * only some of them check it for null first.
     */
    private ChatMessageView view;

    /**
     * Each chain that is kept stores its Subscription in one of these fields so onDetach can
     * unsubscribe it; a new call to the same method overwrites the field, so only the latest chain
     * per field is still reachable from here.
     */
    private Subscription subscriptionGetChatRoom;
    private Subscription subscriptionGetChatRoomMessage;
    private Subscription subscriptionLoadMessage;
    private Subscription subscriptionPostMessage;
    private Subscription subscriptionUploadFile;
    private Subscription subscriptionGetMessageAfter;

    private Subscription subscriptionDeleteMessage;

    private Subscription subscriptionDeleteMessages;
    private Subscription subcritionCompreedImage;
    private Subscription subcritionWaSessionChat;
    private Subscription subscriptionEstimationCharge;
    private Subscription subscriptionGetConfigs;
    private Subscription subscriptionWaHsmQuota;
    private Subscription subscriptionGetConfigContactAccess;
    private Subscription subscriptionWaCredits;

    private Subscription subscriptionSendWaBroadcast;
    /**
     * Maps each outgoing comment whose send is running to the Subscription doing the send, so
     * cancelPendingMessage can stop it before a delete. Entries are removed from io-thread
     * callbacks as well as the main thread, which is why the constructor wraps the map as
     * synchronized; lookups depend on PeldavikComment equality.
     */
    private final Map<PeldavikComment, Subscription> pendingTask;
    /**
     * Comments deleted while this presenter is alive; handleMessageReceivedEvent checks each
     * arriving comment against it so a deleted one is stored as deleted instead of shown. It is a
     * plain ArrayList and can hold the same comment more than once.
     */
    private final List<PeldavikComment> deleteMessage = new ArrayList<>();

    /**
     * Current room, set by callRoomData, callMessage and getInitRoomData and set to null by
     * detachView; methods that call room.getId() need it set first.
     */
    private PeldavikChatRoom room;

    /**
     * Page size for the first local load and for each remote page of previous or next messages.
     */
    private final int limit = 50;
    /**
     * Zero means no room has been chosen yet; setLastChat, setUserRead and onItemLanguageSelect
     * check for a non-zero or positive value before acting.
     */
    private long roomId = 0;

    /**
     * Feature status filled in by getChannelWaSessionChat and defaulting to 1 until then. With 1,
     * getWaCredits asks for credits first and onWaSessionChatShow gets true as its first flag; any
     * other value skips the credit lookup.
     */
    private int selfTopupStatus = 1;


    public ChatMessagePresenterImp(UserRepository userRepository, ChatRoomRepository chatRoomRepository, MultichannelRepository multichannelRepository) {
        this.userRepository = userRepository;
        this.chatRoomRepository = chatRoomRepository;
        this.multichannelRepository = multichannelRepository;
        pendingTask = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public void attachVew(ChatMessageView view) {
        // Must run before any call that reports to the view, since most callbacks use view without
        // checking it.
        this.view = view;
    }

    @Override
    public void callRoomData(Long roomId) {
        // Looks in the local data store first and asks the API for room info only when the store
        // has none, caching the fetched room with addOrUpdate. On success the room becomes current
        // before callRooMessages runs, because that method reads room directly.
        subscriptionGetChatRoom = Observable.fromCallable(() -> PeldavikCore.getDataStore().getChatRoom(roomId))
                .flatMap(peldavikChatRoom -> {
                    if (peldavikChatRoom != null) {
                        return Observable.just(peldavikChatRoom);
                    }

                    return PeldavikApi.getInstance().getChatRoomInfo(roomId)
                            .doOnNext(peldavikChatRoom1 -> PeldavikCore.getDataStore().addOrUpdate(peldavikChatRoom1));

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikChatRoom -> {
                    room = peldavikChatRoom;
                    callRooMessages(room.getId());
                }, throwable -> {
                    // An error from either the store lookup or the API ends the chain and reaches
                    // the view as its message text.
                    view.showError(throwable.getMessage());

                });
    }

    @Override
    public void callMessage(long roomId) {
        // Sets roomId before the request so later loaders and event handlers already match this
        // room while the response is still on its way.
        this.roomId = roomId;
        // One request returns the room and its latest comments; pair.first is the room and
        // pair.second the comment list.
        subscriptionGetChatRoomMessage = PeldavikApi.getInstance()
                .getChatRoomWithMessages(roomId)
                .doOnNext(pair -> {
                    room = pair.first;
                    // Sorts in place newest first, the same order as commentComparator, before any
                    // comment is written to the store.
                    Collections.sort(pair.second, (lhs, rhs) -> rhs.getTime().compareTo(lhs.getTime()));
                    PeldavikCore.getDataStore().addOrUpdate(pair.first);
                })
                .doOnNext(pair -> {
                    for (PeldavikComment peldavikComment : pair.second) {
                        // Each comment passes through IgContentHandler.validateTypeContent before
                        // addOrUpdate, as in getInitRoomData and loadOlderRoomMessages.
                        IgContentHandler.validateTypeContent(peldavikComment);
                        PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // Unlike getInitRoomData, this path also stores and shows comments flagged as
                    // deleted.
                    view.setRoomData(pair.second);
                }, throwable -> view.showError(throwable.getMessage()));
    }

    @Override
    public void callRooMessages(Long roomId) {
        // Sets roomId but reads room below, so room must already be set, as callRoomData does
        // before calling this.
        this.roomId = roomId;

        // Subscribes to realtime events for this room object; detachView unsubscribes the same
        // object.
        PeldavikPusherApi.getInstance().subscribeChatRoom(room);
        // Records the room's last comment as read in the store on a background thread;
        // room.getLastComment() must be non-null at this point.
        PeldavikAndroidUtil.runOnBackgroundThread(() ->
                PeldavikCore.getDataStore().updateLastReadComment(room.getId(), room.getLastComment().getId()));

        // Marks this room's chat screen as active in the cache, which onGotNewMessage later reads
        // to decide whether new comments are marked read.
        setLastChat(true);
        // Starts with one page of 50 comments.
        loadMessages(limit);

    }

    @Override
    public void loadMessages(int size) {
        // Merges the network refresh and the local read, so setRoomData is called once for each
        // non-null list, in whichever order they finish. A failed network fetch emits null through
        // getInitRoomData's onErrorReturn, which the check below skips, so the local list stays on
        // screen.
        subscriptionLoadMessage = Observable.merge(
                getInitRoomData(),
                getLocalMessages(size, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikComments -> {
                    if (peldavikComments != null) {
                        view.setRoomData(peldavikComments);
                    }
                }, Throwable::printStackTrace);
    }

    @Override
    public Observable<List<PeldavikComment>> getInitRoomData() {
        // Same request as callMessage, but it skips deleted comments when storing, marks unread
        // incoming comments as read, and turns any error into a single null emission so the merge
        // in loadMessages keeps going.
        return PeldavikApi.getInstance()
                .getChatRoomWithMessages(roomId)
                .doOnError(throwable -> {
                    throwable.printStackTrace();
                    // handleError touches the view, so it is posted to the UI thread from this io
                    // callback.
                    PeldavikAndroidUtil.runOnUIThread(() -> {
                        handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
                    });
                })
                .doOnNext(pair -> {
                    room = pair.first;
                    Collections.sort(pair.second, (lhs, rhs) -> rhs.getTime().compareTo(lhs.getTime()));
                    PeldavikCore.getDataStore().addOrUpdate(pair.first);
                })
                .doOnNext(pair -> {
                    for (PeldavikComment peldavikComment : pair.second) {
                        // Deleted comments are kept out of the store update but stay in the
                        // emitted list, so the view still receives them.
                        if (!peldavikComment.isDeleted()) {
                            IgContentHandler.validateTypeContent(peldavikComment);
                            PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
                        }
                    }
                })
                .doOnNext(pair -> {
                    for (PeldavikComment peldavikComment : pair.second) {
                        // Each comment from someone else not yet in STATE_READ is marked read on
                        // the server and recorded as last read in the store, one pair of calls per
                        // comment in the list's newest-first order; unread ids 12, 11 and 10 are
                        // handled in that order.
                        if (!peldavikComment.isMyComment() && peldavikComment.getState() != PeldavikComment.STATE_READ) {
                            PeldavikPusherApi.getInstance().markAsRead(peldavikComment.getRoomId(), peldavikComment.getId());
                            PeldavikCore.getDataStore().updateLastReadComment(peldavikComment.getRoomId(), peldavikComment.getId());
                        }
                    }
                })
                .map(pair -> pair.second)
                .onErrorReturn(throwable -> null);
    }

    /**
     * Unauthorized errors are posted as an event carrying the tag instead of being shown; other
     * errors reach the view only when they carry a message.
     */
    private void handleError(Throwable throwable, String tag) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, tag);
        } else {
            if (throwable.getMessage() != null) {
                view.errorMessage(throwable.getMessage());
            }
        }
    }

    @Override
    public Observable<List<PeldavikComment>> getLocalMessages(int count, boolean loadMore) {
        // Reads up to twice the requested count from the store, sorts newest first and trims to
        // count. With count 50 it reads up to 100 comments and keeps the newest 50; a room with 30
        // stored comments returns all 30.
        return PeldavikCore.getDataStore()
                .getObservableComments(roomId, count * 2)
                .flatMap(Observable::from)
                .toSortedList(commentComparator)
                .map(comments -> {
                    if (comments.size() > count)
                        return comments.subList(0, count);
                    return comments;
                });
    }

    @Override
    public void loadOlderRoomMessages(PeldavikComment firstComment) {
        PeldavikCore.getDataStore()
                .getObservableOlderCommentsThan(firstComment, roomId, 40)
                .flatMap(Observable::from)
                .filter(commentDB -> firstComment.getId() == -1 || commentDB.getId() < firstComment.getId())
                .toSortedList(commentComparator)
                .map(comments -> {
                    // Keeps the 20 newest of up to 40 candidates, which are the ones nearest
                    // firstComment; 35 older cached comments become 20.
                    if (comments.size() >= 20) {
                        return comments.subList(0, 20);
                    }
                    return comments;
                })
                .flatMap(cachedComments -> {
                    // A cached page that links to firstComment is used as is; otherwise the
                    // previous page of up to 50 comes from getMessagesFromNetwork.
                    if (isValidOlderMessages(cachedComments, firstComment)) {
                        return Observable.from(cachedComments)
                                .toSortedList(commentComparator);
                    } else {
                        return getMessagesFromNetwork(firstComment.getId())
                                .map(comments -> {
                                    // Cached comments whose state is at or below STATE_SENDING are
                                    // appended to the network page, after its sorted comments, so
                                    // they stay visible alongside it.
                                    for (PeldavikComment peldavikComment : cachedComments) {
                                        if (peldavikComment.getState() <= PeldavikComment.STATE_SENDING) {
                                            comments.add(peldavikComment);
                                        }
                                    }
                                    return comments;
                                });
                    }
                }).doOnNext(peldavikComments -> {
                    // Whichever source was used, every comment is validated and written back to
                    // the store.
                    for (PeldavikComment peldavikComment : peldavikComments) {
                        IgContentHandler.validateTypeContent(peldavikComment);
                        PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
                    }
                }).delay(800, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this.view::setOlderComment, Throwable::printStackTrace);
    }

    /**
     * Ignores events for other rooms and event types other than DELIVERED and READ. It runs on a
     * background thread (see onReceiveRoomEvent), so the store is written here and only the view
     * calls are posted to the UI thread.
     */
    private void handleEvent(PeldavikChatRoomEvent peldavikChatRoomEvent) {
        if (peldavikChatRoomEvent.getRoomId() == roomId) {
            switch (peldavikChatRoomEvent.getEvent()) {
                case DELIVERED:
                    long deliveredId = peldavikChatRoomEvent.getCommentId();
                    PeldavikCore.getDataStore().updateLastDeliveredComment(roomId, deliveredId);

                    PeldavikAndroidUtil.runOnUIThread(() -> view.updateLastDeliveredMessage(deliveredId));
                    break;
                case READ:
                    long readId = peldavikChatRoomEvent.getCommentId();
                    PeldavikCore.getDataStore().updateLastReadComment(roomId, readId);
                    PeldavikAndroidUtil.runOnUIThread(() -> view.updateLastReadComment(readId));
                    break;
            }
        }
    }

    @Override
    public Observable<List<PeldavikComment>> getMessagesFromNetwork(long messageId) {
        // Requests up to limit (50) comments before messageId; the API emits them one by one, each
        // is stamped with the current roomId, and toSortedList gathers them newest first into one
        // list.
        return PeldavikApi.getInstance().getPreviousMessagesById(roomId, limit, messageId)
                .doOnNext(peldavikComment -> peldavikComment.setRoomId(roomId))
                .toSortedList(commentComparator)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public List<PeldavikComment> cleanFailedMessages(List<PeldavikComment> comments) {
        List<PeldavikComment> cleanedComment = new ArrayList<>();
        for (PeldavikComment comment : comments) {
            if (comment.getId() != -1) {
                cleanedComment.add(comment);
            }
        }
        return cleanedComment;
    }

    @Override
    public boolean isValidOlderMessages(List<PeldavikComment> cachedComments, PeldavikComment firstComment) {
        if (cachedComments.isEmpty()) {
            return false;
        } else {
            // cached comments are usable only when they form an unbroken chain linked to firstComment
            cachedComments = cleanFailedMessages(cachedComments);
            // The anchor check is waived when cleaning left nothing or firstComment has id -1; in
            // the empty case the loop below does not run and the result is true.
            boolean hasInsertBeforeFirst = cachedComments.size() == 0 || firstComment.getId() == -1;
            int commentSize = cachedComments.size();
            if (commentSize == 1) {
                return cachedComments.get(0).getCommentBeforeId() == 0 && firstComment.getCommentBeforeId() == cachedComments.get(0).getId();
            } else {
                for (int i = 0; i < commentSize - 1; i++) {
                    if (!hasInsertBeforeFirst && cachedComments.get(i).getId() == firstComment.getCommentBeforeId()) {
                        hasInsertBeforeFirst = true;
                    }

                    // Any gap between neighbours rejects the whole cached page, which sends
                    // loadOlderRoomMessages to the network.
                    if (cachedComments.get(i).getCommentBeforeId() != cachedComments.get(i + 1).getId()) {
                        return false;
                    }
                }

                return hasInsertBeforeFirst;
            }
        }
    }

    @Override
    public void generateMessage(String message, String type) {
        PeldavikComment peldavikComment;

        int attachmentTagEndIndex = message.lastIndexOf("[/file]");
        if (attachmentTagEndIndex != -1) {
            int attachmentNameStartIndex = message.indexOf(']') + 1;

            String messageToSend = "[file] " + message.substring(attachmentNameStartIndex, attachmentTagEndIndex) + " [/file]";

            peldavikComment = PeldavikComment.generateMessage(roomId, messageToSend);
        } else {
            message = message.replaceAll("\\s+$", "");
            peldavikComment = PeldavikComment.generateMessage(roomId, message);
        }

        // The view shows the comment before the send starts, so it appears at once in its initial
        // state.
        view.sendingMessage(peldavikComment);
        sendMessage(peldavikComment);
    }

    @Override
    public void generateReplyMessage(PeldavikComment repliedComment, String messageReply) {
        // Same show-then-send order as generateMessage, but the reply text is not trimmed.
        PeldavikComment peldavikComment = PeldavikComment.generateReplyMessage(roomId, messageReply, repliedComment);
        view.sendingMessage(peldavikComment);
        sendMessage(peldavikComment);
    }

    @Override
    public void sendMessage(PeldavikComment peldavikComment) {
        // The store write sits in doOnSubscribe, upstream of subscribeOn, so it runs on the io
        // thread before the request. doOnNext and doOnError update the stored state on io; the
        // subscriber then touches the view on the main thread only for comments of the current
        // room. Both names get the same Subscription, so subscriptionPostMessage only holds the
        // latest send while pendingTask holds each one.
        Subscription subscription = subscriptionPostMessage = PeldavikApi.getInstance().sendMessage(peldavikComment)
                .doOnSubscribe(() -> PeldavikCore.getDataStore().addOrUpdate(peldavikComment))
                .doOnNext(this::messageSuccess)
                .doOnError(throwable -> this.commentFail(throwable, peldavikComment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(commentSend -> {
                    pendingTask.remove(peldavikComment);
                    if (commentSend.getRoomId() == roomId) {
                        // The comment passed to the view gets STATE_ON_PELDAVIK unless the store
                        // already holds a higher state, which is kept so it is never lowered.
                        commentSend.setState(PeldavikComment.STATE_ON_PELDAVIK);
                        PeldavikComment savedComment = PeldavikCore.getDataStore().getComment(commentSend.getUniqueId());
                        if (savedComment != null && savedComment.getState() > commentSend.getState()) {
                            commentSend.setState(savedComment.getState());
                        }
                        view.onMessageSuccess(commentSend);
                    }
                }, throwable -> {
                    pendingTask.remove(peldavikComment);
                    // A failure is shown only while the comment's room is still the current room.
                    if (peldavikComment.getRoomId() == roomId) {
                        view.onFailedSendMessage(throwable, peldavikComment);
                    }
                });

        // Recorded so deleteMessage can stop this send through cancelPendingMessage.
        pendingTask.put(peldavikComment, subscription);
    }

    /**
     * Runs on io inside doOnError. It returns early when the store no longer contains the comment,
     * picks STATE_FAILED or STATE_PENDING through mustFailed, and leaves a stored state above
     * STATE_SENDING untouched.
     */
    private void commentFail(Throwable throwable, PeldavikComment peldavikComment) {
        pendingTask.remove(peldavikComment);
        if (!PeldavikCore.getDataStore().isContains(peldavikComment)) {
            return;
        }
        int state;
        if (mustFailed(throwable, peldavikComment)) {
            peldavikComment.setDownloading(false);
            state = PeldavikComment.STATE_FAILED;
        } else {
            state = PeldavikComment.STATE_PENDING;
        }

        PeldavikComment savedQiscuscomment = PeldavikCore.getDataStore().getComment(peldavikComment.getUniqueId());
        if (savedQiscuscomment != null && savedQiscuscomment.getState() > PeldavikComment.STATE_SENDING) {
            return;
        }

        peldavikComment.setState(state);
        PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
    }

    @Override
    public void resendFile(PeldavikComment peldavikComment) {
        // Removes the old comment from the store and sends a new attachment comment built from the
        // same local path and caption, so the retry is a new comment rather than the old one.
        PeldavikCore.getDataStore().delete(peldavikComment);
        File file = new File(peldavikComment.getAttachmentUri().toString());
        generateFileAttachment(file, peldavikComment.getCaption());
    }

    @Override
    public void uploadFile(File file, String caption) {
        // Sends the file as it is; uploadImage compresses it first.
        generateFileAttachment(file, caption);
    }

    @Override
    public void uploadImage(File fileToUpload, String caption) {
        // PeldavikImageUtil compresses the image and hands the compressed file to the same path
        // uploadFile uses.
        subcritionCompreedImage = PeldavikImageUtil.compressImage(fileToUpload, file -> generateFileAttachment(file, caption));
    }

    /**
     * Creates the attachment comment in STATE_SENDING with the file's path and name, shows it,
     * then starts the upload.
     */
    private void generateFileAttachment(File file, String caption) {
        PeldavikComment peldavikComment = PeldavikComment.generateFileAttachmentMessage(roomId, file.getPath(), caption, file.getName());
        peldavikComment.setState(PeldavikComment.STATE_SENDING);
        view.sendingMessage(peldavikComment);
        uploadFile(file, peldavikComment);
    }

    /**
     * Uploads the file, writes the returned URL into the comment's extra payload under "url", then
     * sends the comment; each progress callback stores the percentage on the comment as an int.
     */
    private void uploadFile(final File file, final PeldavikComment peldavikComment) {
        final PeldavikApi peldavikApi = PeldavikApi.getInstance();
        final ChatMultichannel chatMultichannel = ChatMultichannel.getInstance();

        chatMultichannel.getConnectivity().isUploadedFast();

        Subscription subscription = subscriptionUploadFile = peldavikApi.upload(file, percentage -> peldavikComment.setProgress((int) percentage))
                .flatMap(uri -> {
            // If the payload cannot be parsed or updated, the exception is only printed and the
            // comment is sent without the url.
            try {
                JSONObject payload = new JSONObject(peldavikComment.getExtraPayload());
                payload.put("url", uri);
                peldavikComment.setExtraPayload(payload.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return peldavikApi.sendMessage(peldavikComment);
        }).doOnNext(commentSend -> {
            // This file handling runs on io after the send and before the main-thread subscriber.
            commentSend.setState(PeldavikComment.STATE_ON_PELDAVIK);

            // On API 29 and above, audio, video and file attachments are saved through the view's
            // saveMediaFile and the returned uri becomes the stored local path; the source file is
            // deleted only for audio and only when a uri came back.
            if (Build.VERSION.SDK_INT >= 29 && (peldavikComment.getType() == PeldavikComment.Type.AUDIO || peldavikComment.getType() == PeldavikComment.Type.VIDEO || peldavikComment.getType() == PeldavikComment.Type.FILE)) {
                String uri = view.saveMediaFile(peldavikComment.getType(), file);

                if (uri != null) {
                    PeldavikCore.getDataStore().addOrUpdateLocalPath(commentSend.getRoomId(), commentSend.getId(), uri);
                }

                if (uri != null) {
                    if (peldavikComment.getType() == PeldavikComment.Type.AUDIO) {
                        file.delete();
                    }

                }
            } else {
                // Images on any API level, and every type below API 29, take this branch: a
                // generated path is stored as the local path, and saveFile is called for each
                // non-image file.
                String newFilePath = PeldavikFileUtil.generateFilePath(file.getName());
                // isAudio is set for any non-image file, while the delete below still also
                // requires the comment type to be AUDIO.
                boolean isAudio = false;
                if (!PeldavikFileUtil.isImage(file.getName())) {
                    PeldavikFileUtil.saveFile(file);
                    isAudio = true;
                }

                PeldavikCore.getDataStore().addOrUpdateLocalPath(commentSend.getRoomId(), commentSend.getId(), newFilePath);

                if (isAudio) {
                    if (peldavikComment.getType() == PeldavikComment.Type.AUDIO) {
                        file.delete();
                    }
                }
            }
        }).doOnError(throwable -> this.messageFail(throwable, peldavikComment)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(commentSend -> {
                    commentSend.setState(PeldavikComment.STATE_ON_PELDAVIK);
                    view.onMessageSuccess(commentSend);
                }, throwable -> {
                    pendingTask.remove(peldavikComment);
                    if (room != null) {
                        if (peldavikComment.getRoomId() == room.getId()) {
                            view.onFailedSendMessage(throwable, peldavikComment);
                        }
                    }
                });

        pendingTask.put(peldavikComment, subscription);
    }

    /**
     * Same steps as commentFail without the store-membership check, so the new state is saved even
     * if the comment was never stored.
     */
    private void messageFail(Throwable throwable, PeldavikComment peldavikComment) {
        pendingTask.remove(peldavikComment);
        int state;
        if (mustFailed(throwable, peldavikComment)) {
            peldavikComment.setDownloading(false);
            state = PeldavikComment.STATE_FAILED;
        } else {
            state = PeldavikComment.STATE_PENDING;
        }

        PeldavikComment savedQiscuscomment = PeldavikCore.getDataStore().getComment(peldavikComment.getUniqueId());
        if (savedQiscuscomment != null && savedQiscuscomment.getState() > PeldavikComment.STATE_SENDING)
            return;

        peldavikComment.setState(state);
        PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
    }

    /**
     * True for an HTTP 400, a JSONException or any attachment comment; every other error leaves a
     * text comment pending, while a failed attachment always becomes STATE_FAILED.
     */
    private boolean mustFailed(Throwable throwable, PeldavikComment peldavikComment) {
        return HttpErrorUtils.validateError(throwable, 400) || throwable instanceof JSONException
                || peldavikComment.isAttachment();
    }

    @Override
    public void notifyLastRead(PeldavikComment peldavikComment) {
        // Ignores null; only the server is told, the store is not updated.
        if (peldavikComment != null) {
            PeldavikPusherApi.getInstance().markAsRead(peldavikComment.getRoomId(), peldavikComment.getId());
        }
    }

    @Override
    public void setLastChat(boolean isChatActivity) {
        // Acts only once roomId is positive; the cache stores the flag together with the room id.
        if (roomId > 0) {
            PeldavikCacheManager.getInstance().setLastChatActivity(isChatActivity, roomId);
        }
    }

    @Override
    public void onReceiveRoomEvent(PeldavikChatRoomEvent event) {
        // Moves handling off the calling thread because handleEvent writes to the store.
        PeldavikAndroidUtil.runOnBackgroundThread(() -> this.handleEvent(event));
    }

    @Override
    public void onMqttEvent(PeldavikMqttStatusEvent event) {
        // Only CONNECTED counts as online; any other status reports false.
        view.onRealtimeStatusChanged(event == PeldavikMqttStatusEvent.CONNECTED);
    }

    @Override
    public void handleRetryMessageEvent(PeldavikCommentResendEvent retryEvent) {
        // Needs room to be set; the view null check runs on the UI thread when the refresh
        // actually happens.
        if (retryEvent.getPeldavikComment().getRoomId() == room.getId()) {
            PeldavikAndroidUtil.runOnUIThread(() -> {
                if (view != null) {
                    view.refreshComment(retryEvent.getPeldavikComment());
                }
            });

        }
    }

    @Override
    public void handleDeleteMessageEvent(PeldavikCommentDeletedEvent deletedCommentEvent) {
        // A hard delete is remembered in deleteMessage, saved with the deleted flag and removed
        // from the view; any other delete only refreshes the comment in the view.
        if (deletedCommentEvent.getPeldavikComment().getRoomId() == room.getId()) {
            PeldavikAndroidUtil.runOnUIThread(() -> {
                if (view != null) {
                    if (deletedCommentEvent.isHardDelete()) {
                        deleteMessage.add(deletedCommentEvent.getPeldavikComment());
                        PeldavikComment comment = deletedCommentEvent.getPeldavikComment();
                        comment.setDeleted(true);
                        PeldavikCore.getDataStore().addOrUpdate(comment);
                        view.onCommentDeleted(deletedCommentEvent.getPeldavikComment());
                    } else {
                        view.refreshComment(deletedCommentEvent.getPeldavikComment());
                    }
                }
            });

        }
    }

    @Override
    public void handleMessageReceivedEvent(PeldavikCommentReceivedEvent receivedCommentEvent) {
        // When deleted comments exist, an arriving comment equal to one of them is saved with the
        // deleted flag and not shown. In every other case a comment of this room that is not
        // flagged deleted goes to onGotNewMessage.
        if (receivedCommentEvent.getPeldavikComment().getRoomId() == roomId && deleteMessage.size() > 0) {
            boolean isBreaking = false;
            for (PeldavikComment peldavikComment : deleteMessage) {
                if (receivedCommentEvent.getPeldavikComment().equals(peldavikComment)) {
                    //must update local comment
                    PeldavikComment comment = receivedCommentEvent.getPeldavikComment();
                    comment.setDeleted(true);
                    PeldavikCore.getDataStore().addOrUpdate(comment);
                    isBreaking = true;
                }
            }
            if (!isBreaking) {
                if (!receivedCommentEvent.getPeldavikComment().isDeleted()) {
                    onGotNewMessage(receivedCommentEvent.getPeldavikComment());
                }

            }
        } else if (receivedCommentEvent.getPeldavikComment().getRoomId() == roomId) {
            if (!receivedCommentEvent.getPeldavikComment().isDeleted()) {
                onGotNewMessage(receivedCommentEvent.getPeldavikComment());
            }
        }
    }

    @Override
    public void getWaCredits(int channelId, JsonObject jsonObject, WaRequestOpen.TypeSession typeSession) {
        // With selfTopupStatus 1 the credits are looked up and the view gets the result with the
        // original request data, or null credits on error; any other status sends the template at
        // once through generateTemplateByResult.
        if (selfTopupStatus == 1) {
            subscriptionWaCredits = multichannelRepository.getWaCredits(channelId,
                    data -> {
                        view.onWaCredits(data, jsonObject, typeSession);
                    },
                    throwable -> {
                        view.onWaCredits(null, jsonObject, typeSession);
                    });
        } else {
            generateTemplateByResult(jsonObject);
        }
    }


    /**
     * Reads the last-chat flag from the cache on a background thread; only when the flag is true
     * is the comment marked read on the server and handed to the view on the UI thread.
     */
    private void onGotNewMessage(PeldavikComment peldavikComment) {
        if (peldavikComment.getRoomId() == roomId) {
            PeldavikAndroidUtil.runOnBackgroundThread(() -> {
                Pair<Boolean, Long> lastChatActivity = PeldavikCacheManager.getInstance().getLastChatActivity();
                if (lastChatActivity.first) {
                    PeldavikPusherApi.getInstance().markAsRead(roomId, peldavikComment.getId());
                    PeldavikAndroidUtil.runOnUIThread(() -> view.onNewComment(peldavikComment));
                }
            });
        }
    }

    /**
     * Runs on io in doOnNext: it drops the pendingTask entry, sets STATE_ON_PELDAVIK unless the
     * store holds a higher state, and saves the comment.
     */
    private void messageSuccess(PeldavikComment peldavikComment) {
        pendingTask.remove(peldavikComment);
        peldavikComment.setState(PeldavikComment.STATE_ON_PELDAVIK);

        PeldavikComment savedQiscuscomment = PeldavikCore.getDataStore().getComment(peldavikComment.getUniqueId());
        if (savedQiscuscomment != null && savedQiscuscomment.getState() > peldavikComment.getState()) {
            peldavikComment.setState(savedQiscuscomment.getState());
        }
        PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
    }

    /**
     * Resets the unread count, clears the last comment and saves the room; does nothing when room
     * is null.
     */
    private void clearUnreadCount() {
        if (room != null) {
            room.setUnreadCount(0);
            room.setLastComment(null);
            PeldavikCore.getDataStore().addOrUpdate(room);
        }
    }

    @Override
    public void detachView() {
        // clearUnreadCount and the unsubscribe both read room, so it is set to null last.
        // Subscriptions are left to onDetach.
        clearUnreadCount();
        PeldavikPusherApi.getInstance().unsubsribeChatRoom(room);
        room = null;
    }

    @Override
    public void loadMessagesAfter(String s, PeldavikComment peldavikComment) {
        // Fetches up to 50 comments after the given one, stamps each with the room id, sorts
        // newest first and then reverses, so the view receives them oldest first: ids arriving as
        // 31, 33, 32 reach onLoadMore as [31, 32, 33]. room must be set.
        subscriptionGetMessageAfter = PeldavikApi.getInstance().getNextMessagesById(room.getId(), limit, peldavikComment.getId())
                .doOnNext(peldavikComment1 -> peldavikComment1.setRoomId(room.getId()))
                .toSortedList(commentComparator)
                .doOnNext(Collections::reverse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikComments -> {
                    if (view != null) {
                        view.onLoadMore(peldavikComments);
                    }
                }, Throwable::printStackTrace);
    }

    @Override
    public void setUserRead(PeldavikComment peldavikComment) {
        // Marks the comment read on the server only when roomId is positive.
        if (roomId > 0 && roomId != 0) {
            PeldavikPusherApi.getInstance().markAsRead(roomId, peldavikComment.getId());
        }
    }

    @Override
    public void deleteMessage(PeldavikComment peldavikComment) {
        cancelPendingMessage(peldavikComment);
        PeldavikResendCommentHelper.cancelPendingComment(peldavikComment);
        PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            peldavikComment.setDeleted(true);
            PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
        });
        if (view != null) {
            deleteMessage.add(peldavikComment);
            view.dismissLoading();
            view.onCommentDeleted(peldavikComment);

        }
        // The single comment is wrapped in an array so it can go through the list-based
        // deleteMessages call.
        subscriptionDeleteMessage = Observable.from(new PeldavikComment[]{peldavikComment})
                .map(PeldavikComment::getUniqueId)
                .toList()
                .flatMap(uniqueIds -> PeldavikApi.getInstance().deleteMessages(uniqueIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deletedComments -> {
                    if (view != null) {
                        deleteMessage.add(peldavikComment);
                        view.dismissLoading();
                        view.onCommentDeleted(peldavikComment);
                    }
                }, throwable -> {
                    if (view != null) {
                        view.dismissLoading();
                        view.showError(PeldavikTextUtil.getString(R.string.peldavik_failed_to_delete_messages));
                    }
                });
    }

    @Override
    public void deleteMessage(List<PeldavikComment> comments) {

        // Each comment gets its send cancelled and is removed from the view; every background task
        // scheduled here flags and saves the whole list.
        for (PeldavikComment peldavikComment : comments) {
            cancelPendingMessage(peldavikComment);
            PeldavikResendCommentHelper.cancelPendingComment(peldavikComment);
            PeldavikAndroidUtil.runOnBackgroundThread(() -> {
                for (PeldavikComment comment : comments) {
                    comment.setDeleted(true);
                    PeldavikCore.getDataStore().addOrUpdate(comment);
                }

            });
            if (view != null) {
                deleteMessage.add(peldavikComment);
                view.dismissLoading();
                view.onCommentDeleted(peldavikComment);

            }
        }
        // All unique ids go to the server in one request; the comments it returns as deleted are
        // added to deleteMessage.
        subscriptionDeleteMessages = Observable.from(comments)
                .map(PeldavikComment::getUniqueId) //get all unique ids
                .toList()
                .flatMap(uniqueIds -> PeldavikApi.getInstance().deleteMessages(uniqueIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deletedComments -> {
                    deleteMessage.addAll(deletedComments);
                }, throwable -> {
                    if (view != null) {
                        view.dismissLoading();
                        view.showError(PeldavikTextUtil.getString(R.string.peldavik_failed_to_delete_messages));
                    }
                });

    }

    @Override
    public void loadUntilMessage(PeldavikComment peldavikComment) {
        // Reads stored comments after the target; if the target is not among them the list is
        // emptied, which makes the view show the too-far error. A list that chains correctly is
        // sorted newest first, any other list goes on in its stored order.
        PeldavikCore.getDataStore().getObservableCommentsAfter(peldavikComment, room.getId())
                .map(peldavikComments -> !peldavikComments.contains(peldavikComment) ? new ArrayList<PeldavikComment>() : peldavikComments)
                .flatMap(cachedComments -> {
                    if (isValidChainingMessages(cachedComments)) {
                        return Observable.from(cachedComments)
                                .toSortedList(commentComparator);
                    } else {
                        return Observable.just(cachedComments);
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikComments -> {
                    if (view != null && !peldavikComments.isEmpty()) {
                        view.showCommentsAndScrollToLast(peldavikComments);
                    } else {
                        if (view != null) {
                            view.showError(PeldavikTextUtil.getString(R.string.peldavik_message_too_far));
                        }
                    }
                }, Throwable::printStackTrace);
    }

    private void cancelPendingMessage(PeldavikComment peldavikComment) {
        // Unsubscribes the comment's send if it is still running and drops the entry; comments not
        // in pendingTask are ignored.
        if (pendingTask.containsKey(peldavikComment)) {
            Subscription subscription = pendingTask.get(peldavikComment);
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            pendingTask.remove(peldavikComment);

        }
    }

    @Override
    public PeldavikChatRoom getRoomData() {
        // In-memory current room, null before loading and after detachView.
        return room;
    }

    @Override
    public PeldavikChatRoom getRoomData(long roomId) {
        // Reads straight from the store and does not change the current room.
        return PeldavikCore.getDataStore().getChatRoom(roomId);
    }

    @Override
    public void generateButtonMessage(String payload, String label, String type) {
        // Sends a postback comment built from label and payload; unlike generateMessage, the view
        // is not shown the comment before sending.
        PeldavikComment peldavikComment = PeldavikComment.generatePostBackMessage(roomId, label, payload);
        sendMessage(peldavikComment);
    }

    /**
     * Same link rule as isValidOlderMessages without the anchor check: after dropping id -1
     * comments, each commentBeforeId must equal the next comment's id, and empty or single-comment
     * lists pass. Ids 9, 8, 7 pointing to 8, 7, 6 pass; 9 and 7 fail.
     */
    private boolean isValidChainingMessages(List<PeldavikComment> comments) {
        comments = cleanFailedMessages(comments);
        int commentSize = comments.size();
        for (int i = 0; i < commentSize - 1; i++) {
            if (comments.get(i).getCommentBeforeId() != comments.get(i + 1).getId()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void getTemplate(String query, int limit, Action<Template> onSuccessGetTemplate, Action<Throwable> onErrorGetTemplate) {
        chatRoomRepository.getTemplate(query, limit, onSuccessGetTemplate, onErrorGetTemplate);
    }

    @Override
    public void getUserInfo(long roomId) {
        // Failures go through handleError, so unauthorized errors post an event.
        userRepository.getUserInfo(roomId, userData -> {
            view.onUserRoomInfo(userData);
        }, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
        });
    }

    @Override
    public void sendWaMessageTemplate24(int roomId, int templateId) {
        // Success is judged only by the exact status text "Success sending message"; any other
        // text shows a generic failure.
        multichannelRepository.sendWaMessageTemplate24(roomId, templateId, it -> {
            JsonObject jsonObject = it.getAsJsonObject();

            if (jsonObject.get("status").getAsString().equals("Success sending message"))
                view.onMessageTemplateSend(OpenSessionChatPresenterImpl.Type.WA_HSM_24);
            else
                view.showError("Failed to send Message Template");
        }, throwable -> {
            handleSendWaServerError(throwable);
        });
    }


    /**
     * showFailedNumberWaDialog shows its dialog for HTTP 500 and returns true, and then
     * handleError runs as well; every other error goes to printRealErrorMessage to show the
     * server's own message.
     */
    private void handleSendWaServerError(Throwable throwable) {
        if (!showFailedNumberWaDialog(throwable)) {
            printRealErrorMessage(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
        } else {
            handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
        }

    }

    @Override
    public void getPredefinedIndex() {
        // A failure whose message contains 401 goes through handleError; any other failure gives
        // the view null predefined messages.
        chatRoomRepository.getPredefinedIndex(predefinedMessage -> {
            view.onGetPredefined(predefinedMessage);
        }, throwable -> {
            if (throwable.getMessage().contains("HTTP 401") || throwable.getMessage().contains("401")) {
                handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
            } else {
                view.onGetPredefined(null);
            }
        });
    }

    @Override
    public void getChannelWaSessionChat(String waUserId, int channelId) {


        // Loads features first to set selfTopupStatus, then checks the session; if features fail,
        // only the stack trace is printed and the session check does not run.
        getFeatures(features -> {
            List<FeaturesItem> data = features.getData().getFeatures();

            // Sections are scanned in order: a top-level SELF_TOP_UP_CREDIT section sets the
            // status and ends the scan, while a SELF_TOP_UP_CREDIT item inside an OUTBOUND section
            // sets it and the scan goes on, so a later match overwrites an earlier one.
            for (FeaturesItem section : data) {
                if (section.getSection().equals("SELF_TOP_UP_CREDIT")) {
                    selfTopupStatus = section.getStatus();
                    break;
                } else if (section.getSection().equals("OUTBOUND")) {
                    for (FeaturesItem data1 : section.getFeatures()) {
                        if (data1.getName().equals("SELF_TOP_UP_CREDIT")) {
                            selfTopupStatus = data1.getStatus();
                        }
                    }
                }
            }

            onChannelCredits(waUserId, channelId);
        }, throwable -> {
            throwable.printStackTrace();
        });


    }


    @Override
    public void getFeaturesShowTextFiledArea() {
        // Shows the text field only when the INBOX section holds a TEXT_FIELD_AREA item with
        // status 1; a missing item gives false, and a failed request shows the field.
        getFeatures(features -> {
            boolean show = false;
            for (FeaturesItem featuresItem : features.getData().getFeatures()) {
                if (featuresItem.getSection().equals("INBOX")) {
                    for (FeaturesItem item : featuresItem.getFeatures()) {
                        if (item.getName().equals("TEXT_FIELD_AREA")) {
                            show = item.getStatus() == 1;
                        }
                    }

                }
            }
            view.showTextFieldAreaWithRecorder(show);
        }, throwable -> {
            throwable.printStackTrace();
            view.showTextFieldAreaWithRecorder(true);
        });
    }

    /**
     * Protected; both feature-based methods go through it, passing false as the repository's first
     * argument.
     */
    protected void getFeatures(Action<Feature> onSuccessFeature, Action<Throwable> onError) {
        multichannelRepository.getFeatures(false, onSuccessFeature, onError);
    }

    /**
     * Reads the session state for the Wa user and channel. An inactive session disables the
     * channel in the view. For an active one it finds the first entry not flagged expired, parses
     * its expiry time and rechecks it with waIsExpired; with no such entry, expire keeps the last
     * entry's flag (true for an empty list) and expiryTime stays null.
     */
    private void onChannelCredits(String waUserId, int channelId) {
        subcritionWaSessionChat = multichannelRepository.getWaSessionChat(waUserId,
                channelId,
                sessions -> {
                    if (sessions.isActive()) {
                        List<Data> data = sessions.getData();
                        boolean expire = true;
                        Date expiryTime = null;
                        for (int i = 0; i < data.size(); i++) {
                            Data dataExpire = data.get(i);
                            expire = dataExpire.isIsExpired();
                            if (!expire) {
                                expiryTime = MulticahnnelDateUtils.getDateTimeMultichannel(dataExpire.getExpiredAt());
                                expire = MulticahnnelDateUtils.waIsExpired(expiryTime.getTime());
                                break;
                            }
                        }
                        getConfigsWaEstimationBanner(expire, expiryTime);
                    } else {
                        view.onWaChannelEnable(false);
                    }

                },
                throwable -> {
                    // A failed lookup is treated as expired with no expiry time.
                    throwable.printStackTrace();
                    getConfigsWaEstimationBanner(true, null);
                });
    }

    @Override
    public void setShowFieldWaSessionChat(boolean expire, boolean hideDialog, Date expiryTime) {
        // selfTopupStatus equal to 1 becomes the first flag of onWaSessionChatShow.
        view.onWaSessionChatShow(selfTopupStatus == 1, expire, hideDialog, expiryTime);
    }

    @Override
    public void getWaMessageTemplate(int channelId, String category, boolean hsm24Enabled) {
        // If the template request fails, the quota is fetched by category instead; if that fails
        // too, the view gets null.
        multichannelRepository.getWaMessageTemplate(channelId, template -> {
            view.onAvailableMessageTemplate(template.getData().getMessageTemplateQuota(), hsm24Enabled);
        }, throwable -> {
            getWaHsmQuota(channelId, category, hsm24Enabled);
        });
    }

    private void getWaHsmQuota(int channelId, String category, boolean hsm24Enabled) {
        subscriptionWaHsmQuota = multichannelRepository.getWaHsmQuota(channelId,
                category,
                totalAvailable -> {
                    view.onAvailableMessageTemplate(totalAvailable, hsm24Enabled);
                },
                throwable -> view.onAvailableMessageTemplate(null, hsm24Enabled));
    }

    private void getConfigsWaEstimationBanner(boolean expire, Date expiryTime) {
        // Broadcasting is allowed only when agent_send_outbound_message_inbox is present and true;
        // a failed config request reports nothing about broadcasting and does not hide the popup.
        subscriptionGetConfigs = multichannelRepository.getConfig(false, jsonObject -> {

            boolean sendOutbound = !jsonObject.isJsonNull() && jsonObject.has("agent_send_outbound_message_inbox") && jsonObject.get("agent_send_outbound_message_inbox").getAsBoolean();
            view.onAgentCanSendBroadcast(sendOutbound);
            setShowFieldWaSessionChat(expire, isHidePopUpEstimation(jsonObject), expiryTime);

        }, throwable -> {
            setShowFieldWaSessionChat(expire, false, expiryTime);
            throwable.printStackTrace();
        });
    }

    /**
     * A null config or a missing key yields false, so the popup is not hidden.
     */
    private boolean isHidePopUpEstimation(JsonObject jsonObject) {
        if (!jsonObject.isJsonNull() && jsonObject.has("user_hide_popup_estimation_inbox")) {
            return jsonObject.get("user_hide_popup_estimation_inbox").getAsBoolean();
        }
        return false;
    }

    @Override
    public void getEstimationCharge(boolean isBroadcast, WaRequestOpen.TypeSession typeSession) {
        // roomId is cast to int for the repository call; errors go through handleError.
        subscriptionEstimationCharge = multichannelRepository.getEstimationCharge((int) roomId, null,
                jsonObject -> view.onWaEstimationCharge(jsonObject, isBroadcast, typeSession),
                throwable -> {
                    handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
                });
    }


    @Override
    public void validateChatRoom(PeldavikChatRoom chatRoom, Action<PeldavikChatRoom> onValidateRoom) {
        // Asks the repository for the customer room. If the chat room has no options, room info is
        // fetched again from the API before validateWaChannel runs and onValidateRoom gets the
        // result; otherwise this happens at once.
        chatRoomRepository.validateChatRoom(chatRoom.getId(),
                roomData -> {
                    CustomerRoom customerRoom = roomData.getData().getCustomerRoom();
                    if (chatRoom.getOptions() == null) {
                        PeldavikApi.getInstance()
                                .getChatRoomInfo(chatRoom.getId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(peldavikChatRoom -> {
                                    peldavikChatRoom = validateWaChannel(customerRoom, peldavikChatRoom);
                                    onValidateRoom.call(peldavikChatRoom);
                                }, throwable -> {
                                    handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
                                });
                    } else {
                        PeldavikChatRoom peldavikChatRoom = validateWaChannel(customerRoom, chatRoom);
                        onValidateRoom.call(peldavikChatRoom);
                    }
                    // roomId and the last-chat flag are set right after the branch is started, so
                    // they can be updated before a refetched room reaches onValidateRoom; roomId
                    // must be positive for setLastChat to act.
                    roomId = chatRoom.getId();
                    setLastChat(true);

                    view.onValidateChatRoom(customerRoom);
                },
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class)));

    }

    /**
     * Only the sources "wa" and "wabox" get customer data injected and time data set. The room is
     * replaced only when both calls succeed; on a JSONException the room passed in is returned.
     */
    private PeldavikChatRoom validateWaChannel(CustomerRoom customerRoom, PeldavikChatRoom peldavikChatRoom) {
        String channelName = customerRoom.getSource();
        if (channelName.equals("wa") || channelName.equals("wabox")) {
            try {
                PeldavikChatRoom injectedRoom = chatRoomRepository.injectDataCustomer(customerRoom, peldavikChatRoom);
                peldavikChatRoom = chatRoomRepository.setMultichannelDataTime(injectedRoom);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

        }
        return peldavikChatRoom;
    }


    @Override
    public void setParticipants(int roomId) {
        // Builds a comma-separated list of agent names and removes the last comma: names X and Y
        // give "X, Y, " and then "X, Y " with its trailing space. An empty agent list gives an
        // empty string, and an error fetching the current user is dropped.
        multichannelRepository.getAllAgent(roomId, agentsItems -> {
            userRepository.getCurrentUser(currentUser -> {
                StringBuilder agentDetail = new StringBuilder();
                for (AgentsItem agentItems : agentsItems) {

                    agentDetail.append(agentItems.getName());
                    agentDetail.append(", ");
                }
                int lastSeparatorIndex = agentDetail.toString().lastIndexOf(",");
                if (lastSeparatorIndex >= 0) {
                    agentDetail.deleteCharAt(lastSeparatorIndex);
                }
                view.setDetailParticipant(agentDetail.toString());
            }, throwable -> {

            });

        }, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
        });
    }

    /**
     * template_type must name a Type constant, or valueOf throws IllegalArgumentException. For
     * WA_HSM_24, template_data must parse as an int message template id. Any other type sends template_data
     * as a broadcast.
     */
    @Override
    public void generateTemplateByResult(JsonObject jsonObject) {
        String type = jsonObject.get("template_type").getAsString();
        String content = jsonObject.get("template_data").getAsString();
        if (OpenSessionChatPresenterImpl.Type.valueOf(type) == OpenSessionChatPresenterImpl.Type.WA_HSM_24) {
            onItemLanguageSelect(Integer.parseInt(content));
        } else {
            sendWaBroadcast(RequestBroadcast.create(content));
        }
    }


    private void onItemLanguageSelect(int messageTemplateId) {
        // Zero means no room is selected, so nothing is sent and the view gets an error.
        if (roomId != 0) {
            // The room id goes in as the first argument of sendWaMessageTemplate24 and the message
            // template id as the second.
            sendWaMessageTemplate24((int) roomId, messageTemplateId);
        } else {
            view.errorMessage("Room Id is 0");
        }
    }


    private void sendWaBroadcast(RequestBroadcast requestBroadcast) {
        // A response whose first broadcast log says failed shows that log's notes and skips the
        // success callback; errors follow the same 500-dialog or server-message split as
        // handleSendWaServerError.
        subscriptionSendWaBroadcast = multichannelRepository.sendWaBroadcast(requestBroadcast,
                broadcastResponse -> {
                    if (!isFailedSendBroadcast(broadcastResponse)) {
                        view.onMessageTemplateSend(OpenSessionChatPresenterImpl.Type.BROADCAST);
                    }
                }, throwable -> {
                    if (!showFailedNumberWaDialog(throwable)) {
                        printRealErrorMessage(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
                    } else {
                        handleError(throwable, ChatMultichannel.getLineCode(ChatMessagePresenterImp.class));
                    }
                });
    }

    /**
     * Only the first entry of data.broadcast_logs is checked:
     * {"data":{"broadcast_logs":[{"status":"failed","notes":"n"}]}} shows "n" and returns true,
     * while an empty log array or a JSON null data returns false.
     */
    private boolean isFailedSendBroadcast(JsonElement broadcastResponse) {
        JsonObject jsonObject = broadcastResponse.getAsJsonObject();
        if (!jsonObject.isJsonNull() && !jsonObject.get("data").isJsonNull()) {
            JsonObject jsonObjectData = jsonObject.get("data").getAsJsonObject();
            JsonArray broadcastLogs = jsonObjectData.get("broadcast_logs").getAsJsonArray();
            if (!broadcastLogs.isJsonNull() && broadcastLogs.size() > 0) {
                JsonObject jsonObjectLog = broadcastLogs.get(0).getAsJsonObject();
                String status = jsonObjectLog.get("status").getAsString();
                if (status.equals("failed")) {
                    String notes = jsonObjectLog.get("notes").getAsString();
                    view.showFailedDialog(notes);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats any HTTP 500 as an invalid number, shows that dialog, and returns whether it did.
     */
    private boolean showFailedNumberWaDialog(Throwable throwable) {
        boolean isError500 = HttpErrorUtils.validateError(throwable, 500);
        if (isError500) {
            view.showFailedDialog("phone number is invalid or don't have WA account");
        }
        return isError500;
    }

    /**
     * For a Retrofit HttpException it parses the error body and shows errors.message, so a body of
     * {"errors":{"message":"quota exceeded"}} shows "quota exceeded". A missing, unreadable or
     * differently shaped body shows the caught exception's message instead.
     */
    private void printRealErrorMessage(Throwable throwable, String tag) {
        if (throwable instanceof retrofit2.HttpException) {
            retrofit2.HttpException exception = (retrofit2.HttpException) throwable;
            ResponseBody body = exception.response().errorBody();

            try {
                JSONObject jObjError = new JSONObject(body.string());
                view.showFailedDialog(jObjError.getJSONObject("errors").getString("message"));
            } catch (IOException | NullPointerException | JSONException e) {
                view.errorMessage(e.getMessage());
            }
        } else {
            if (throwable.getMessage() != null) {
                view.errorMessage(throwable.getMessage());
            }
        }
    }

    @Override
    public void onDetach() {
        // Unsubscribes each stored subscription that is set, empties pendingTask and detaches all
        // three repositories.
        if (subscriptionGetChatRoom != null) {
            subscriptionGetChatRoom.unsubscribe();
        }

        if (subscriptionGetChatRoomMessage != null) {
            subscriptionGetChatRoomMessage.unsubscribe();
        }

        if (subscriptionLoadMessage != null) {
            subscriptionLoadMessage.unsubscribe();
        }

        if (subscriptionPostMessage != null) {
            subscriptionPostMessage.unsubscribe();
        }

        if (subscriptionUploadFile != null) {
            subscriptionUploadFile.unsubscribe();
        }

        if (subscriptionGetMessageAfter != null) {
            subscriptionGetMessageAfter.unsubscribe();
        }

        if (subscriptionDeleteMessage != null) {
            subscriptionDeleteMessage.unsubscribe();
        }

        if (subscriptionDeleteMessages != null) {
            subscriptionDeleteMessages.unsubscribe();
        }

        if (subcritionCompreedImage != null) {
            subcritionCompreedImage.unsubscribe();
        }

        if (subcritionWaSessionChat != null) {
            subcritionWaSessionChat.unsubscribe();
        }

        if (subscriptionEstimationCharge != null) {
            subscriptionEstimationCharge.unsubscribe();
        }

        if (subscriptionGetConfigs != null) {
            subscriptionGetConfigs.unsubscribe();
        }
        if (subscriptionWaHsmQuota != null) {
            subscriptionWaHsmQuota.unsubscribe();
        }
        if (subscriptionGetConfigContactAccess != null) {
            subscriptionGetConfigContactAccess.unsubscribe();
        }

        if (subscriptionWaCredits != null) {
            subscriptionWaCredits.unsubscribe();
        }

        if (subscriptionSendWaBroadcast != null) {
            subscriptionSendWaBroadcast.unsubscribe();
        }


        // clear() only empties the map; it does not unsubscribe the Subscriptions it held.
        pendingTask.clear();

        userRepository.onDetach();
        chatRoomRepository.onDetach();
        multichannelRepository.onDetach();
    }
}

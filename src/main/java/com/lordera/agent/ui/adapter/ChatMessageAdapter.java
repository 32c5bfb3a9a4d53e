/*
 * Backs a chat message list. Comments are kept in a sorted list, newest first, and each one is
 * mapped to a view type code by its content kind and its sender. A matching view holder is then
 * inflated for that code. Comments come in through the two addOrUpdate methods, which skip
 * removed, deleted or notification comments and report back through ChatMessageAdapterView.
 * Delivered and read receipts come in through updateLastDeliveredComment and updateLastReadComment
 * and are written onto the stored comments' states. MessageViewHolder is the shared base: it draws
 * the date header, sender avatar, send-state icon and selection highlight before a subclass's bind
 * runs. Listeners are copied into holders when they are created, so they must be set before any
 * views are inflated.
 */
package com.lordera.agent.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.PrecomputedTextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.lordera.agent.R;
import com.lordera.agent.handler.AudioHandler;
import com.lordera.agent.handler.IgContentHandler;
import com.lordera.agent.handler.RepliedJsonParsingHandler;
import com.lordera.agent.ui.adapter.viewholder.message.AudioMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.ButtonMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.CardMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.CarouselMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.CtwaMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.FileMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.ImageMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.LocationMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.RedownloadMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.ReplyMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.StickerMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.SystemEvent;
import com.lordera.agent.ui.adapter.viewholder.message.TextMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.VideoMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.component.CarouselItemView;
import com.lordera.agent.ui.adapter.viewholder.message.component.ChatButtonView;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnItemRedownloadClickListener;
import com.lordera.agent.ui.common.OnPermissionFileListener;
import com.lordera.agent.ui.common.OnReplyItemClickListener;
import com.lordera.agent.ui.view.SortedRecyclerViewAdapter;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikDateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions follow compare: index 0 is the newest comment and the last index is the oldest. That
 * is why the date and avatar logic treats position + 1 as the earlier neighbour of a row.
 */
public class ChatMessageAdapter
        extends SortedRecyclerViewAdapter<PeldavikComment, ChatMessageAdapter.MessageViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     * RecyclerView pools holders by this int, so every code must stay distinct, and every code
     * that can be returned needs a case or must be happy with the default text layout.
     */
    private static final int ROOM_COMMENT = 1;
    /**
     * ROOM_COMMENT_ME has no case of its own in onCreateViewHolder; it falls to the default
     * branch, which inflates item_chat_text_me.
     */
    private static final int ROOM_COMMENT_ME = 2;
    private static final int ROOM_COMMENT_FRIEND = 3;
    private static final int ROOM_COMMENT_IMAGE = 4;
    private static final int ROOM_COMMENT_IMAGE_ME = 5;
    private static final int ROOM_COMMENT_IMAGE_FRIEND = 6;
    private static final int ROOM_COMMENT_FILE = 7;
    private static final int ROOM_COMMENT_FILE_ME = 8;
    private static final int ROOM_COMMENT_FILE_FRIEND = 9;
    private static final int ROOM_COMMENT_CAROUSEL = 10;
    private static final int ROOM_COMMENT_BUTTONS = 11;
    private static final int ROOM_COMMENT_BUTTONS_ME = 12;
    private static final int ROOM_COMMENT_BUTTONS_FRIEND = 13;
    private static final int ROOM_COMMENT_CARD = 14;
    private static final int ROOM_COMMENT_CARD_ME = 15;
    private static final int ROOM_COMMENT_CARD_FRIEND = 16;
    private static final int ROOM_COMMENT_SYSTEM_EVENT = 17;
    private static final int ROOM_COMMENT_REPLY = 18;
    private static final int ROOM_COMMENT_REPLY_ME = 19;
    private static final int ROOM_COMMENT_REPLY_FRIEND = 20;
    private static final int ROOM_COMMENT_STICKER = 21;
    private static final int ROOM_COMMENT_STICKER_ME = 22;
    private static final int ROOM_COMMENT_STICKER_FRIEND = 23;
    private static final int ROOM_COMMENT_AUDIO = 24;
    private static final int ROOM_COMMENT_AUDIO_ME = 25;
    private static final int ROOM_COMMENT_AUDIO_FRIEND = 26;
    private static final int ROOM_COMMENT_VIDEO = 27;
    private static final int ROOM_COMMENT_VIDEO_ME = 28;
    private static final int ROOM_COMMENT_VIDEO_FRIEND = 29;
    private static final int ROOM_COMMENT_LOCATION = 30;
    private static final int ROOM_COMMENT_LOCATION_ME = 31;
    private static final int ROOM_COMMENT_LOCATION_FRIEND = 32;
    private static final int ROOM_COMMENT_BOT = 33;

    /**
     * Bot variants, picked when a comment's extras carry action "bot_reply". That check comes
     * before every other sender check in getItemViewType(comment, me, friend, agent, bot).
     */
    private static final int ROOM_COMMENT_IMAGE_BOT = 34;
    private static final int ROOM_COMMENT_FILE_BOT = 35;
    private static final int ROOM_COMMENT_BUTTONS_BOT = 36;
    private static final int ROOM_COMMENT_CARD_BOT = 37;
    private static final int ROOM_COMMENT_STICKER_BOT = 38;
    private static final int ROOM_COMMENT_AUDIO_BOT = 39;
    private static final int ROOM_COMMENT_VIDEO_BOT = 40;
    private static final int ROOM_COMMENT_LOCATION_BOT = 41;

    /**
     * Audio codes used only by igContentType, for comments whose extras IgContentHandler
     * recognises as that source and whose extras type is "audio".
     */
    private static final int ROOM_COMMENT_AUDIO_IG = 42;
    private static final int ROOM_COMMENT_AUDIO_IG_ME = 43;
    private static final int ROOM_COMMENT_AUDIO_IG_FRIEND = 44;
    private static final int ROOM_COMMENT_AUDIO_IG_BOT = 45;

    /**
     * Public so holders and callers can compare against the viewType they receive. These codes are
     * returned only when isRedownloadType holds, which requires isTelegramChannel to be true.
     */
    public static final int ROOM_COMMENT_REDOWNLOAD_BEFORE = 46;
    public static final int ROOM_COMMENT_REDOWNLOAD_ME = 47;
    public static final int ROOM_COMMENT_REDOWNLOAD_FRIEND = 48;
    public static final int ROOM_COMMENT_REDOWNLOAD_AFTER_IMAGE = 49;
    public static final int ROOM_COMMENT_REDOWNLOAD_AFTER_VIDEO = 50;
    public static final int ROOM_COMMENT_REDOWNLOAD_AFTER_FILE = 51;
    public static final int ROOM_COMMENT_REDOWNLOAD_AFTER_AUDIO = 52;

    /**
     * Returned by isWaFromAdsType matches before any sender rule applies, so such rows look the
     * same whoever sent them.
     */
    public static final int ROOM_COMMENT_CTWA = 53;

    /**
     * Used only to inflate layouts in getLayout.
     */
    private final Context context;
    private final ChatButtonView.ChatButtonClickListener chatButtonClickListener;
    private final CarouselItemView.ChatItemClickListener itemClickListener;
    private final CardMessageViewHolder.ChatItemClickListener cardItemClickListener;
    private final ChatMessageAdapterView chatMessageAdapterView;

    /**
     * Listeners below are set after construction but read in onCreateViewHolder. A holder created
     * before a setter call keeps the old value, which may be null.
     */
    private OnItemClickListener adapterItemClickListener;
    private OnItemLongClickListener longItemClickListener;
    private OnItemRedownloadClickListener redownloadClickListener;
    private OnReplyItemClickListener replyItemClickListener;
    private OnPermissionFileListener permissionFileListener;

    /**
     * One list instance shared with every holder. It is filled only by getSelectedComments, and
     * holders test whether it is empty to decide if links should be clickable.
     */
    private final List<PeldavikComment> selectedComments = new ArrayList<>();

    private final AudioHandler audioHandler;
    /**
     * Highest comment id reported as delivered; updateCommentState marks comments with ids up to
     * this value as delivered.
     */
    private long lastDeliveredCommentId;
    /**
     * Highest comment id reported as read; it takes precedence over lastDeliveredCommentId in
     * updateCommentState.
     */
    private long lastReadCommentId;
    private final String emailAccount;
    /**
     * True when the room options mark it resolved. While set, a removal system event no longer
     * triggers isRemoveRoom in the single addOrUpdate.
     */
    private boolean isResolveRoom = false;
    private PeldavikChatRoom peldavikChatRoom;
    /**
     * Passed to afterAdapterFirstSetMessage after every batch add, not just the first.
     */
    private boolean isScrollToFirst = false;
    /**
     * Id of the audio player allowed to keep playing. Holders receive it in stopAudio on bind and
     * on recycle; -1 is set on detach, so no player id matches.
     */
    private long audioPlayerId = 0;
    /**
     * Read only by isRedownloadType, so changing it affects view types computed from then on.
     */
    private boolean isTelegramChannel = false;

    /**
     * The three content-click listeners and the adapter view are fixed here and shared by every
     * holder. The other listeners come from setters.
     */
    public ChatMessageAdapter(Context context,
                              AudioHandler audioHandler,
                              String emailAccount,
                              ChatButtonView.ChatButtonClickListener chatButtonClickListener,
                              CarouselItemView.ChatItemClickListener itemClickListener,
                              CardMessageViewHolder.ChatItemClickListener cardItemClickListener,
                              ChatMessageAdapterView chatMessageAdapterView) {
        this.context = context;
        this.chatButtonClickListener = chatButtonClickListener;
        this.itemClickListener = itemClickListener;
        this.cardItemClickListener = cardItemClickListener;
        this.chatMessageAdapterView = chatMessageAdapterView;
        this.audioHandler = audioHandler;
        this.emailAccount = emailAccount;
    }

    public void setTelegramChannel(boolean telegramChannel) {
        isTelegramChannel = telegramChannel;
    }

    @Override
    public void addOrUpdate(List<PeldavikComment> peldavikComments) {
        // Size before the batch, so notifyLastData can rebind the row that was last before the new
        // comments were merged in.
        int itemCount = getData().size();
        for (int i = 0; i < peldavikComments.size(); i++) {
            PeldavikComment peldavikComment = peldavikComments.get(i);
            // Looked up before any insertion in this pass. A comment that appears twice in one
            // batch is therefore added once and then updated in place on its second appearance.
            int position = findPosition(peldavikComment);
            boolean isRemoved = checkMessageRemoved(peldavikComment);
            // Removed, deleted or notification comments are dropped here without any notification.
            // Existing copies already in the list are left as they are.
            if (!isRemoved) {
                if (position == -1) {
                    getData().add(peldavikComment);
                } else {
                    // Insertions and updates are expected to reach RecyclerView through the
                    // onInserted and onChanged overrides below, so no per-item notify call is made
                    // here.
                    getData().updateItemAt(position, peldavikComment);
                }
            }
        }
        // The previous last row may no longer be last, and its date header and avatar depend on
        // that, so it is rebound.
        notifyLastData(itemCount);
        chatMessageAdapterView.afterAdapterFirstSetMessage(isScrollToFirst);
        chatMessageAdapterView.afterAdapterSetMessage();
    }

    @Override
    public int addOrUpdate(PeldavikComment peldavikComment) {
        int position = findPosition(peldavikComment);
        boolean isRemoved = checkMessageRemoved(peldavikComment);
        int idx = 0;
        // Deleted comments are ignored entirely; this is checked before the removal test, so a
        // deleted comment never triggers isRemoveRoom.
        if (peldavikComment.isDeleted()) {
            return idx;
        } else if (isRemoved && !isResolveRoom) {
            chatMessageAdapterView.isRemoveRoom();
            chatMessageAdapterView.afterAdapterSetMessage();
            return idx;
        } else if (position != -1) {
            getData().updateItemAt(position, peldavikComment);
            // Rebinds only that row. Its neighbours' date and avatar indicators are not refreshed.
            notifyItemChanged(position);
            return position;
        } else {
            // Insert notification comes from the sorted list callback; only the adapter view is
            // told afterwards.
            getData().add(peldavikComment);
            chatMessageAdapterView.afterAdapterSetMessage();
            return idx;
        }
    }


    /**
     * itemCount of 0 means the list was empty before, so there is no earlier last row to refresh.
     */
    private void notifyLastData(int itemCount) {
        if (itemCount > 0) {
            notifyItemChanged(itemCount - 1);
        }
    }

    public void setScrollToFirst(boolean scrollToFirst) {
        isScrollToFirst = scrollToFirst;
    }

    /**
     * Decides which comments addOrUpdate must not show or keep. For an agent session, a system
     * event counts as removed when its text contains "removed"; for example "agent was removed"
     * matches. A system event in that case skips the deleted and notification checks below.
     */
    private boolean checkMessageRemoved(PeldavikComment peldavikComment) {
        if (peldavikComment.getType().equals(PeldavikComment.Type.SYSTEM_EVENT) && SessionManager.isAgent()) {
            return peldavikComment.getMessage().contains("removed");
        }

        JSONObject extras = peldavikComment.getExtras();
        // Outside that case, a comment is treated as removed when it is deleted or its extras type
        // is "notifications". Missing extras count as not a notification.
        return peldavikComment.isDeleted() || (extras != null && extras
                .optString("type")
                .equals("notifications"));
    }

    @Override
    public void remove(PeldavikComment comment) {
        getData().remove(comment);
        // The whole list is rebound because removing one row can change the date header and avatar
        // of its neighbours.
        notifyDataSetChanged();
    }

    /**
     * Rebinds the first stored comment equal to the given one, so a sending comment's state icon
     * is redrawn. Nothing happens when no stored comment is equal.
     */
    public void updateSendingComment(PeldavikComment peldavikComment) {
        int size = getData().size();
        for (int i = 0; i < size; i++) {
            PeldavikComment item = getData().get(i);
            if (peldavikComment.equals(item)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Scans from index 0, which is the newest, so the result is the newest comment whose state is
     * at least STATE_ON_PELDAVIK. Returns null on an empty list or when none qualify.
     */
    public PeldavikComment getLatestSentComment() {
        int size = getData().size();
        PeldavikComment comment;
        for (int i = 0; i < size; i++) {
            comment = getData().get(i);
            if (comment.getState() >= PeldavikComment.STATE_ON_PELDAVIK) {
                return comment;
            }
        }
        return null;
    }

    public void updateLastDeliveredComment(long commentId) {
        this.lastDeliveredCommentId = commentId;
        updateCommentState();
    }

    public void updateLastReadComment(long commentId) {
        // A read receipt also moves the delivered mark to the same id, since a read comment has
        // also been delivered.
        this.lastDeliveredCommentId = lastReadCommentId = commentId;
        updateCommentState();
    }

    public List<PeldavikComment> getSelectedComments() {
        // Rebuilt on each call from the stored flags. The returned list is the shared field, so
        // callers should copy it before keeping it, and its emptiness drives link clicks in every
        // holder.
        selectedComments.clear();
        // Walks from the last index, so the result runs oldest first.
        for (int i = (getData().size() - 1); i >= 0; i--) {
            PeldavikComment comment = getData().get(i);
            if (comment.isSelected()) {
                selectedComments.add(comment);
            }
        }
        return selectedComments;
    }

    /**
     * Only the flags are cleared. The shared selectedComments list keeps its old contents until
     * getSelectedComments runs again.
     */
    public void clearSelectedComments() {
        for (int i = (getData().size() - 1); i >= 0; i--) {
            PeldavikComment comment = getData().get(i);
            if (comment.isSelected()) {
                comment.setSelected(false);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Walks newest first and stops at the first comment that already has the target state, on the
     * rule that every older comment was updated by an earlier call. For example, with
     * lastReadCommentId 50 and ids 52, 50, 48 where 50 is already read, 52 is skipped because it
     * is above both marks, and the loop returns at 50 without touching 48.
     */
    private void updateCommentState() {
        int size = getData().size();
        PeldavikComment comment;
        for (int i = 0; i < size; i++) {
            comment = getData().get(i);
            // Pending and sending comments are never promoted, whatever their id.
            if (comment.getState() > PeldavikComment.STATE_SENDING) {
                if (comment.getId() <= lastReadCommentId) {
                    if (comment.getState() != PeldavikComment.STATE_READ) {
                        comment.setState(PeldavikComment.STATE_READ);
                        notifyItemChanged(i);
                    } else {
                        return;
                    }
                } else if (comment.getId() <= lastDeliveredCommentId) {
                    // A comment already read is never downgraded to delivered.
                    if (comment.getState() != PeldavikComment.STATE_DELIVERED && comment.getState() != PeldavikComment.STATE_READ) {
                        comment.setState(PeldavikComment.STATE_DELIVERED);
                        notifyItemChanged(i);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Records the player that may keep playing and rebinds every other audio row. On bind,
     * onBindViewHolder passes audioPlayerId to holder.stopAudio so those rows stop. Both audio
     * comments and file comments whose message is an audio file count.
     */
    public void stopAnotherAudio(long playerId) {
        audioPlayerId = playerId;
        for (int i = 0; i < getData().size(); i++) {
            PeldavikComment item = getData().get(i);
            boolean isAudioType = item.getType() == PeldavikComment.Type.AUDIO;
            boolean isFileAudioType =
                    item.getType() == PeldavikComment.Type.FILE &&
                            MessageFileUtils.isAudioFile(item.getMessage());
            if ((isAudioType || isFileAudioType) && item.getId() != playerId) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    protected void onInserted(int position, int itemCount) {
        notifyItemRangeInserted(position, itemCount);
    }

    @Override
    protected void onRemoved(int position, int itemCount) {
        notifyItemRangeRemoved(position, itemCount);
        // Rows from the removal point onward are rebound so their date and sender indicators,
        // which depend on the next row, are recomputed.
        notifyItemRangeChanged(position, getData().size());
    }

    @Override
    protected void onChanged(int position, int itemCount) {
        notifyItemRangeChanged(position, itemCount);
    }

    @Override
    protected void onMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
        // The moved row is rebound as well, because its neighbours, and with them its date header
        // and avatar, have changed.
        notifyItemChanged(toPosition);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        // A recycled holder is about to show another comment, so its audio is stopped and its
        // background work ended first.
        holder.stopAudio(audioPlayerId);
        holder.killThreadProcess();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // -1 matches no player id, so any holder asked to stop audio after this stops.
        audioPlayerId = -1L;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ROOM_COMMENT:
                return new TextMessageViewHolder(
                        getLayout(R.layout.item_chat_text, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_FRIEND:
                return new TextMessageViewHolder(
                        getLayout(R.layout.item_chat_text_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_IMAGE:
                return new ImageMessageViewHolder(
                        getLayout(R.layout.item_chat_image, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType );
            case ROOM_COMMENT_IMAGE_ME:
                return new ImageMessageViewHolder(
                        getLayout(R.layout.item_chat_image_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType
                );
            case ROOM_COMMENT_IMAGE_FRIEND:
                return new ImageMessageViewHolder(
                        getLayout(R.layout.item_chat_image_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType );
            case ROOM_COMMENT_BOT:
                return new TextMessageViewHolder(
                        getLayout(R.layout.item_chat_text_bot, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_IMAGE_BOT:
                return new ImageMessageViewHolder(
                        getLayout(R.layout.item_chat_image_bot, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_FILE_BOT:
                return new FileMessageViewHolder(
                        getLayout(R.layout.item_chat_file_bot, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType
                );
            case ROOM_COMMENT_AUDIO_IG:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_ig, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_AUDIO_IG_ME:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_ig_me, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_AUDIO_IG_FRIEND:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_ig_friend, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_AUDIO_IG_BOT:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_ig_bot, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_BUTTONS_BOT:
                return new ButtonMessageViewHolder(
                        getLayout(R.layout.item_chat_button_bot, parent),
                        emailAccount,
                        chatButtonClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_CARD_BOT:
                return new CardMessageViewHolder(
                        getLayout(R.layout.item_chat_card_bot, parent),
                        emailAccount,
                        chatButtonClickListener,
                        cardItemClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_STICKER_BOT:
                return new StickerMessageViewHolder(
                        getLayout(R.layout.item_chat_sticker_bot, parent),
                        emailAccount,
                        null,
                        null,
                        selectedComments);
            case ROOM_COMMENT_AUDIO_BOT:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_bot, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_VIDEO_BOT:
                return new VideoMessageViewHolder(
                        getLayout(R.layout.item_chat_video_bot, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType
                );
            case ROOM_COMMENT_LOCATION_BOT:
                return new LocationMessageViewHolder(
                        getLayout(R.layout.item_chat_location_bot, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_FILE:
                return new FileMessageViewHolder(
                        getLayout(R.layout.item_chat_file, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_FILE_ME:
                return new FileMessageViewHolder(
                        getLayout(R.layout.item_chat_file_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_FILE_FRIEND:
                return new FileMessageViewHolder(
                        getLayout(R.layout.item_chat_file_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_CAROUSEL:
                return new CarouselMessageViewHolder(
                        getLayout(R.layout.item_chat_carousel, parent),
                        emailAccount,
                        chatButtonClickListener,
                        itemClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_BUTTONS:
                return new ButtonMessageViewHolder(
                        getLayout(R.layout.item_chat_button, parent),
                        emailAccount,
                        chatButtonClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_BUTTONS_FRIEND:
                return new ButtonMessageViewHolder(
                        getLayout(R.layout.item_chat_button_friend, parent),
                        emailAccount,
                        chatButtonClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_BUTTONS_ME:
                return new ButtonMessageViewHolder(
                        getLayout(R.layout.item_chat_button_me, parent),
                        emailAccount,
                        chatButtonClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_CARD:
                return new CardMessageViewHolder(
                        getLayout(R.layout.item_chat_card, parent),
                        emailAccount,
                        chatButtonClickListener,
                        cardItemClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_CARD_ME:
                return new CardMessageViewHolder(
                        getLayout(R.layout.item_chat_card_me, parent),
                        emailAccount,
                        chatButtonClickListener,
                        cardItemClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_CARD_FRIEND:
                return new CardMessageViewHolder(
                        getLayout(R.layout.item_chat_card_friend, parent),
                        emailAccount,
                        chatButtonClickListener,
                        cardItemClickListener,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_SYSTEM_EVENT:
                return new SystemEvent(
                        getLayout(R.layout.item_chat_system_event, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_REPLY:
                return new ReplyMessageViewHolder(
                        getLayout(R.layout.item_chat_reply, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        replyItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_REPLY_ME:
                return new ReplyMessageViewHolder(
                        getLayout(R.layout.item_chat_reply_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        replyItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_REPLY_FRIEND:
                return new ReplyMessageViewHolder(
                        getLayout(R.layout.item_chat_reply_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        replyItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_STICKER:
                return new StickerMessageViewHolder(
                        getLayout(R.layout.item_chat_sticker, parent),
                        emailAccount,
                        null,
                        null,
                        selectedComments);
            case ROOM_COMMENT_STICKER_ME:
                return new StickerMessageViewHolder(
                        getLayout(R.layout.item_chat_sticker_me, parent),
                        emailAccount,
                        null,
                        null,
                        selectedComments);
            case ROOM_COMMENT_STICKER_FRIEND:
                return new StickerMessageViewHolder(
                        getLayout(R.layout.item_chat_sticker_friend, parent),
                        emailAccount,
                        null,
                        null,
                        selectedComments);
            case ROOM_COMMENT_AUDIO:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_AUDIO_ME:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_me, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_AUDIO_FRIEND:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_audio_friend, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_VIDEO:
                return new VideoMessageViewHolder(
                        getLayout(R.layout.item_chat_video, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType
                );
            case ROOM_COMMENT_VIDEO_ME:
                return new VideoMessageViewHolder(
                        getLayout(R.layout.item_chat_video_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType
                );
            case ROOM_COMMENT_VIDEO_FRIEND:
                return new VideoMessageViewHolder(
                        getLayout(R.layout.item_chat_video_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType
                );
            case ROOM_COMMENT_LOCATION:
                return new LocationMessageViewHolder(
                        getLayout(R.layout.item_chat_location, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_LOCATION_ME:
                return new LocationMessageViewHolder(
                        getLayout(R.layout.item_chat_location_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_LOCATION_FRIEND:
                return new LocationMessageViewHolder(
                        getLayout(R.layout.item_chat_location_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            case ROOM_COMMENT_REDOWNLOAD_ME:
                return new RedownloadMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        redownloadClickListener,
                        selectedComments,
                        viewType);
            case ROOM_COMMENT_REDOWNLOAD_FRIEND:
                return new RedownloadMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_friend, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        redownloadClickListener,
                        selectedComments,
                        viewType);
            case ROOM_COMMENT_REDOWNLOAD_BEFORE:
                return new RedownloadMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_before, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        redownloadClickListener,
                        selectedComments,
                        viewType);
            case ROOM_COMMENT_REDOWNLOAD_AFTER_IMAGE:
                return new ImageMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_after_image, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_REDOWNLOAD_AFTER_VIDEO:
                // Reuses the after-image redownload layout, with the video holder distinguishing
                // itself by the viewType it receives.
                return new VideoMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_after_image, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_REDOWNLOAD_AFTER_FILE:
                return new FileMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_after_file, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_REDOWNLOAD_AFTER_AUDIO:
                return new AudioMessageViewHolder(
                        getLayout(R.layout.item_chat_redownload_after_audio, parent),
                        emailAccount,
                        audioHandler,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments,
                        chatMessageAdapterView,
                        permissionFileListener,
                        viewType);
            case ROOM_COMMENT_CTWA:
                return new CtwaMessageViewHolder(
                        getLayout(R.layout.item_chat_ctwa, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
            default:
                return new TextMessageViewHolder(
                        getLayout(R.layout.item_chat_text_me, parent),
                        emailAccount,
                        adapterItemClickListener,
                        longItemClickListener,
                        selectedComments);
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the view itself; the parent is passed only
     * so the layout params resolve.
     */
    private View getLayout(int id, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(id, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        // The IgContentHandler source check comes before the general type mapping, so those
        // comments are typed by their extras "type" string rather than by getType.
        if (IgContentHandler.isSource(getData().get(position).getExtras())) {
            return igContentType(getData().get(position));
        }

        return multichannelType(getData().get(position));
    }

    /**
     * Maps the extras "type" string to a content kind, and story replies share the image and video
     * codes. Any other value uses the reply codes; the bot argument there is
     * ROOM_COMMENT_REPLY_ME, so a bot reply of that kind looks like an own reply.
     */
    private int igContentType(PeldavikComment peldavikComment) {
        String contentType = peldavikComment.getExtras().optString("type");
        switch (contentType) {
            case "audio":
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_AUDIO_IG_ME,
                        ROOM_COMMENT_AUDIO_IG,
                        ROOM_COMMENT_AUDIO_IG_FRIEND,
                        ROOM_COMMENT_AUDIO_IG_BOT);
            case "image":
            case "image_story_reply":
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_IMAGE_ME,
                        ROOM_COMMENT_IMAGE,
                        ROOM_COMMENT_IMAGE_FRIEND,
                        ROOM_COMMENT_IMAGE_BOT);
            case "video":
            case "video_story_reply":
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_VIDEO_ME,
                        ROOM_COMMENT_VIDEO,
                        ROOM_COMMENT_VIDEO_FRIEND,
                        ROOM_COMMENT_VIDEO_BOT);
            default:
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_REPLY_ME,
                        ROOM_COMMENT_REPLY,
                        ROOM_COMMENT_REPLY_FRIEND,
                        ROOM_COMMENT_REPLY_ME);
        }
    }

    /**
     * Within each content type, the checks run in a fixed order and the first match wins. For a
     * FILE comment the order is: ad or post referral, then redownload, then session reply, then
     * audio file by message, then plain file. For example, a FILE comment whose message is an
     * audio file but whose extra payload is a session reply gets a reply code, not an audio code.
     */
    private int multichannelType(PeldavikComment peldavikComment) {
        switch (peldavikComment.getType()) {
            case IMAGE:
                if (isWaFromAdsType(peldavikComment.getExtras())) {
                    return ROOM_COMMENT_CTWA;
                } else if (isRedownloadType(peldavikComment)) {
                    // Redownload rows split by sender only for me and agent; customer and bot
                    // comments get the after-image layout.
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REDOWNLOAD_ME,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_IMAGE,
                            ROOM_COMMENT_REDOWNLOAD_FRIEND,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_IMAGE);
                }

                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_IMAGE_ME,
                        ROOM_COMMENT_IMAGE,
                        ROOM_COMMENT_IMAGE_FRIEND,
                        ROOM_COMMENT_IMAGE_BOT);
            case FILE:
                if (isWaFromAdsType(peldavikComment.getExtras())) {
                    return ROOM_COMMENT_CTWA;
                } else if (isRedownloadType(peldavikComment)) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REDOWNLOAD_ME,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_FILE,
                            ROOM_COMMENT_REDOWNLOAD_FRIEND,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_FILE);
                } else if (RepliedJsonParsingHandler.isSessionReply(peldavikComment.getExtraPayload())) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REPLY_ME,
                            ROOM_COMMENT_REPLY,
                            ROOM_COMMENT_REPLY_FRIEND,
                            ROOM_COMMENT_REPLY_ME);
                } else if (MessageFileUtils.isAudioFile(peldavikComment.getMessage())) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_AUDIO_ME,
                            ROOM_COMMENT_AUDIO,
                            ROOM_COMMENT_AUDIO_FRIEND,
                            ROOM_COMMENT_AUDIO_BOT);
                } else {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_FILE_ME,
                            ROOM_COMMENT_FILE,
                            ROOM_COMMENT_FILE_FRIEND,
                            ROOM_COMMENT_FILE_BOT);
                }
            case CUSTOM:
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_STICKER_ME,
                        ROOM_COMMENT_STICKER,
                        ROOM_COMMENT_STICKER_FRIEND,
                        ROOM_COMMENT_STICKER_BOT);
            case AUDIO:
                if (isRedownloadType(peldavikComment)) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REDOWNLOAD_ME,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_AUDIO,
                            ROOM_COMMENT_REDOWNLOAD_FRIEND,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_AUDIO);
                } else if (RepliedJsonParsingHandler.isSessionReply(peldavikComment.getExtraPayload())) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REPLY_ME,
                            ROOM_COMMENT_REPLY,
                            ROOM_COMMENT_REPLY_FRIEND,
                            ROOM_COMMENT_REPLY_ME);
                }

                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_AUDIO_ME,
                        ROOM_COMMENT_AUDIO,
                        ROOM_COMMENT_AUDIO_FRIEND,
                        ROOM_COMMENT_AUDIO_BOT);
            case VIDEO:
                if (isRedownloadType(peldavikComment)) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REDOWNLOAD_ME,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_VIDEO,
                            ROOM_COMMENT_REDOWNLOAD_FRIEND,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_VIDEO);
                }
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_VIDEO_ME,
                        ROOM_COMMENT_VIDEO,
                        ROOM_COMMENT_VIDEO_FRIEND,
                        ROOM_COMMENT_VIDEO_BOT);
            case LOCATION:
                if (isWaFromAdsType(peldavikComment.getExtras())) {
                    return ROOM_COMMENT_CTWA;
                }
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_LOCATION_ME,
                        ROOM_COMMENT_LOCATION,
                        ROOM_COMMENT_LOCATION_FRIEND,
                        ROOM_COMMENT_LOCATION_BOT);
            case REPLY:
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_REPLY_ME,
                        ROOM_COMMENT_REPLY,
                        ROOM_COMMENT_REPLY_FRIEND,
                        ROOM_COMMENT_REPLY_ME);
            case CARD:
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_CARD_ME,
                        ROOM_COMMENT_CARD,
                        ROOM_COMMENT_CARD_FRIEND,
                        ROOM_COMMENT_CARD_BOT);
            case CAROUSEL:
                // Carousel and system event rows ignore the sender and always use a single code.
                return ROOM_COMMENT_CAROUSEL;
            case BUTTONS:
                if (isRedownloadType(peldavikComment)) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REDOWNLOAD_ME,
                            ROOM_COMMENT_REDOWNLOAD_BEFORE,
                            ROOM_COMMENT_REDOWNLOAD_FRIEND,
                            ROOM_COMMENT_REDOWNLOAD_BEFORE);
                }
                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_BUTTONS_ME,
                        ROOM_COMMENT_BUTTONS,
                        ROOM_COMMENT_BUTTONS_FRIEND,
                        ROOM_COMMENT_BUTTONS_BOT);
            case SYSTEM_EVENT:
                return ROOM_COMMENT_SYSTEM_EVENT;
            // Text and any type not listed above end up here. The redownload mapping in this
            // branch sends customers to the before layout and bots to the after-file layout.
            default:
                if (isWaFromAdsType(peldavikComment.getExtras())) {
                    return ROOM_COMMENT_CTWA;
                } else if (isRedownloadType(peldavikComment)) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_REDOWNLOAD_ME,
                            ROOM_COMMENT_REDOWNLOAD_BEFORE,
                            ROOM_COMMENT_REDOWNLOAD_FRIEND,
                            ROOM_COMMENT_REDOWNLOAD_AFTER_FILE);
                } else if (MessageFileUtils.isSticker(peldavikComment.getMessage())) {
                    return getItemViewType(peldavikComment,
                            ROOM_COMMENT_STICKER_ME,
                            ROOM_COMMENT_STICKER,
                            ROOM_COMMENT_STICKER_FRIEND,
                            ROOM_COMMENT_STICKER_BOT);
                }

                return getItemViewType(peldavikComment,
                        ROOM_COMMENT_ME,
                        ROOM_COMMENT,
                        ROOM_COMMENT_FRIEND,
                        ROOM_COMMENT_BOT);
        }
    }

    /**
     * True only when extras hold a "referral" object whose "source_type" is exactly "post" or
     * "ad". The null checks before it mean the requireNonNull calls never throw here.
     */
    private boolean isWaFromAdsType(JSONObject extras) {
        return extras != null
                && extras.optJSONObject("referral") != null
                && Objects.requireNonNull(extras.optJSONObject("referral")).has("source_type")
                && (Objects.requireNonNull(extras.optJSONObject("referral"))
                .optString("source_type")
                .equals("post") ||
                Objects.requireNonNull(extras.optJSONObject("referral"))
                        .optString("source_type")
                        .equals("ad"));
    }

    /**
     * Always false unless isTelegramChannel is set. Otherwise a comment qualifies through its
     * buttons payload, an extras type of "redownload_attachment", or a postback payload.
     */
    private boolean isRedownloadType(PeldavikComment peldavikComment) {
        return isTelegramChannel &&
                (isRedownloadButton(peldavikComment) ||
                        isRedownloadAttachment(peldavikComment.getExtras()) ||
                        isRedownloadPostBack(peldavikComment));
    }

    private boolean isRedownloadAttachment(JSONObject extras) {
        return extras != null && extras.has("type") && extras.optString("type").equals("redownload_attachment");
    }

    /**
     * Only raw type "button_postback_response" is considered. The whole extra payload is handed
     * on, so the match path is payload.sub_type; for example {"payload":{"sub_type":"redownload"}}
     * returns true. Malformed JSON or a missing sub_type is logged and gives false.
     */
    private boolean isRedownloadPostBack(PeldavikComment peldavikComment) {
        if (peldavikComment.getRawType() != null
                && peldavikComment.getRawType().equals("button_postback_response")) {
            try {
                JSONObject extraPayload = new JSONObject(peldavikComment.getExtraPayload());
                if (extraPayload.has("payload")) {
                    return isRedownloadMessage(extraPayload);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Expects the given object to have a "payload" object holding a "sub_type" string equal to
     * "redownload". getJSONObject and getString throw JSONException when a key is missing or of
     * the wrong type, and every caller catches that.
     */
    private boolean isRedownloadMessage(JSONObject jsonButton) throws JSONException {
        return jsonButton.has("payload") &&
                jsonButton.getJSONObject("payload").getString("sub_type").equals("redownload");
    }

    private boolean isRedownloadButton(PeldavikComment peldavikComment) {
        // Null or empty payloads are skipped before parsing.
        if (peldavikComment.getExtraPayload() != null && !peldavikComment.getExtraPayload().isEmpty()) {
            try {
                JSONObject json = new JSONObject(peldavikComment.getExtraPayload());
                if (json.has("buttons")) {
                    // Only the first button is inspected, and its "payload" object is passed on.
                    // That object needs its own nested "payload", as in
                    // {"buttons":[{"payload":{"payload":{"sub_type":"redownload"}}}]}. An empty
                    // buttons array throws JSONException, which is caught, so the result is false.
                    JSONObject jsonButton = (JSONObject) json.getJSONArray("buttons").get(0);
                    return isRedownloadMessage(jsonButton.getJSONObject("payload"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Picks the view type by sender: bot reply, own message, customer, agent/admin,
     * otherwise the customer type.
     */
    public int getItemViewType(
            PeldavikComment peldavikComment,
            int me,
            int friend,
            int agent,
            int bot) {
        // Order matters: a bot reply wins even when the sender email is the account's own, and the
        // own-email test runs before the user extras checks. A customer flag beats an agent or
        // admin type in the same user extras. getSenderEmail must be non-null here.
        String action = "action";
        if (peldavikComment.getExtras() != null && peldavikComment.getExtras().optString(action).equals("bot_reply")) {
            return bot;
        } else if (peldavikComment.getSenderEmail().equals(emailAccount)) {
            return me;
        } else if (peldavikComment.getUserExtras() != null && peldavikComment.getUserExtras().optBoolean("is_customer")) {
            return friend;
        } else if (
                (peldavikComment.getUserExtras() != null
                        && (peldavikComment.getUserExtras().optString("type").equals("agent")
                        || peldavikComment.getUserExtras().optString("type").equals("admin")))) {
            return agent;
        } else {
            // Reached when no rule matched. peldavikChatRoom is dereferenced here, so setChatRoom
            // must be called before any comment of that kind is bound. The method then returns
            // friend whatever the room options hold.
            if (peldavikChatRoom.getOptions() != null) {
                peldavikChatRoom.getOptions().optString("room_type").equals("wa_group");
            }
        }
        return friend;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // The last index is the oldest comment, so it always shows its date and the first-message
        // text indicator.
        if (position == getData().size() - 1) {
            holder.showFirstMessageIndicator(
                    holder.setNeedToShowDate(true, getData().get(position).getTime()),
                    getData(), position);
            holder.showFirstTextIndicator(true);
        } else {
            // Other rows show the date only when their day differs from the next, older, row. For
            // example, a row at 09:00 whose older neighbour is from the previous evening shows its
            // date.
            holder.showFirstMessageIndicator(holder.setNeedToShowDate(!PeldavikDateUtil.isDateEqualIgnoreTime(
                    getData().get(position).getTime(),
                    getData().get(position + 1).getTime()), getData().get(position).getTime()),
                    getData(), position);
            holder.showFirstTextIndicator(false);
        }

        holder.componentBind(getData().get(position));

        boolean isAudioType = getData().get(position).getType() == PeldavikComment.Type.AUDIO;
        boolean isFileAudioType =
                getData().get(position).getType() == PeldavikComment.Type.FILE &&
                        MessageFileUtils.isAudioFile(getData().get(position).getMessage());
        // Audio rows are stopped unless their holder matches the current audioPlayerId, which is
        // how stopAnotherAudio silences other players.
        if (isAudioType || isFileAudioType) {
            holder.stopAudio(audioPlayerId);
        }
        holder.bind(getData().get(position));
    }

    @Override
    protected Class<PeldavikComment> getItemClass() {
        return PeldavikComment.class;
    }

    // Newest first; comments not yet sent (id -1) are ordered by time ahead of sent ones.
    @Override
    protected int compare(PeldavikComment o1, PeldavikComment o2) {
        // Equal comments report 0, which lets the sorted list treat an incoming comment as the
        // same item.
        if (o2.equals(o1)) {
            return 0;
        } else if (o2.getId() == -1 && o1.getId() == -1) {
            return o2.getTime().compareTo(o1.getTime());
        } else if (o2.getId() != -1 && o1.getId() != -1) {
            return PeldavikAndroidUtil.compare(o2.getId(), o1.getId());
        } else if (o2.getId() == -1) {
            return 1;
        } else if (o1.getId() == -1) {
            return -1;
        } else {
            return o2.getTime().compareTo(o1.getTime());
        }
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    @Override
    public long getItemId(int position) {
        return getData().get(position).getId();
    }

    public void setOnLongItemClickListener(OnItemLongClickListener longItemClickListener) {
        this.longItemClickListener = longItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.adapterItemClickListener = listener;
    }

    public void setOnItemRedownloadClickListener(OnItemRedownloadClickListener redownloadClickListener) {
        this.redownloadClickListener = redownloadClickListener;
    }

    public void setOnReplyItemClickListener(OnReplyItemClickListener replyItemClickListener) {
        this.replyItemClickListener = replyItemClickListener;
    }

    public void setOnPermissionFileListener(OnPermissionFileListener permissionFileListener) {
        this.permissionFileListener = permissionFileListener;
    }

    public void setChatRoom(PeldavikChatRoom currentChatRoom) {
        this.peldavikChatRoom = currentChatRoom;
        // The resolved flag is read from a string option equal to "true"; missing options mean not
        // resolved.
        this.isResolveRoom = currentChatRoom.getOptions() != null && currentChatRoom.getOptions().optString("is_resolved").equals("true");
    }

    public void setSelected(PeldavikComment peldavikComment) {
        // Positions outside the stored range are ignored. The flag is toggled on the passed object
        // itself.
        int position = findPosition(peldavikComment);
        if (position >= 0 && position < getData().size()) {
            peldavikComment.setSelected(!peldavikComment.isSelected());
            notifyItemChanged(position);
        }
    }

    /**
     * Base for every message row. Each view field may be null, because the layouts differ and not
     * all of them contain every id, so each use checks first.
     */
    public static abstract class MessageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        protected final View mChatFrom;
        protected final AppCompatTextView mTextDate;
        protected final AppCompatTextView mTextChat;
        protected final OnItemClickListener itemClickListener;
        private final AppCompatTextView time;
        private final ImageView mImageSenderAvatar;
        private final OnItemLongClickListener longItemClickListener;
        private final AppCompatTextView tvNameSender;
        private final View textFirstChatIndicator;
        private final View stateIndicator;
        private final View spacer;

        /**
         * Same list instance as the adapter's selectedComments, shared by all holders.
         */
        private final List<PeldavikComment> selectedComments;

        /**
         * Last state drawn by renderState. -2 makes the first call draw for any state other than
         * -2, and later calls redraw only when the state changes.
         */
        private int messageState = -2;

        /**
         * Text colours captured from the layout in the constructor; generateSessionReply restores
         * them. They stay null when the layout has no tv_chat.
         */
        protected ColorStateList defaultTextColor;
        protected final String emailAccount;

        public MessageViewHolder(View itemView,
                                 String emailAccount,
                                 OnItemClickListener clickListener,
                                 OnItemLongClickListener longItemClickListener,
                                 List<PeldavikComment> selectedComments) {
            super(itemView);
            this.emailAccount = emailAccount;
            this.itemClickListener = clickListener;
            this.longItemClickListener = longItemClickListener;
            this.selectedComments = selectedComments;

            textFirstChatIndicator = itemView.findViewById(R.id.tv_first_indicator);
            mTextChat = itemView.findViewById(R.id.tv_chat);

            time = itemView.findViewById(R.id.time);
            stateIndicator = itemView.findViewById(R.id.state);

            mTextDate = itemView.findViewById(R.id.tv_date);
            mImageSenderAvatar = itemView.findViewById(R.id.iv_sender);
            mChatFrom = itemView.findViewById(R.id.chat_from);
            tvNameSender = itemView.findViewById(R.id.tv_name_sender);
            spacer = itemView.findViewById(R.id.spacer);

            // Both the row and the text view route taps and long taps to this holder, so selection
            // works even when the tap lands on the text.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            if (mTextChat != null) {
                mTextChat.setOnClickListener(this);
                mTextChat.setOnLongClickListener(this);
                defaultTextColor = mTextChat.getTextColors();
            }
        }


        private void showFirstTextIndicator(boolean showIt) {
            if (textFirstChatIndicator == null) {
                return;
            }
            if (showIt) {
                textFirstChatIndicator.setVisibility(View.VISIBLE);
            } else {
                textFirstChatIndicator.setVisibility(View.GONE);
            }
        }

        public void bind(PeldavikComment peldavikComment) {
        }

        /**
         * Order matters: the sender or state is drawn first, then time and highlight. componentSet
         * runs last so link handling reflects the current selection.
         */
        private void componentBind(PeldavikComment peldavikComment) {
            checkMyMessage(peldavikComment);
            setDataMessage(peldavikComment);
            checkSelectedComment(peldavikComment);
            componentSet();
        }

        /**
         * Own messages get a state icon; others get the sender name. A row never gets both from
         * here.
         */
        private void checkMyMessage(PeldavikComment peldavikComment) {
            if (peldavikComment.getSenderEmail().equals(emailAccount)) {
                renderState(peldavikComment);
            } else if (tvNameSender != null) {
                futureSetText(peldavikComment.getSender(), tvNameSender);
            }
        }

        private void setDataMessage(PeldavikComment peldavikComment) {
            // System events have no time label.
            if (time != null && peldavikComment.getType() != PeldavikComment.Type.SYSTEM_EVENT) {
                CharSequence dateTime = MulticahnnelDateUtils.getTimeStringFromDate(peldavikComment.getTime());

                futureSetText(dateTime, time);
            }
        }

        private void checkSelectedComment(PeldavikComment peldavikComment) {
            // Selected or highlighted rows get a translucent black overlay at alpha 50 of 255, and
            // any other row has its background cleared. Clearing it matters because recycled
            // holders would otherwise keep the last comment's highlight.
            if (!peldavikComment.isSelected() && !peldavikComment.isHighlighted()) {
                itemView.setBackground(null);
            } else {
                Drawable drawable = new ColorDrawable(ContextCompat.getColor(PeldavikCore.getApps(), R.color.peldavik_transparent_black));
                drawable.setAlpha(50);
                itemView.setBackground(drawable);
            }
        }

        /**
         * Returns needToShow even when the layout has no date view, so the caller's avatar
         * decision still follows the date rule.
         */
        private boolean setNeedToShowDate(Boolean needToShow, Date date) {
            if (mTextDate != null) {
                if (needToShow) {
                    futureSetText(MulticahnnelDateUtils.toFullDate(date), mTextDate);
                    mTextDate.setVisibility(View.VISIBLE);
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                } else {
                    mTextDate.setVisibility(View.GONE);
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                }
            }

            return needToShow;
        }

        private void showFirstMessageIndicator(boolean needToShow, SortedList<PeldavikComment> peldavikComments, int position) {
            // For the last row needToShow is always true, so the short circuit keeps position + 1
            // from being read past the end. The avatar also shows when the older neighbour is a
            // card, carousel or system event.
            if (needToShow ||
                    peldavikComments.get(position + 1).getType().equals(PeldavikComment.Type.CARD) ||
                    peldavikComments.get(position + 1).getType().equals(PeldavikComment.Type.CAROUSEL) ||
                    peldavikComments.get(position + 1).getType().equals(PeldavikComment.Type.SYSTEM_EVENT)) {
                setChatFromAndSenderAvatar(true, peldavikComments.get(position).getSenderAvatar());

            } else {
                // Otherwise the avatar shows only when the older neighbour has a different sender.
                // In a run from one sender, only the oldest row of the run carries the name and
                // avatar.
                boolean isSameSender = peldavikComments.get(position).getSenderEmail().equals(peldavikComments.get(position + 1).getSenderEmail());
                setChatFromAndSenderAvatar(!isSameSender, peldavikComments.get(position).getSenderAvatar());

            }
        }

        /**
         * Handles every combination of the chat-from and name views being present while the avatar
         * view exists. When the avatar view is null nothing changes. The avatar is rendered only
         * after being made visible, because renderSenderAvatar checks visibility.
         */
        private void setChatFromAndSenderAvatar(boolean show, String senderAvatar) {
            if (mChatFrom != null && tvNameSender != null && mImageSenderAvatar != null && show) {
                mChatFrom.setVisibility(View.VISIBLE);
                tvNameSender.setVisibility(View.VISIBLE);
                mImageSenderAvatar.setVisibility(View.VISIBLE);

                renderSenderAvatar(senderAvatar);

            } else if (mChatFrom != null && tvNameSender != null && mImageSenderAvatar != null && !show) {
                tvNameSender.setVisibility(View.GONE);
                mChatFrom.setVisibility(View.GONE);
                mImageSenderAvatar.setVisibility(View.GONE);

            } else if (mChatFrom != null && tvNameSender == null && mImageSenderAvatar != null && show) {
                mChatFrom.setVisibility(View.VISIBLE);
                mImageSenderAvatar.setVisibility(View.VISIBLE);

                renderSenderAvatar(senderAvatar);

            } else if (mChatFrom != null && tvNameSender == null && mImageSenderAvatar != null && !show) {
                mChatFrom.setVisibility(View.GONE);
                mImageSenderAvatar.setVisibility(View.GONE);

            } else if (mChatFrom == null && tvNameSender == null && mImageSenderAvatar != null && show) {
                mImageSenderAvatar.setVisibility(View.VISIBLE);

                renderSenderAvatar(senderAvatar);

            } else if (mChatFrom == null && tvNameSender == null && mImageSenderAvatar != null && !show) {
                mImageSenderAvatar.setVisibility(View.GONE);

            } else if (mChatFrom == null && tvNameSender != null && mImageSenderAvatar != null && show) {
                tvNameSender.setVisibility(View.VISIBLE);
                mImageSenderAvatar.setVisibility(View.VISIBLE);
                renderSenderAvatar(senderAvatar);

            } else if (mChatFrom == null && tvNameSender != null && mImageSenderAvatar != null && !show) {
                tvNameSender.setVisibility(View.GONE);
                mImageSenderAvatar.setVisibility(View.GONE);
            }
        }

        private void renderSenderAvatar(String senderAvatar) {
            // Hidden avatars are not loaded.
            if (mImageSenderAvatar != null && mImageSenderAvatar.getVisibility() == View.VISIBLE) {
                ImageManager.renderAvatar(senderAvatar, mImageSenderAvatar, false);
            }
        }

        private void renderState(PeldavikComment peldavikComment) {
            if (stateIndicator != null && messageState != peldavikComment.getState()) {
                messageState = peldavikComment.getState();

                int ic;
                int color;

                // Pending and sending share the clock icon, while delivered and read share the
                // read icon and differ only in tint. Any other state gets the failed icon in red.
                switch (peldavikComment.getState()) {
                    case PeldavikComment.STATE_PENDING:
                        ic = R.drawable.ic_peldavik_info_time;
                        color = R.color.pending_message;
                        break;
                    case PeldavikComment.STATE_SENDING:
                        ic = R.drawable.ic_peldavik_info_time;
                        color = R.color.pending_message;
                        break;
                    case PeldavikComment.STATE_ON_PELDAVIK:
                        ic = R.drawable.ic_peldavik_sending;
                        color = R.color.pending_message;
                        break;
                    case PeldavikComment.STATE_DELIVERED:
                        ic = R.drawable.ic_peldavik_read;
                        color = R.color.pending_message;
                        break;
                    case PeldavikComment.STATE_READ:
                        ic = R.drawable.ic_peldavik_read;
                        color = R.color.colorPrimary;
                        break;
                    default:
                        ic = R.drawable.ic_peldavik_sending_failed;
                        color = R.color.peldavik_red;
                }
                setBagroundState(ic, color);
            }
        }

        private void setBagroundState(int ic, int color) {
            // The drawable is wrapped before tinting so the tint is applied through
            // DrawableCompat. getDrawable's result is required non-null.
            Drawable bagroundDrawable = DrawableCompat.wrap(Objects.requireNonNull(
                    ContextCompat.getDrawable(itemView.getContext(), ic)));
            DrawableCompat.setTint(bagroundDrawable,
                    ContextCompat.getColor(itemView.getContext(), color));
            stateIndicator.setBackground(bagroundDrawable);
        }

        @Override
        public void onClick(View v) {
            // Clicks from other child views that use this holder as their listener are ignored
            // here.
            if (v.equals(itemView) || v.equals(mTextChat)) {
                onItemClicked(v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return onLongItemClicked(v);
        }

        /**
         * Consumes the long click only when a listener is set. A position below 0, meaning the
         * holder is not bound to an adapter position, skips the callback but still refreshes link
         * handling.
         */
        boolean onLongItemClicked(View v) {
            if (longItemClickListener != null) {
                int position = getAbsoluteAdapterPosition();
                if (position >= 0) {
                    longItemClickListener.onItemLongClick(v, position);
                }
                componentSet();
                return true;
            }
            return false;
        }

        protected void onItemClicked(View v) {
            if (itemClickListener != null) {
                int position = getAbsoluteAdapterPosition();
                if (position >= 0) {
                    itemClickListener.onItemClick(v, position);
                }
                componentSet();
            }
        }

        protected boolean isSlectedMessages() {
            return !selectedComments.isEmpty();
        }

        /**
         * With any comment selected, links are disabled so taps go to selection. Links are
         * restored only when the text view reports not clickable.
         */
        private void componentSet() {
            if (mTextChat == null) {
                return;
            }
            if (isSlectedMessages()) {
                mTextChat.setLinksClickable(false);
                mTextChat.setMovementMethod(null);
            } else if (!mTextChat.isClickable()) {
                mTextChat.setLinksClickable(true);
                mTextChat.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Text layout is computed in the background by PrecomputedTextCompat with the view's
         * current metrics, and applied through setTextFuture. Passing a null executor lets the
         * library use its default.
         */
        protected void futureSetText(CharSequence text, AppCompatTextView textView) {
            Future<PrecomputedTextCompat> future = PrecomputedTextCompat.getTextFuture
                    (text, textView.getTextMetricsParamsCompat(), null);
            textView.setTextFuture(future);
        }

        protected CharSequence generateSessionReply(
                AppCompatTextView textView,
                View chatRight,
                String message) {
            // Null or empty input returns an empty string and leaves the view's colours as they
            // are.
            if (message == null || message.isEmpty()) {
                return "";
            }

            // The marker text splits the message. What comes before it is the reply body, and the
            // marker onward is rendered smaller below a separator line.
            int start = message.indexOf("This message was sent on previous session by");
            if (start > -1) {
                ColorStateList backgroundColor = ContextCompat.getColorStateList(itemView.getContext(), R.color.session_reply);
                ColorStateList textColor = ContextCompat.getColorStateList(itemView.getContext(), R.color.white);

                textView.setTextColor(textColor);
                textView.setLinkTextColor(textColor);
                textView.setBackgroundTintList(backgroundColor);
                if (chatRight != null) {
                    chatRight.setBackgroundTintList(backgroundColor);
                }

                // Newlines become <br/> because the text is parsed as HTML. For example,
                // "Hi\nthere This message was sent on previous session by someone" gives
                // "Hi<br/>there ", then the separator and two breaks, then the marker part in
                // small text.
                String originalMessage = message.substring(0, start).replaceAll("(\r\n|\n)", "<br/>");
                String sessionReply = message.substring(start).replaceAll("(\r\n|\n)", "<br/>");

                String textMessage = originalMessage +
                        "&#x2015;&#x2015;&#x2015;" +
                        "<br/><br/>" +
                        "<small>" + sessionReply + "</small>";
                return Html.fromHtml(textMessage);
            } else {
                // Resets the session colours, since a recycled holder may have drawn a session
                // reply before.
                textView.setTextColor(defaultTextColor);
                textView.setLinkTextColor(defaultTextColor);
                textView.setBackgroundTintList(null);
                if (chatRight != null) {
                    chatRight.setBackgroundTintList(null);
                }
                return message;
            }
        }


        /**
         * No-op in the base class; the adapter calls it on recycle, so holders with background
         * work override it.
         */
        protected void killThreadProcess() {
        }

        /**
         * No-op in the base class. It receives the player id allowed to keep playing; audio
         * holders override it.
         */
        public void stopAudio(long globalPlayerId) {
        }
    }

    /**
     * Callbacks from the adapter to its host: after batch and single adds, when a removal event
     * arrives in an unresolved room, and for audio coordination.
     */
    public interface ChatMessageAdapterView {
        void afterAdapterFirstSetMessage(boolean scrollToFirst);

        void afterAdapterSetMessage();

        void isRemoveRoom();

        void stopAnotherAudio(PeldavikComment peldavikComment);
    }
}

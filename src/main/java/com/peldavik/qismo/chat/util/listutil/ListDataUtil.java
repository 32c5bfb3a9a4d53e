/*
 * Turns chat room objects into DataList rows for a chat list screen and decides which badge, time
 * label and WhatsApp window state each row carries. Both generateDataMessage overloads build the
 * DataList inside an Rx chain on the IO scheduler, then pass the result or any thrown error to the
 * ChatListView on the Android main thread. The SDK-room path fills room options through
 * generateJson, then the last-message text and its time; the CustomerRoom path derives time and
 * window state through setFilterTime. One subscription field holds the latest chain, and onDetach
 * unsubscribes it.
 */
package com.peldavik.qismo.chat.util.listutil;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.model.DataList;
import com.peldavik.qismo.chat.ui.common.ChatListView;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikRawDataExtractor;
import com.peldavik.sdk.chat.core.util.PeldavikTextUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ListDataUtil implements ListUtil {
    /**
     * Values stored through setWaRoomTime: in this class an expired WhatsApp window is recorded as
     * DATE_IS_YESTERDAY, an expiring one as DATE_IS_TODAY, and every other case as DATE_IS_BEFORE.
     */
    public static final int DATE_IS_BEFORE = 0;
    public static final int DATE_IS_TODAY = 1;
    public static final int DATE_IS_YESTERDAY = 2;
    public static final int DATE_IS_AFTER = 3;

    private final ChatListView view;
    /**
     * Holds the chain from the most recent generateDataMessage call; each call overwrites it, and
     * onDetach unsubscribes whatever it holds at that moment.
     */
    private Subscription subscribGenerateData;

    public ListDataUtil(ChatListView view) {
        this.view = view;
    }

    public static @Nullable
    String getRoomBadge(String roomBadges){
        int pos = -1;

        if (roomBadges != null )
            pos = roomBadges.lastIndexOf(".");

        if (pos > -1){
            if (roomBadges.startsWith("http")) {
                if (roomBadges.substring(pos).equalsIgnoreCase(".svg")) {
                    return null;
                } else {
                    return roomBadges;
                }
            }
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "WA" or any unlisted code falls to the
     * custom-channel badge; a null code throws from the string switch.
     */
    public static void setPlatformType(@NonNull String roomBadge, @NonNull ImageView imageView) {
        switch (roomBadge) {
            case "wa":
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.whatsapp_badge));
                break;
            case "telegram":
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.telegram_badge));
                break;
            case "fb":
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.messenger_badge));
                break;
            case "ig":
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.instagram_badge));
                break;
            case "line":
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.line_badge));
                break;
            case "peldavik":
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.peldavik_badge));
                break;
            default:
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(),
                        R.drawable.custom_channel_badge));
                break;
        }
    }

    @Override
    public void generateDataMessage(PeldavikChatRoom item) {
        // The lambda reads item from the method parameter, which is the same object that just
        // emits, so itemData and item are interchangeable. Any exception thrown inside map ends
        // the chain and reaches showErrorMessage instead of onDataReady.
        subscribGenerateData = Observable.just(item).
                map(itemData -> {
                    DataList dataList = new DataList();
                    dataList.setIdChatRoom(item.getId());
                    dataList.setRoomName(item.getName());
                    dataList.setAvatarUrl(item.getAvatarUrl());
                    dataList.setUnreadCount(item.getUnreadCount());

                    // generateJson changes and returns the same DataList instance, so dataListNew
                    // and dataList are one object.
                    DataList dataListNew = generateJson(dataList, item.getOptions());

                    // Without a last comment the sender becomes "" and neither the last message
                    // nor the time is set.
                    if (item.getLastComment() != null) {
                        dataListNew.setSenderName(item.getLastComment().getSender());
                        // setLastMessage fills the preview text and type first, then setDataTime
                        // formats the last comment's time onto the same object.
                        dataListNew = setDataTime(setLastMessage(dataListNew, item), item.getLastComment().getTime());
                    } else {
                        dataListNew.setSenderName("");
                    }
                    return dataListNew;
                }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> view.onDataReady(response),
                        error -> view.showErrorMessage(error));
    }

    @Override
    public void generateDataMessage(CustomerRoom item) {
        // Unlike the SDK-room overload, no unread count or last-message text is set; besides the
        // copied fields, only what setFilterTime derives is added.
        subscribGenerateData = Observable.just(item).
                map(itemData -> {
                    DataList dataList = new DataList();
                    dataList.setIdChatRoom(item.getId());
                    dataList.setRoomName(item.getName());
                    dataList.setSenderName(item.getLastCommentSender());
                    dataList.setResolved(item.isResolved());
                    dataList.setAvatarUrl(item.getUserAvatarUrl());
                    return setFilterTime(dataList, item);
                }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> view.onDataReady(response),
                        error -> view.showErrorMessage(error));
    }

    /**
     * Returns the list unchanged when there is no last comment. Each branch starts from "" and
     * appends, so a null message from the comment ends up as the text "null" through string
     * concatenation.
     */
    public DataList setLastMessage(DataList dataList, PeldavikChatRoom item) {
        // set last message
        String lastMessage;
        if (item.getLastComment() == null) {

            return dataList;
        } else {
            switch (item.getLastComment().getType()) {
                case IMAGE:
                    lastMessage = "";
                    lastMessage += PeldavikTextUtil.getString(R.string.peldavik_send_attachment);
                    dataList.setType(PeldavikComment.Type.IMAGE);
                    break;
                case CAROUSEL:
                    lastMessage = "";
                    try {
                        // A carousel preview is the first card's title, which optString turns into
                        // "" when missing; an empty or absent cards array, or a JSONException,
                        // gives the generic carousel text.
                        JSONObject payload = PeldavikRawDataExtractor.getPayload(item.getLastComment());
                        JSONArray cards = payload.optJSONArray("cards");

                        if (cards != null && cards.length() > 0) {
                            JSONObject card = cards.optJSONObject(0);
                            lastMessage += card.optString("title");
                        } else {
                            lastMessage += PeldavikTextUtil.getString(R.string.peldavik_send_a_carousel);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lastMessage += PeldavikTextUtil.getString(R.string.peldavik_send_a_carousel);
                    }
                    dataList.setType(PeldavikComment.Type.CAROUSEL);
                    break;
                case FILE:
                    lastMessage = "";
                    lastMessage += PeldavikTextUtil.getString(R.string.peldavik_send_attachment);
                    dataList.setType(PeldavikComment.Type.FILE);
                    break;
                case CUSTOM:
                    lastMessage = "";
                    lastMessage += PeldavikTextUtil.getString(R.string.peldavik_send_sticker);
                    dataList.setType(PeldavikComment.Type.CUSTOM);
                    break;
                case SYSTEM_EVENT:
                    lastMessage = "";
                    lastMessage += item.getLastComment().getMessage();
                    dataList.setType(PeldavikComment.Type.SYSTEM_EVENT);
                    break;
                case REPLY:
                    lastMessage = "";
                    // The reply text is shown only when a caption is present; an empty or null
                    // caption gives the generic reply string.
                    lastMessage += TextUtils.isEmpty(item.getLastComment().getCaption()) ?
                            PeldavikTextUtil.getString(R.string.peldavik_send_reply) :
                            item.getLastComment().getMessage();
                    dataList.setType(PeldavikComment.Type.REPLY);
                    break;
                // Types without their own case, such as AUDIO or BUTTONS here, are stored as TEXT;
                // attachments among them still show the attachment string.
                default:
                    lastMessage = "";
                    lastMessage += item.getLastComment().isAttachment() ?
                            PeldavikTextUtil.getString(R.string.peldavik_send_attachment) :
                            item.getLastComment().getMessage();
                    dataList.setType(PeldavikComment.Type.TEXT);
                    break;
            }
        }
        dataList.setLastMessage(lastMessage);
        return dataList;
    }

    /**
     * Works on a single comment and sets no type. It treats IMAGE, FILE, CUSTOM and AUDIO all as
     * attachments, uses a fixed carousel string without reading the cards, and has its own BUTTONS
     * text.
     */
    public static String setLastMessage(PeldavikComment comment) {
        switch (comment.getType()) {
            case IMAGE:
            case FILE:
            case CUSTOM:
            case AUDIO:
                return PeldavikTextUtil.getString(R.string.peldavik_send_attachment);
            case SYSTEM_EVENT:
                return comment.getMessage();
            case CAROUSEL:
                return PeldavikTextUtil.getString(R.string.peldavik_send_carousel);
            case REPLY:
                return TextUtils.isEmpty(comment.getCaption()) ?
                        PeldavikTextUtil.getString(R.string.peldavik_send_reply) :
                        comment.getMessage();
            case BUTTONS:
                return PeldavikTextUtil.getString(R.string.peldavik_send_button);
            default:
                return comment.isAttachment() ?
                        PeldavikTextUtil.getString(R.string.peldavik_send_attachment) :
                        comment.getMessage();
        }
    }

    /**
     * Chooses today's time format, the yesterday format, or a full date format for every other
     * day; date must be non-null.
     */
    public  DataList setDataTime(DataList dataList, Date date) {
        // set date
        if (DateUtils.isToday(date.getTime())) {
            dataList.setTime(MulticahnnelDateUtils.getTodayTimeline(date));
        } else {
            if (MulticahnnelDateUtils.isYesterday(date)) {
                dataList.setTime(MulticahnnelDateUtils.getDayStringFromDateTimeline(date));
            } else {
                dataList.setTime(MulticahnnelDateUtils.getDateStringMulhichanelFromDate(date));
            }
        }
        return dataList;
    }

    private DataList generateJson(DataList dataList, JSONObject roomOptions){
        // set data waiting
        if (roomOptions == JSONObject.NULL) {
            dataList.setWithOptions(false);
        } else {
            dataList.setWithOptions(true);
            dataList.setWaiting(roomOptions.optBoolean("is_waiting"));
            dataList.setResolved(roomOptions.optBoolean("is_resolved"));
            // For "wa" and "wabox" the last customer timestamp sets the window state: expired
            // gives DATE_IS_YESTERDAY, expiring gives DATE_IS_TODAY, otherwise DATE_IS_BEFORE.
            // Other channels get DATE_IS_BEFORE and leave the group flag untouched.
            if (roomOptions.optString("channel").equals("wa") || roomOptions.optString("channel").equals("wabox")) {
                Date date = MulticahnnelDateUtils.getDateTimeMultichannel(roomOptions.optString("last_customer_timestamp"));
                if (MulticahnnelDateUtils.waIsExpired(date.getTime())) {
                    dataList.setWaRoomTime(DATE_IS_YESTERDAY);
                } else {
                    if (MulticahnnelDateUtils.waIsExpiring(date.getTime())) {
                        dataList.setWaRoomTime(DATE_IS_TODAY);
                    } else {
                        dataList.setWaRoomTime(DATE_IS_BEFORE);
                    }
                }
                boolean waGroup = false;
                if (roomOptions.optString("room_type").equals("wa_group")) {
                    waGroup = true;
                }
                dataList.setWaGroup(waGroup);
            } else {
                dataList.setWaRoomTime(DATE_IS_BEFORE);
            }

            // optString gives "" for a missing key and "null" for a JSON null, so both are handled
            // below. The badge is kept only under the same rules as getRoomBadge: a dot, an "http"
            // prefix and no ".svg" tail.
            String roomBadges = roomOptions.optString("room_badge");

            int pos = -1;
            if (roomBadges != null )
                pos = roomBadges.lastIndexOf(".");
            if (roomBadges != null && pos > -1) {
                if (roomBadges != null && (roomBadges.equals("null") || roomBadges.equals("") || !roomBadges.startsWith("http"))) {
                    dataList.setRoomBadge(null);
                } else {
                    if (roomBadges.substring(pos).equalsIgnoreCase(".svg")) {
                        dataList.setRoomBadge(null);
                    } else {
                        if (roomBadges.startsWith("http")) {
                            dataList.setRoomBadge(roomBadges);
                        }
                    }
                }
            } else {
                dataList.setRoomBadge(null);
            }

            // Stored as a string, "" when the key is absent.
            dataList.setHandleBot(roomOptions.optString("is_handled_by_bot"));
        }
        return dataList;
    }

    /**
     * The shown time prefers the last comment timestamp and falls back to the last customer
     * timestamp; with neither, the list is returned with no time, timestamp or window state.
     */
    private DataList setFilterTime(DataList dataList, CustomerRoom item) {
        if (item.getLastCustomerTimestamp() != null || item.getLastCommentTimestamp() != null) {
            // set date
            Date date;
            if (item.getLastCommentTimestamp() != null) {
                date = MulticahnnelDateUtils.getDateTimeMultichannel(item.getLastCommentTimestamp());
            } else {
                date = MulticahnnelDateUtils.getDateTimeMultichannel(item.getLastCustomerTimestamp());
            }
            dataList.setTimeStamp(date);

            if (DateUtils.isToday(date.getTime())) {
                dataList.setTime(MulticahnnelDateUtils.getTodayTimeline(date));
            } else {
                if (MulticahnnelDateUtils.isYesterday(date)) {
                    dataList.setTime(MulticahnnelDateUtils.getDayStringFromDateTimeline(date));
                } else {
                    dataList.setTime(MulticahnnelDateUtils.getDateStringMulhichanelFromDate(date));
                }
            }

            // Source and room type must be non-null here, since equals is called on them.
            if (item.getSource().equals("wa") || item.getSource().equals("wabox")) {
                // WhatsApp groups return early, with the window state left unset.
                if (item.getRoomType().equals("group")) {
                    dataList.setWaGroup(true);
                    return dataList;
                }
                // The window state always uses the last customer timestamp, even when the shown
                // time came from the last comment.
                date = MulticahnnelDateUtils.getDateTimeMultichannel(item.getLastCustomerTimestamp());
                if (MulticahnnelDateUtils.waIsExpired(date.getTime())) {
                    dataList.setWaRoomTime(DATE_IS_YESTERDAY);
                } else {
                    if (MulticahnnelDateUtils.waIsExpiring(date.getTime())) {
                        dataList.setWaRoomTime(DATE_IS_TODAY);
                    } else {
                        dataList.setWaRoomTime(DATE_IS_BEFORE);
                    }
                }
            } else {
                dataList.setWaRoomTime(DATE_IS_BEFORE);
            }
        }
        return dataList;
    }

    @Override
    public void renderRoomBadge(String roomBadges, ImageView ivRoomBadges) {
        ImageManager.renderRoomBadge(roomBadges, ivRoomBadges);
    }

    @Override
    public void renderAvatar(String imageUrl, ImageView ivAvatar) {
        // The true flag is passed through to ImageManager unchanged.
        ImageManager.renderAvatar(imageUrl, ivAvatar, true);
    }

    @Override
    public void onDetach() {
        // The null check lets onDetach run even when no chain was ever started.
        if (subscribGenerateData != null) {
            subscribGenerateData.unsubscribe();
        }
    }
}

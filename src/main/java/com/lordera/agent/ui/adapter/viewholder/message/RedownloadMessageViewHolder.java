/*
 * Text-message holder for redownload notices, which appends a "File from sender on date" summary
 * and styles the bubble by view type. For the BEFORE type the constructor underlines a link and
 * installs a tap handler. That handler parses buttons from the bound comment's extra payload,
 * takes the first postback button, and passes a postback comment built from its label and payload
 * to redownloadClickListener. The tap reads the field set by bind, so bind must run first.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnItemRedownloadClickListener;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedownloadMessageViewHolder extends TextMessageViewHolder {

    private final TextView mTextRedownloadDetail;
    /**
     * Set in bind and read by the link handler, so that handler always acts on the most recently
     * bound comment.
     */
    private PeldavikComment peldavikComment;
    private final int type;

    public RedownloadMessageViewHolder(View itemView, String account, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener, OnItemRedownloadClickListener redownloadClickListener, List<PeldavikComment> selectedComments, int type) {
        super(itemView, account, itemClickListener, itemLongClickListener, selectedComments);
        this.type = type;

        mTextRedownloadDetail = itemView.findViewById(R.id.tv_redownload_detail);
        // Only the BEFORE type has a link. For other types tv_redownload is never looked up.
        if(type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_BEFORE) {
            TextView mTextRedownloadUrl = itemView.findViewById(R.id.tv_redownload);
            mTextRedownloadUrl.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            mTextRedownloadUrl.setOnClickListener(view -> {
                try {
                    // A payload that fails to parse or has no buttons array throws JSONException,
                    // which is printed, and nothing is sent.
                    JSONObject jsonPayload = new JSONObject(peldavikComment.getExtraPayload());
                    JSONArray buttons = jsonPayload.getJSONArray("buttons");
                    JSONObject topic = getTopicToPostBack(buttons);
                    if (topic == null) {
                        return;
                    }
                    // This local variable shadows the field. The room id comes from
                    // this.peldavikComment, and the new postback comment is the one handed on.
                    PeldavikComment peldavikComment = PeldavikComment.generatePostBackMessage(this.peldavikComment.getRoomId(), topic.getString("label"), topic.getJSONObject("payload").toString());
                    redownloadClickListener.onItemRedownloadClick(view, peldavikComment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Sets the detail icon and colour and the caption colour. BEFORE notices are centred and the
     * others start-aligned.
     */
    private void setup(int icon, int iconTint, int message){
        mTextRedownloadDetail.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(itemView.getContext(), icon), null, null, null);
        mTextRedownloadDetail.setTextColor(ContextCompat.getColor(itemView.getContext(), iconTint));
        mTextChat.setTextColor(ContextCompat.getColor(itemView.getContext(), message));
        mTextChat.setGravity(type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_BEFORE ?Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        this.peldavikComment = peldavikComment;
        String s = peldavikComment.getMessage();

        // The summary starts with a space and is empty when the payload has no "payload" object or
        // fails to parse.
        s = s + creteMessage(peldavikComment.getExtraPayload());

        // The ME and FRIEND types use the secondary icon with white text and the customer string.
        // Every other type uses the primary colours and the once string.
        if ((type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_ME || type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_FRIEND)) {
            setTextDetail(R.string.redownload_customer);
            setup(R.drawable.ic_redownload_alert_secondary, R.color.white, R.color.white);
        }else {
            setTextDetail(R.string.redownload_once);
            setup(R.drawable.ic_redownload_alert, R.color.colorPrimary, R.color.color_message);
        }

        mTextChat.setText(s);
    }

    /**
     * For example, {"payload":{"sender":"Bob","timestamp":1700000000}} gives " File from Bob on
     * <date>". The seconds value is multiplied by 1000L so the product is a long.
     */
    private String creteMessage(String extraPayload){
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(extraPayload);
            if (jsonObject.has("payload")) {
                JSONObject payload = jsonObject.getJSONObject("payload");
                String sender = payload.optString("sender");
                message = " File from " + sender + " on " + MulticahnnelDateUtils.getDateStringMulhichanelRedownload(new Date(payload.optInt("timestamp", 0) * 1000L));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    private void setTextDetail(int text){
        mTextRedownloadDetail.setText(itemView.getContext().getString(text));
    }

    /**
     * Returns the first button whose type is "postback". It returns null for an empty array or
     * when none match, and entries that fail to read are skipped.
     */
    private JSONObject getTopicToPostBack(JSONArray buttons) {
        JSONObject topic = null;
        int buttonsCount = buttons.length();
        if (buttonsCount < 1) {
            return null;
        }

        for (int i = 0; i < buttonsCount; i++) {
            try {
                JSONObject buttonJson = buttons.getJSONObject(i);
                // This local variable shadows the view-type field and holds only the button's type
                // string.
                String type = buttonJson.optString("type", "");
                if ("postback".equals(type)) {
                    topic = buttonJson;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return topic;
    }

}

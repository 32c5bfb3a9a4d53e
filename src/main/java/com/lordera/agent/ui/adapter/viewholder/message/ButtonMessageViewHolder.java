/*
 * Renders a chat message with text, a time label and a row of buttons built from the "buttons"
 * array in the comment's extra payload. bind runs the base bind, rebuilds the buttons, then sets
 * text and time. "postback" buttons go to the click listener supplied by the adapter, "link"
 * buttons open their payload URL in a Custom Tab, and entries of any other type are skipped.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.adapter.viewholder.message.component.ChatButtonView;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonMessageViewHolder extends ChatMessageAdapter.MessageViewHolder {

    private final ViewGroup buttonsContainer;
    /**
     * Shared handler for postback buttons, supplied by the adapter; link buttons use their own
     * listener.
     */
    private final ChatButtonView.ChatButtonClickListener chatButtonClickListener;
    private final ViewGroup messageContainer;
    private final AppCompatTextView textContent;
    private final AppCompatTextView textTime;

    public ButtonMessageViewHolder(View itemView, String currentUserEmail,
                                   ChatButtonView.ChatButtonClickListener chatButtonClickListener,
                                   OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener,
                                   List<PeldavikComment> selectedComments) {
        super(itemView, currentUserEmail, onItemClickListener, onItemLongClickListener, selectedComments);
        this.chatButtonClickListener = chatButtonClickListener;
        buttonsContainer = itemView.findViewById(R.id.buttons_container);
        messageContainer = itemView.findViewById(R.id.message);
        textContent = itemView.findViewById(R.id.contents);
        textTime = itemView.findViewById(R.id.time);
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        super.bind(peldavikComment);
        // A payload that cannot be parsed is logged and earlier buttons are cleared. The text and
        // time are still shown.
        try {
            setUpButtons(new JSONObject(peldavikComment.getExtraPayload()).getJSONArray("buttons"));
        } catch (JSONException e) {
            buttonsContainer.removeAllViews();
            e.printStackTrace();
        }
        // Text and time are set after the buttons, so a bad payload still shows them.
        futureSetText(peldavikComment.getMessage(), textContent);
        futureSetText(peldavikComment.getTime().toString(), textTime);
    }

    private void setUpButtons(JSONArray buttons) {
        // Old buttons are removed first so that a recycled holder does not add buttons to the ones
        // from an earlier comment. An empty array returns here and leaves the container's
        // visibility unchanged.
        buttonsContainer.removeAllViews();
        int total = buttons.length();
        if (total < 1) {
            return;
        }

        List<ChatButtonView> chatButtonViews = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            try {
                // A malformed entry is logged and skipped, and the loop goes on with the rest. For
                // entries typed postback, link and call, two views are built.
                JSONObject button = buttons.getJSONObject(i);
                String type = button.optString("type", "");

                if ("postback".equals(type)) {
                    ChatButtonView chatButtonView = new ChatButtonView(buttonsContainer.getContext(), button);
                    chatButtonView.setChatButtonClickListener(chatButtonClickListener);
                    chatButtonViews.add(chatButtonView);
                } else if ("link".equals(type)) {
                    ChatButtonView chatButtonView = new ChatButtonView(buttonsContainer.getContext(), button);
                    // The link listener reads the URL from the button's payload object when it is
                    // clicked, not when it is built.
                    chatButtonView.setChatButtonClickListener(button1 -> openLink(button1.optJSONObject("payload").optString("url")));
                    chatButtonViews.add(chatButtonView);
                }
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }

        for (int i = 0; i < chatButtonViews.size(); i++) {
            // Every button gets the font color from the application context before it is added.
            chatButtonViews.get(i).getButton().setTextColor(
                    ContextCompat.getColor(PeldavikCore.getApps(), R.color.font_color)
            );
            buttonsContainer.addView(chatButtonViews.get(i));
        }

        // The container is made visible whenever the array had entries, even if every entry was
        // skipped.
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    private void openLink(String url) {
        // Builds a Custom Tab with the primary color toolbar, page title, default share item and
        // URL bar hiding, then launches the URL with the container's context.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(PeldavikCore.getApps(), R.color.colorPrimary))
                .setShowTitle(true)
                .addDefaultShareMenuItem()
                .enableUrlBarHiding()
                .build();

        customTabsIntent.launchUrl(buttonsContainer.getContext(), Uri.parse(url));
    }
}

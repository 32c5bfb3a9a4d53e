/*
 * Renders a card message whose extra payload is a JSON object: a clickable background that opens
 * the card's url in a Custom Tab, a title, a description, a row of buttons and an image. bind
 * parses the payload and passes it to render, which fills each view and rebuilds the button row
 * through setUpButtons. Postback buttons report to the listener given at construction. Link
 * buttons open their own url through the same openLink path as the background. JSON errors are
 * printed and leave the affected part unrendered.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.adapter.viewholder.message.component.ChatButtonView;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.util.config.ColorUtil;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardMessageViewHolder extends ChatMessageAdapter.MessageViewHolder{
    private final View background;
    private final ImageView imageView;
    private final AppCompatTextView titleView;
    private final AppCompatTextView descriptionView;
    private final LinearLayout buttonsContainer;
    private ChatItemClickListener itemClickListener;
    /**
     * Passed to every postback button built in setUpButtons; link buttons get their own listener
     * instead.
     */
    private ChatButtonView.ChatButtonClickListener chatButtonClickListener;

    public CardMessageViewHolder(View itemView, String emailAccount, ChatButtonView.ChatButtonClickListener chatButtonClickListener,
                                 ChatItemClickListener itemClickListener, OnItemClickListener listener,
                                 OnItemLongClickListener longClickListener, List<PeldavikComment> selectedComments) {
        super(itemView, emailAccount, listener, longClickListener, selectedComments);
        background = itemView.findViewById(R.id.background);
        imageView = itemView.findViewById(R.id.thumbnail);
        titleView = itemView.findViewById(R.id.tvTitle);
        descriptionView = itemView.findViewById(R.id.description);
        buttonsContainer = itemView.findViewById(R.id.buttons_container);
        setChatItemClickListener(itemClickListener);
        setChatButtonClickListener(chatButtonClickListener);
    }

    @Override
    public void bind(PeldavikComment comment) {
        try {
            // getExtraPayload must hold a JSON object; if it does not, the exception is printed
            // and render is skipped, so the views keep what an earlier bind put in them.
            JSONObject payload = new JSONObject(comment.getExtraPayload());
            render(payload, comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void render(JSONObject payload, PeldavikComment comment) {
        background.setOnClickListener(view->{
            // optString yields an empty string when the payload has no url, and that empty string
            // is still parsed and launched.
            openLink(payload.optString("url"));
        });

        futureSetText(payload.optString("title"), titleView);
        titleView.setTextColor(ContextCompat.getColor(PeldavikCore.getApps(), R.color.font_color));


        futureSetText(payload.optString("description", ""), descriptionView);

        // Cleared here as well as in setUpButtons because a payload with no buttons array throws
        // before setUpButtons runs, and the old buttons would otherwise stay.
        buttonsContainer.removeAllViews();
        try {
            setUpButtons(payload.getJSONArray("buttons"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The comment's unique id goes to ImageManager along with the image url; an empty string
        // is passed when the payload has no image.
        ImageManager.renderImageMessage(payload.optString("image", ""), imageView, comment.getUniqueId(), false);
    }

    private void openLink(String url) {
        // The toolbar takes the app's primary colour from ColorUtil, and the tab shows the page
        // title, offers the default share item and hides the URL bar on scroll.
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(PeldavikCore.getApps(), ColorUtil.getInstance().getColorPrimary()))
                .setShowTitle(true)
                .addDefaultShareMenuItem()
                .enableUrlBarHiding()
                .build();

        customTabsIntent.launchUrl(itemView.getContext(), Uri.parse(url));
    }


    private void setUpButtons(JSONArray buttons) {
        buttonsContainer.removeAllViews();
        int length = buttons.length();
        // An empty array returns before the visibility change at the end, so the container keeps
        // its earlier visibility with no children.
        if (length < 1){
            return;
        }
        List<ChatButtonView> buttonViews = new ArrayList<>();
        // Only entries whose type is postback or link become buttons; other types, a missing type
        // and entries that are not JSON objects are skipped, so the row can be shorter than the
        // array.
        for (int i = 0; i < length; i++) {
            try {
                JSONObject buttonPayload = buttons.getJSONObject(i);
                String buttonType = buttonPayload.optString("type", "");
                if ("postback".equals(buttonType)) {
                    ChatButtonView chatButtonView = new ChatButtonView(buttonsContainer.getContext(), buttonPayload);
                    chatButtonView.setChatButtonClickListener(chatButtonClickListener);
                    buttonViews.add(chatButtonView);
                } else if ("link".equals(buttonType)) {
                    ChatButtonView chatButtonView = new ChatButtonView(buttonsContainer.getContext(), buttonPayload);
                    // A link button ignores the shared listener and opens the url nested under its
                    // own payload object in a Custom Tab.
                    chatButtonView.setChatButtonClickListener(buttonLinkPayload ->
                            openLink(buttonLinkPayload.optJSONObject("payload").optString("url")));
                    buttonViews.add(chatButtonView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Buttons are attached only after the whole array is parsed, and each one gets the
        // font_color text colour first.
        for (int i = 0; i < buttonViews.size(); i++) {
            buttonViews.get(i).getButton().setTextColor(ContextCompat.getColor(PeldavikCore.getApps(), R.color.font_color));
            buttonsContainer.addView(buttonViews.get(i));
        }
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    private void setChatButtonClickListener(ChatButtonView.ChatButtonClickListener chatButtonClickListener) {
        this.chatButtonClickListener = chatButtonClickListener;
    }

    private void setChatItemClickListener(ChatItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Callback that takes a JSON object; instances come in through the constructor and are stored
     * in itemClickListener.
     */
    public interface ChatItemClickListener {
        void onChatItemClick(JSONObject jsonObject);
    }
}

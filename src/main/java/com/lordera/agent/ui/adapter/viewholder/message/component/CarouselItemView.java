/*
 * Renders one carousel card and routes its taps. Callers set the JSON payload and the listeners,
 * then call render, which fills in the text and image, wires the card's default action and
 * rebuilds the button row. render can run again and replaces the buttons rather than adding to
 * them. Link actions are handled here by opening a Custom Tab; other default actions and postback
 * buttons are passed out through the listeners.
 */
package com.lordera.agent.ui.adapter.viewholder.message.component;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.util.config.ColorUtil;
import com.lordera.agent.util.content.image.ImageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One card of a carousel message, built from its JSON: "image", "title", "description",
 * "default_action" (what a tap on the card does) and "buttons". Postback buttons go to the button
 * listener; link buttons, and a link default action, open their payload "url" in a Custom Tab.
 */
public class CarouselItemView extends FrameLayout {

    private final ImageView thumbnail;
    private final TextView titleView;
    private final TextView descriptionView;
    private final LinearLayout buttonsContainer;
    private final View card;
    /**
     * Starts as an empty object, so calling render before setPayload shows blank text and no
     * buttons instead of failing.
     */
    private JSONObject payload = new JSONObject();
    private ChatButtonView.ChatButtonClickListener chatButtonClickListener;
    private ChatItemClickListener chatItemClickListener;

    public CarouselItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_carousel_item, this, true);
        card = findViewById(R.id.carousel_card);
        thumbnail = findViewById(R.id.thumbnail);
        titleView = findViewById(R.id.tvTitle);
        descriptionView = findViewById(R.id.description);
        buttonsContainer = findViewById(R.id.buttons_container);
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload != null ? payload : new JSONObject();
    }

    public void setChatButtonClickListener(ChatButtonView.ChatButtonClickListener chatButtonClickListener) {
        this.chatButtonClickListener = chatButtonClickListener;
    }

    public void setChatItemClickListener(ChatItemClickListener chatItemClickListener) {
        this.chatItemClickListener = chatItemClickListener;
    }

    /**
     * Fills the card from the payload; call after the payload and listeners are set.
     */
    public void render() {
        // optString turns a missing title into an empty string, just as the description fallback
        // does.
        titleView.setText(payload.optString("title"));
        descriptionView.setText(payload.optString("description", ""));
        String image = payload.optString("image", "");
        ImageManager.renderImageMessage(image, thumbnail, image, false);

        JSONObject defaultAction = payload.optJSONObject("default_action");
        // With no default action the card gets a null listener, which clears one left from an
        // earlier render. The item listener is read at tap time, so it may be set after render.
        card.setOnClickListener(defaultAction == null ? null : v -> {
            if ("link".equals(defaultAction.optString("type"))) {
                openLink(defaultAction);
            } else if (chatItemClickListener != null) {
                chatItemClickListener.onChatItemClick(defaultAction);
            }
        });

        // Cleared first so that calling render again does not stack a second set of buttons.
        buttonsContainer.removeAllViews();
        JSONArray buttons = payload.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject button = buttons.optJSONObject(i);
            if (button == null) continue;
            String type = button.optString("type", "");
            ChatButtonView buttonView = new ChatButtonView(getContext(), button);
            if ("postback".equals(type)) {
                // The button listener is captured here, so setting it after render has no effect
                // until the next render.
                buttonView.setChatButtonClickListener(chatButtonClickListener);
            } else if ("link".equals(type)) {
                buttonView.setChatButtonClickListener(this::openLink);
            } else {
                // Buttons of any other type are built but never added, so they do not appear.
                continue;
            }
            buttonView.getButton().setTextColor(ContextCompat.getColor(getContext(), R.color.font_color));
            buttonsContainer.addView(buttonView);
        }
        // Hides the row when no button passed the type filter, so no empty gap is left.
        buttonsContainer.setVisibility(buttonsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void openLink(JSONObject action) {
        JSONObject actionPayload = action.optJSONObject("payload");
        String url = actionPayload != null ? actionPayload.optString("url") : "";
        // A link with no payload or an empty url does nothing.
        if (url.isEmpty()) return;
        new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(getContext(), ColorUtil.getInstance().getColorPrimary()))
                .setShowTitle(true)
                .build()
                .launchUrl(getContext(), Uri.parse(url));
    }

    public interface ChatItemClickListener {
        void onChatItemClick(JSONObject jsonObject);
    }
}

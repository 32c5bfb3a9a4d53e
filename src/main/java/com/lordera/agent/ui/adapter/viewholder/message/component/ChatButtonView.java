/*
 * Inflates the button layout into itself, keeps the JSON it was built from and forwards clicks on
 * the inner button as that same JSON object to an optional listener.
 */
package com.lordera.agent.ui.adapter.viewholder.message.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.lordera.agent.R;

import org.json.JSONObject;

/**
 * One button of a bot message (buttons, card or carousel). The button shows the "label" of its JSON
 * and hands that JSON to the click listener.
 */
public class ChatButtonView extends FrameLayout {

    private final JSONObject jsonButton;
    private final AppCompatButton button;
    private ChatButtonClickListener chatButtonClickListener;

    public ChatButtonView(Context context, JSONObject jsonButton) {
        super(context);
        this.jsonButton = jsonButton;
        LayoutInflater.from(context).inflate(R.layout.view_chat_button, this, true);
        button = findViewById(R.id.btn_chat_button);
        // optString yields an empty text when the JSON has no label instead of throwing.
        button.setText(jsonButton.optString("label"));
        button.setOnClickListener(v -> {
            // The listener is read at click time, so it may be set or replaced after construction;
            // with none set, a click does nothing.
            if (chatButtonClickListener != null) {
                chatButtonClickListener.onChatButtonClick(this.jsonButton);
            }
        });
    }

    public AppCompatButton getButton() {
        return button;
    }

    public void setChatButtonClickListener(ChatButtonClickListener chatButtonClickListener) {
        this.chatButtonClickListener = chatButtonClickListener;
    }

    public interface ChatButtonClickListener {
        void onChatButtonClick(JSONObject jsonButton);
    }
}

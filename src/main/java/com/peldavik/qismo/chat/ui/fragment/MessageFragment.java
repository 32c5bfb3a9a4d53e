/*
 * Builds a ChatMessageFragment subclass whose only addition is a factory that puts the chat room
 * into the arguments under the "chatRoom" key.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.os.Bundle;

import com.lordera.agent.ui.fragment.ChatMessageFragment;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

public class MessageFragment extends ChatMessageFragment {

    public static MessageFragment newInstance(PeldavikChatRoom chatRoom) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putParcelable("chatRoom", chatRoom);
        fragment.setArguments(args);
        return fragment;
    }
}

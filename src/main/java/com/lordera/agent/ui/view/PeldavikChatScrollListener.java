package com.lordera.agent.ui.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports where a chat list is scrolled to. The chat list is reversed, so position 0 (the newest
 * message) is at the bottom and the last position (the oldest loaded one) at the top.
 */
public class PeldavikChatScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    private final Listener listener;

    public PeldavikChatScrollListener(LinearLayoutManager layoutManager, Listener listener) {
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) return;

        if (layoutManager.findLastVisibleItemPosition() >= itemCount - 1) {
            listener.onTopOffListMessage();
        }
        if (layoutManager.findFirstVisibleItemPosition() <= 0) {
            listener.onBottomOffListMessage();
        } else {
            listener.onMiddleOffListMessage();
        }
    }

    public interface Listener {
        /**
         * The oldest loaded message is on screen.
         */
        void onTopOffListMessage();

        /**
         * The newest message is off screen.
         */
        void onMiddleOffListMessage();

        /**
         * The newest message is on screen.
         */
        void onBottomOffListMessage();
    }
}

/*
 * Base RecyclerView holder for chat room rows. bind stores the item, and the adapter supplies a
 * comment holder and an update callback through chainable setters. Subclasses register comment
 * listeners and push their bound room back through these, and each step does nothing while its
 * dependency is null.
 */
package com.lordera.agent.ui.adapter.viewholder.room;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ui.adapter.ComponentListChatAdapter;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

public abstract class BaseChatRoomVH<T> extends RecyclerView.ViewHolder {
    public static final int CHAT_MESSAGE = 1;
    public static final int CHAT_LOADING = 2;

    private ComponentListChatAdapter.NewCommentHolder newCommentHolder;
    private ComponentListChatAdapter.RvUpdateData updateData;
    protected T dataItem;

    protected BaseChatRoomVH(View view) {
        super(view);
    }

    public void bind(T data) {
        this.dataItem = data;
    }

    /**
     * Returns this so both setters can be chained in one expression after construction.
     */
    public BaseChatRoomVH<T> setNewCommentHolder(ComponentListChatAdapter.NewCommentHolder newCommentHolder) {
        this.newCommentHolder = newCommentHolder;
        return this;
    }

    public BaseChatRoomVH<T> setRvUpdateData(ComponentListChatAdapter.RvUpdateData rvUpdateData) {
        this.updateData = rvUpdateData;
        return this;
    }

    /**
     * The listener is dropped without notice if no comment holder was set beforehand.
     */
    protected void registerCommentListener(ComponentListChatAdapter.NewCommentListener newCommentListener) {
        if (newCommentHolder != null) {
            newCommentHolder.registerCommentListener(newCommentListener);
        }
    }

    /**
     * Sends the item last passed to bind, so bind must run first. The cast throws
     * ClassCastException unless T is PeldavikChatRoom.
     */
    protected void updateDataList() {
        if (updateData != null) {
            updateData.updateChatRoom((PeldavikChatRoom) dataItem);
        }
    }

    /**
     * Each subclass decides how its row reacts when bot handling is switched on or off.
     */
    public abstract void onHandleByBot(boolean isHandledByBot);
}

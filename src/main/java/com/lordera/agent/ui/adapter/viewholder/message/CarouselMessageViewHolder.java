/*
 * Renders a carousel message: the comment's extra payload holds a cards array, and each entry
 * becomes a CarouselItemView in a horizontally scrolling container above a page indicator. bind
 * lets the base holder bind first, then setUpCards rebuilds the cards and sets the indicator
 * count. A scroll listener added on the first bind maps the scroll position to a card index
 * through findChildPositionUnder and selects that page on the indicator. The onScrollIsReady flag
 * is shared by setUpCards and that listener, so rebinding the holder does not add a second
 * listener.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.lordera.agent.R;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.adapter.viewholder.message.component.CarouselItemView;
import com.lordera.agent.ui.adapter.viewholder.message.component.ChatButtonView;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.rd.PageIndicatorView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselMessageViewHolder extends ChatMessageAdapter.MessageViewHolder {

    private final ViewGroup cardContainer;
    private final HorizontalScrollView scrollView;
    private final PageIndicatorView indicatorView;
    private final ChatButtonView.ChatButtonClickListener chatButtonClickListener;
    private final CarouselItemView.ChatItemClickListener itemClickListener;
    /**
     * Stays false until the first setUpCards finishes, and the scroll listener ignores scrolls
     * until then.
     */
    private boolean onScrollIsReady = false;

    public CarouselMessageViewHolder(View itemView, String emailAccount, ChatButtonView.ChatButtonClickListener chatButtonClickListener,
                                     CarouselItemView.ChatItemClickListener itemClickListener, OnItemClickListener listener,
                                     OnItemLongClickListener longClickListener, List<PeldavikComment> selectedComments) {
        super(itemView, emailAccount, listener, longClickListener, selectedComments);
        this.chatButtonClickListener = chatButtonClickListener;
        this.itemClickListener = itemClickListener;

        cardContainer = itemView.findViewById(R.id.cards_container);
        scrollView = itemView.findViewById(R.id.scroll_cards);
        indicatorView = itemView.findViewById(R.id.page_indicator_view);
    }

    @Override
    public void bind(PeldavikComment comment) {
        super.bind(comment);
        try {
            setUpCards(new JSONObject(comment.getExtraPayload()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpCards(JSONObject payload) {
        // When cards is missing, cards.length() throws a NullPointerException that the empty catch
        // swallows, leaving count at 0; the container is then cleared and shown empty with an
        // indicator count of 0.
        JSONArray cards = payload.optJSONArray("cards");
        int count = 0;
        try {
            count = cards.length();
        } catch (Exception e) {

        }

        cardContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            try {
                // Each card gets both listeners before render; an entry that is not a JSON object
                // is printed and skipped.
                CarouselItemView cardView = new CarouselItemView(cardContainer.getContext());
                cardView.setPayload(cards.getJSONObject(i));
                cardView.setChatButtonClickListener(chatButtonClickListener);
                cardView.setChatItemClickListener(itemClickListener);
                cardView.render();
                cardContainer.addView(cardView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cardContainer.setVisibility(View.VISIBLE);
        // Uses the child count rather than the array length, so skipped entries add no indicator
        // pages.
        indicatorView.setCount(cardContainer.getChildCount());
        // Only the first bind adds a listener to this tree observer. It maps scrollX to a card
        // index for the indicator.
        if (!onScrollIsReady) {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                if (onScrollIsReady) {
                    indicatorView.setSelected(findChildPositionUnder(scrollView.getScrollX()));
                }
            });
        }
        onScrollIsReady = true;
    }

    /**
     * Walks the cards from last to first, compares scrollX with each card's left and right edges
     * shifted by its translationX, and stops at the first match. Returns -1 when no card contains
     * scrollX, as when there are no cards.
     */
    private int findChildPositionUnder(float scrollX) {
        int pos = -1;
        final int n = cardContainer.getChildCount();
        int x = n - 1;
        for (; x >= 0; x--) {
            final View child = cardContainer.getChildAt(x);
            float childOffset = child.getTranslationX();
            // When scrollX falls strictly inside a child, this returns the index after it, capped
            // at the last card. For example, with cards at 0–300 and 300–600, scrollX 450 gives 1.
            if (scrollX > child.getLeft() + childOffset
                    && scrollX <= child.getRight() + childOffset) {
                if (x < n - 1) {
                    pos = x + 1;
                } else {
                    pos = n - 1;
                }
                break;
            } else if (scrollX >= child.getLeft() + childOffset
                    && scrollX < child.getRight() + childOffset) {
                // Reached only when scrollX equals a card's shifted left edge; it then returns the
                // previous index, floored at 0. With cards at 0–300 and 300–600, scrollX 300 gives
                // 0, and scrollX 0 also gives 0.
                if (x > 0) {
                    pos = x - 1;
                } else {
                    pos = 0;
                }
                break;
            } else if (scrollX >= child.getLeft() + childOffset
                    && scrollX <= child.getRight() + childOffset) {
                // Only a zero-width card, whose left and right edges both equal scrollX, gets its
                // own index.
                pos = x;
                break;
            }
        }
        return pos;
    }
}

/*
 * Callback that reports whether the list is currently scrolling.
 */
package com.lordera.agent.ui.common;

public interface RvScrollingItemListener {
    void scrollingItem(boolean isScrolling);
}

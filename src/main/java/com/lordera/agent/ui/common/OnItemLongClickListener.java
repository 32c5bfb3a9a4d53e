/*
 * Long-click callback that passes the view and the item's position, not the item itself.
 */
package com.lordera.agent.ui.common;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(View view, int pos);
}

/*
 * Generic callback for a redownload click that passes the view and its item.
 */
package com.lordera.agent.ui.common;

import android.view.View;

public interface OnItemRedownloadClickListener<T> {
    void onItemRedownloadClick(View view, T data);
}

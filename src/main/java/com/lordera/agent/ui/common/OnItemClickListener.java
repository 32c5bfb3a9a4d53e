/*
 * Generic click callback that passes the clicked view and its bound item of type T.
 */
package com.lordera.agent.ui.common;

import android.view.View;

public interface OnItemClickListener<T> {
    void onItemClick(View view, T data);
}

/*
 * Callbacks for a screen that receives either a loaded DataList or a load error.
 */
package com.peldavik.qismo.chat.ui.common;

import com.peldavik.qismo.chat.model.DataList;

public interface ChatListView {

    void onDataReady(DataList dataList);

    void showErrorMessage(Throwable throwable);

}

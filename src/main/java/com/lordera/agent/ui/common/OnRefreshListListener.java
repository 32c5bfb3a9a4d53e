/*
 * No-argument callback that asks the owner to refresh its list.
 */
package com.lordera.agent.ui.common;

public interface OnRefreshListListener {

    void onRefreshList();
}

/*
 * Presenter contract that is given a view of type V, then released.
 */
package com.lordera.agent.ui.base;

public interface BasePresenter<V> {

    void onAttachView(V view);

    void onDetachView();
}

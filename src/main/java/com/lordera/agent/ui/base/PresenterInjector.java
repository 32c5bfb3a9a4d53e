/*
 * Lets a host build its presenter and fetch it checked against a contract type.
 */
package com.lordera.agent.ui.base;

public interface PresenterInjector<P extends BasePresenter>{

    P createPresenter();

    P obtainPresenter(Class<?> contractClass);
}

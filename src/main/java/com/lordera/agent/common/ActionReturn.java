/*
 * Callback that maps an input of type T to a result R.
 */
package com.lordera.agent.common;

public interface ActionReturn<T, R> {
    R call(T data);
}

/*
 * Callback that receives one value of type T and returns nothing.
 */
package com.lordera.agent.common;

public interface Action<T> {
    void call(T data);
}

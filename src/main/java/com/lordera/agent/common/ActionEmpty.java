/*
 * Callback with no arguments and no result, for plain completion signals.
 */
package com.lordera.agent.common;

public interface ActionEmpty {
    void call();
}

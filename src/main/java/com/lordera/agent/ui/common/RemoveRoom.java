/*
 * No-argument void callback; isRemoved returns nothing and only signals an event.
 */
package com.lordera.agent.ui.common;

public interface RemoveRoom {
    void isRemoved();
}

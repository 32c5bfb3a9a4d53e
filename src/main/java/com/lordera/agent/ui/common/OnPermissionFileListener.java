/*
 * Lets a caller check whether file permission is held and, if it is not, request it.
 */
package com.lordera.agent.ui.common;

public interface OnPermissionFileListener {
    boolean hasFilePermission();
    void requestFilePermission();
}

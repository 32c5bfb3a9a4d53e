/*
 * Single-method callback that returns a list of Integer values to its caller.
 */
package com.lordera.agent.ui.common;

import java.util.List;

public interface BulkResolveWaListener {

    List<Integer> processListRunning();
}

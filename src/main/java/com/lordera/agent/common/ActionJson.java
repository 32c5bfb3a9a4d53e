/*
 * Callback that receives a Gson JsonObject, whatever T is declared as.
 */
package com.lordera.agent.common;

import com.google.gson.JsonObject;

public interface ActionJson<T> {
    void callJsonObject(JsonObject data);
}

package com.lordera.agent.util.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikPusherApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the comments of a past conversation from the raw answer of
 * {@code api/v2/contacts/{contact_id}/conversations/{conversation_id}}.
 */
public class ConversationUtils {

    private ConversationUtils() {
    }

    /**
     * The comments may come as {"results":{"comments":[...]}}, {"data":{"comments":[...]}},
     * {"comments":[...]} or a bare array; each is a chat comment object, parsed the way the SDK
     * parses a pushed comment; entries that are not comments are skipped. Order is kept. An answer
     * without a comment list gives an IllegalArgumentException.
     */
    public static List<PeldavikComment> parsePeldavikComments(JsonElement response) {
        JsonArray comments = findComments(response);
        if (comments == null) {
            throw new IllegalArgumentException("No comments in conversation response");
        }
        List<PeldavikComment> result = new ArrayList<>();
        for (JsonElement comment : comments) {
            PeldavikComment parsed = comment.isJsonObject()
                    ? PeldavikPusherApi.jsonToComment(comment.toString()) : null;
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    private static JsonArray findComments(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonArray()) return element.getAsJsonArray();
        if (!element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        if (object.has("comments")) return findComments(object.get("comments"));
        if (object.has("results")) return findComments(object.get("results"));
        if (object.has("data")) return findComments(object.get("data"));
        return null;
    }
}

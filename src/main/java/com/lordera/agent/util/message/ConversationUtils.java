package com.lordera.agent.util.message;

import com.google.gson.JsonElement;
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
     * The answer is {"data":{"comments":[...]}}; each comment is parsed the way the SDK parses a
     * pushed comment. Order is kept.
     */
    public static List<PeldavikComment> parsePeldavikComments(JsonElement response) {
        List<PeldavikComment> result = new ArrayList<>();
        for (JsonElement comment : response.getAsJsonObject().getAsJsonObject("data").getAsJsonArray("comments")) {
            result.add(PeldavikPusherApi.jsonToComment(comment.toString()));
        }
        return result;
    }
}

// Stand-in for the chat SDK's payload reader, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the raw protocol data of a comment.
 */
public final class PeldavikRawDataExtractor {

    private PeldavikRawDataExtractor() {
    }

    /**
     * The comment's payload as an object; throws when it is not a JSON object.
     */
    public static JSONObject getPayload(PeldavikComment peldavikComment) throws JSONException {
        return new JSONObject(peldavikComment.getExtraPayload());
    }
}

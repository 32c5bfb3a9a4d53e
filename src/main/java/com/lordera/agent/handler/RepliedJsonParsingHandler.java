/*
 * Pulls details of the quoted comment out of a reply's JSON. Each getter reads one
 * replied_comment_* key, stores the value in the matching field and returns it. The url and the
 * file name come from replied_comment_payload, which is itself a JSON string and is parsed again.
 */
package com.lordera.agent.handler;

import org.json.JSONException;
import org.json.JSONObject;

public class RepliedJsonParsingHandler {
    private String url, fileName, repliedUserName, repliedMessage, repliedType;
    private long repliedId;
    private JSONObject json = new JSONObject();
    private boolean repliedIsDeleted;
    private static JsonParsingHandler handler;

    public RepliedJsonParsingHandler() {
        repliedIsDeleted = false;
    }

    /**
     * Null or malformed bodies give false. Otherwise the result is true when the caption contains
     * the fixed previous-session phrase.
     */
    public static boolean isSessionReply(String messageBody) {
        if (messageBody == null) {
            return false;
        }

        try {
            return new JSONObject(messageBody).optString("caption").contains("This message was sent on previous session by");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getUrlFile(JSONObject json) throws JSONException {
        // getString throws JSONException when the payload key is absent, unlike the opt* getters
        // below, which fall back to defaults.
        String payload = json.getString("replied_comment_payload");
        url = new JSONObject(payload).optString("url");
        return url;
    }

    public String getFileName(JSONObject messageBody) throws JSONException {
        String replied_comment_payload = messageBody.getString("replied_comment_payload");
        JSONObject jsonObject = new JSONObject(replied_comment_payload);
        fileName = jsonObject.optString("file_name");
        return fileName;
    }

    public Long getRepliedMessageId(JSONObject jsonObject) {
        // optLong returns 0 when the id is missing or not numeric.
        repliedId = jsonObject.optLong("replied_comment_id");
        return repliedId;
    }

    public String getRepliedMessageText(JSONObject jsonObject) {
        repliedMessage = jsonObject.optString("replied_comment_message");
        return repliedMessage;
    }

    public String getRepliedMessageUserName(JSONObject jsonObject) {
        repliedUserName = jsonObject.optString("replied_comment_sender_username");
        return repliedUserName;
    }

    public String getRepliedMessageType(JSONObject jsonObject) {
        repliedType = jsonObject.optString("replied_comment_type");
        return repliedType;
    }
}

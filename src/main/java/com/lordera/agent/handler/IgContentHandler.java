/*
 * Labels incoming Instagram comments for display by writing a readable message into the comment's
 * extras JSON, chosen by the comment's type. validateTypeContent dispatches on that type. Story
 * types go through validateStory, which requests the attachment URL extracted by getAttachment. If
 * that media does not answer with HTTP 200, validateStory rewrites the type to not_valid. The is*
 * predicates later read the same extras keys, so a story whose media failed the check stops
 * matching isStoryType and starts matching isNotValidOrPostType.
 */
package com.lordera.agent.handler;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class IgContentHandler {
    private static final String MESSAGE = "message";
    private static final String POST_MESSAGE = "Instagram Post";
    private static final String STORY_MESSAGE = "Instagram Story";
    private static final String STORY_VIDEO_MESSAGE = "Instagram Video Story";
    private static final String AUDIO_MESSAGE = "Instagram Voice Note";
    private static final String MEDIA_NOT_FOUND_MESSAGE = "This media has <font color='#EB5757'>expired</font>";
    public static final String SOURCE = "source";
    public static final String FROM_IG = "ig";
    public static final String TYPE = "type";
    public static final String TEXT = "text";
    public static final String SHARE = "share";
    public static final String AUDIO = "audio";
    public static final String MENTION_STORY = "story_mention";
    public static final String VIDEO_REPLY_STORY = "video_story_reply";
    public static final String IMAGE_REPLY_STORY = "image_story_reply";
    public static final String NOT_VALID = "not_valid";
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";

    public static void validateTypeContent(PeldavikComment peldavikComment) {
        // The labeled block lets every exit, including the early ones, leave with break A.
        // getString throws JSONException when source or type is absent; that is caught below and
        // the comment is left unchanged.
        A:
        try {
            if (peldavikComment.getExtras() == null) break A;
            if (!peldavikComment.getExtras().getString(SOURCE).equals(FROM_IG))
                break A;
            // Any type other than the four handled cases, text for example, gets no message.
            switch (peldavikComment.getExtras().getString(TYPE)) {
                case SHARE:
                    peldavikComment.getExtras().put(MESSAGE, POST_MESSAGE);
                    break A;
                case MENTION_STORY:
                case IMAGE_REPLY_STORY:
                    validateStory(peldavikComment, STORY_MESSAGE);
                    break A;
                case VIDEO_REPLY_STORY:
                    validateStory(peldavikComment, STORY_VIDEO_MESSAGE);
                    break A;
                case AUDIO:
                    peldavikComment.getExtras().put(MESSAGE, AUDIO_MESSAGE);
                    break A;
                default:
                    break A;
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    /**
     * Performs a network request on the calling thread, since getResponseCode sends it. A
     * malformed URL is also an IOException, so it ends in the same expired result as a failed
     * connection. Any status other than 200 marks the media expired.
     */
    private static void validateStory(PeldavikComment peldavikComment, String messageText) throws JSONException {
        HttpURLConnection con = null;
        try {
            URL url = new URL(getAttachment(peldavikComment.getMessage().trim()));
            con = (HttpURLConnection) url.openConnection();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                peldavikComment.getExtras().put(MESSAGE, messageText);
            else {
                peldavikComment.getExtras().put(TYPE, NOT_VALID).put(MESSAGE, MEDIA_NOT_FOUND_MESSAGE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            peldavikComment.getExtras().put(TYPE, NOT_VALID).put(MESSAGE, MEDIA_NOT_FOUND_MESSAGE);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    // Extracts the text between the first ']' and the last "[/file]" tag
    public static String getAttachment(String message) {
        // Example: "[file] pic.jpg [/file]" gives start 6 and end 15, so the result is "pic.jpg".
        // With no ']' start becomes 0. The message must contain "[/file]" after the first ']' for
        // substring to succeed.
        int start = message.indexOf(']') + 1;
        int end = message.lastIndexOf("[/file]");
        return message.substring(start, end).trim();
    }

    public static boolean isSource(JSONObject object) {
        // optString yields "" for a missing key. A missing source therefore fails the check, but a
        // missing type passes, since "" is not text.
        return object != null && object.optString(SOURCE).equals(FROM_IG) && !object.optString(TYPE).equals(TEXT);
    }

    public static boolean isNotValidOrPostType(JSONObject jo) {
        return isSource(jo) && (jo.optString(TYPE).equals(NOT_VALID) || jo.optString(TYPE).equals(SHARE));
    }

    public static boolean isAudioType(JSONObject jo) {
        return isSource(jo) && jo.optString(TYPE).equals(AUDIO);
    }

    public static boolean isStoryType(JSONObject jo) {
        return isSource(jo) && (jo.optString(TYPE).equals(MENTION_STORY) || jo.optString(TYPE).equals(VIDEO_REPLY_STORY) || jo.optString(TYPE).equals(IMAGE_REPLY_STORY));
    }
}

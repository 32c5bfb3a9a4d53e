/*
 * Turns the text of a scanned login QR code into a JSON object of connection settings.
 * generateToJson first parses the text as strict JSON. If that fails for any reason other than a
 * missing key, decode rebuilds JSON by cutting each known key's value out of the raw text. Both
 * paths pass through validate, which rejects text lacking a required key and records the keys it
 * found in allParam, the list decode then extracts. Results and errors go to the two Action
 * callbacks instead of being returned.
 */
package com.peldavik.qismo.chat.util;

import com.lordera.agent.common.Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

    /**
     * validate looks for these names as plain substrings anywhere in the text, not as parsed JSON
     * keys.
     */
    public static final String APP_ID            = "app_id";
    public static final String IDENTITY_TOKEN    = "identity_token";
    public static final String LOGIN_VERSION     = "version";
    public static final String LONG_LIVE_TOKEN   = "long_lived_token";
    public static final String QISMO_KEY         = "qismo_key";
    public static final String QISMO_TOKEN       = "qismo_token";
    public static final String QISMO_URL         = "qismo_url";
    public static final String USER_TYPE         = "user_type";

    /**
     * Keys that validate has seen, in first-seen order, which decode emits in that order. The list
     * is never cleared, so keys from earlier calls on the same instance stay listed, and decode
     * skips any that are absent from the current text.
     */
    private final List<String> allParam          = new ArrayList<>();


    /**
     * Every exit path calls exactly one of the two callbacks, synchronously on the caller's
     * thread.
     */
    public void generateToJson(String qrResult, Action<JSONObject> onSuccess, Action<Exception> onFailure){
        if (qrResult == null){
            // Null input is rejected before any parsing, through the same failure callback.
            onFailure.call(new IllegalArgumentException("The Result"));
            return;
        }
        JSONObject result;
        try {
            result = generate(qrResult);
        } catch (Exception e) {
            // A missing required key is final. Any other failure, such as a JSONException from
            // text that is not JSON, falls back to the lenient decoder.
            if (e instanceof IllegalArgumentException){
                onFailure.call(e);
                return;
            } else {
                try {
                    result = decode(qrResult);
                } catch (Exception e1) {
                    onFailure.call(e1);
                    return;
                }

            }

        }
        onSuccess.call(result);
    }

    private JSONObject generate(String input) throws JSONException, IllegalArgumentException {
        JSONObject json = new JSONObject(input);
        // The re-serialised object is validated, so keys are matched as they appear after parsing.
        validate(json.toString());
        return json;
    }

    private JSONObject decode(String qrResult) throws JSONException, IllegalArgumentException {
        // All whitespace is removed, including any inside values, so keys and values are matched
        // with no spaces or line breaks.
        qrResult = qrResult.replaceAll("\\s+","");
        validate(qrResult);
        StringBuilder json = new StringBuilder("{");
        // size is the last index, which is why the loop uses <=.
        int size = allParam.size() - 1;
        for (int i=0; i<=size; i++){
            String quotedKey = formater(allParam.get(i));
            int start = qrResult.indexOf(quotedKey);
            if (start > -1){
                // Each value runs from just after its quoted key up to the next comma. For an
                // entry with no later comma, it runs up to the final quote, which drops the
                // closing brace. Example: for ..."qismo_url":"u"}, rest is "u"}, which has no
                // comma, so "u" is appended.
                String rest = qrResult.substring(start + quotedKey.length());
                int indexNextComma = rest.indexOf(',');
                // A separator precedes every entry except the first one written.
                if (json.length() > 1){
                    json.append(",");
                }
                json.append(formater(allParam.get(i)));
                if(indexNextComma < 0){
                    int lastQuoteIndex = rest.lastIndexOf("\"");
                    json.append(rest.substring(0, lastQuoteIndex + 1));
                }else{
                    json.append(rest.substring(0, indexNextComma));
                }
            }
        }

        // A closing brace is added unless an extracted value already carried one.
        if (!json.toString().contains("}")) {
            json.append("}");
        }
        // The rebuilt text must itself be valid JSON; otherwise the JSONException reaches
        // onFailure through generateToJson.
        return new JSONObject(json.toString());
    }

    private String formater(String text){
        return "\"" + text + "\":";
    }

    /**
     * Throws on the first missing key, using the key's name as the message, and otherwise records
     * each present key. Keys recorded before a throw stay recorded.
     */
    private void validate(String text) throws IllegalArgumentException{
        if (!text.contains(APP_ID)) {
            throw new IllegalArgumentException(APP_ID);
        } else {
            if (!allParam.contains(APP_ID))
                allParam.add(APP_ID);
        }

        if (!text.contains(LONG_LIVE_TOKEN)) {
            throw new IllegalArgumentException(LONG_LIVE_TOKEN);
        } else {
            if (!allParam.contains(LONG_LIVE_TOKEN))
                allParam.add(LONG_LIVE_TOKEN);
        }

        if (!text.contains(QISMO_URL)) {
            throw new IllegalArgumentException(QISMO_URL);
        } else {
            if (!allParam.contains(QISMO_URL))
                allParam.add(QISMO_URL);
        }

        // Text that mentions version needs only the three keys above. Text without it must also
        // contain all four token and type keys.
        if (!text.contains(LOGIN_VERSION)){

            if (!text.contains(IDENTITY_TOKEN)) {
                throw new IllegalArgumentException(IDENTITY_TOKEN);
            } else {
                if (!allParam.contains(IDENTITY_TOKEN))
                    allParam.add(IDENTITY_TOKEN);
            }

            if (!text.contains(QISMO_TOKEN)) {
                throw new IllegalArgumentException(QISMO_TOKEN);
            } else {
                if (!allParam.contains(QISMO_TOKEN))
                    allParam.add(QISMO_TOKEN);
            }

            if (!text.contains(USER_TYPE)) {
                throw new IllegalArgumentException(USER_TYPE);
            } else {
                if (!allParam.contains(USER_TYPE))
                    allParam.add(USER_TYPE);
            }

            if (!text.contains(QISMO_KEY)) {
                throw new IllegalArgumentException(QISMO_KEY);
            } else {
                if (!allParam.contains(QISMO_KEY))
                    allParam.add(QISMO_KEY);
            }

        } else {
            if (!allParam.contains(LOGIN_VERSION))
                allParam.add(LOGIN_VERSION);
        }
    }

}

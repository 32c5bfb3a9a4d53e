/*
 * Prepares a WebView for message passing and builds javascript: URL strings that register a window
 * message listener. configWith turns on JavaScript and exposes a JSBridge object under the name
 * JSBridge. The generated listeners call back into that bridge to log an event or, through verify,
 * to check the event's name before logging it or posting a reply to the parent window. The strings
 * are only built here, not run.
 */
package com.peldavik.qismo.chat.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJsUtils {

    @SuppressLint("SetJavaScriptEnabled")
    public void configWith(WebView web) {
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.addJavascriptInterface(new JSBridge(), JSBridge.IDENTIFIER);
    }

    private String createScript(String script) {
        // Wraps a function expression so it is called at once, e.g. "function(){}" becomes
        // "javascript: (function(){})()".
        return "javascript: (" + script + ")()";
    }

    @SuppressWarnings("SameParameterValue")
    public String createEventListener(String callback) {
        // The callback body runs with the message event in scope as event, which the scripts below
        // rely on.
        String script = "function() { window.addEventListener(       'message', "
                + "function(event) {"
                + callback +
                "}, false" +
                "   ); }";
        return createScript(script);
    }

    /**
     * The listener stringifies the event data and logs it only when verify finds an event field
     * equal to expectedEventName.
     */
    public String logEvent(String expectedEventName) {
        String script = "var eventToShow = JSON.stringify(event.data);" +
                "var ok = " + JSBridge.IDENTIFIER + ".verify(eventToShow, '" + expectedEventName + "');" +
                "if (ok) { " + JSBridge.IDENTIFIER + ".showEvent(eventToShow); }";

        return createEventListener(script);
    }

    public String logEvent() {
        String script = JSBridge.IDENTIFIER + ".showEvent(JSON.stringify(event.data));";
        return createEventListener(script);
    }

    @SuppressWarnings("SameParameterValue")
    private String createPostMessage(String eventName, String content) {
        // Builds a postMessage call to window.parent whose object holds the event name as a quoted
        // string and content inserted as raw script, so content can be an object literal.
        return "window.parent.postMessage({" +
                "        event: '" + eventName + "', data: " + content +
                "});";
    }

    public String postMessage(String eventName, String content) {
        return createEventListener(createPostMessage(eventName, content));
    }

    /**
     * Posts eventName and content only when the incoming event data has an event field equal to
     * expectedEventData.
     */
    public String postMessage(String expectedEventData, String eventName, String content) {
        String script = "var ok = " + JSBridge.IDENTIFIER + ".verify(JSON.stringify(event.data), '" + expectedEventData + "');" +
                "if (ok) {" + createPostMessage(eventName, content) + "}";
        return createEventListener(script);
    }

    public static class JSBridge {
        public final static String IDENTIFIER = "JSBridge";

        @JavascriptInterface
        public void showEvent(String html) {
            Log.i(IDENTIFIER, "showEvent: " + html);
        }

        @JavascriptInterface
        public void processContent(String html) {
            Log.i(IDENTIFIER, "showContent: " + html);
        }

        @JavascriptInterface
        public boolean verify(String content, String expectedEventName) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) return false;
            if (jsonObject.has("event")) {
                String actualEventName = jsonObject.optString("event");
                return actualEventName.equals(expectedEventName);
            }

            return false;
        }
    }
}

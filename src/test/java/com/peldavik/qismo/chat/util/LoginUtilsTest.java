/*
 * Checks LoginUtils.generateToJson, which reports through one of two callbacks. The two
 * AtomicReferences record whichever one fires, and the other stays null. JUnit builds a new
 * instance for each test, so no result leaks between tests.
 */
package com.peldavik.qismo.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** The QR payload rules of the QR login: required keys, and the lenient decode of a payload that isn't JSON. */
public class LoginUtilsTest {

    private final AtomicReference<JSONObject> success = new AtomicReference<>();
    private final AtomicReference<Exception> failure = new AtomicReference<>();

    private void parse(String payload) {
        new LoginUtils().generateToJson(payload, success::set, failure::set);
    }

    @Test
    public void versionPayloadNeedsOnlyTheThreeBaseKeys() throws Exception {
        // Carrying "version", the payload needs only app_id, long_lived_token and qismo_url.
        parse("{\"app_id\":\"app\",\"long_lived_token\":\"llt\",\"qismo_url\":\"http://h/\",\"version\":2}");
        assertNull(failure.get());
        assertEquals("llt", success.get().getString("long_lived_token"));
    }

    @Test
    public void missingKeyFailsWithItsName() {
        // Without "version", identity_token alone is not enough, and the failure message names the
        // missing qismo_token.
        parse("{\"app_id\":\"app\",\"long_lived_token\":\"llt\",\"qismo_url\":\"http://h/\",\"identity_token\":\"i\"}");
        assertNull(success.get());
        assertEquals("qismo_token", failure.get().getMessage());
    }

    @Test
    public void payloadThatIsNotJsonIsDecodedLeniently() throws Exception {
        // The trailing comma makes this invalid JSON, yet its fields are still read.
        parse("{\"app_id\":\"app\", \"long_lived_token\":\"llt\", \"qismo_url\":\"http://h/\", \"version\":2,");
        assertNull(failure.get());
        assertEquals("app", success.get().getString("app_id"));
        assertEquals("http://h/", success.get().getString("qismo_url"));
    }
}

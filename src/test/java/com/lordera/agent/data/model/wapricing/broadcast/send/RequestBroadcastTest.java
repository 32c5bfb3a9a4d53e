/*
 * Tests check that a RequestBroadcast reports ready only when its header, body and button
 * variables are filled, and that its text form reads back unchanged. The request helper builds a
 * request for template detail 21 and one number, with a chosen status for each part. The first
 * test fills and empties variables and checks isStatus after each step. The second writes a quote
 * and a backslash, turns the request into a string with toString, and rebuilds it with create.
 */
package com.lordera.agent.data.model.wapricing.broadcast.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RequestBroadcast's check that every required variable of a template is filled, and its text form. */
public class RequestBroadcastTest {

    private static RequestBroadcast request(RequestBroadcast.Status header, RequestBroadcast.Status body, RequestBroadcast.Status button) {
        RequestBroadcast request = new RequestBroadcast(21, "6281200000003");
        request.setHeaderStatus(header);
        request.setBodyStatus(body);
        request.setButtonStatus(button);
        return request;
    }

    @Test
    public void readyOnlyWhenEveryRequiredVariableIsFilled() {
        // As the assertions below show, a part marked EMPTY asks for nothing, while a part marked
        // NOT_READY keeps isStatus false until its values are typed.
        RequestBroadcast.Status empty = RequestBroadcast.Status.EMPTY, needed = RequestBroadcast.Status.NOT_READY;
        assertTrue("a template without variables", request(empty, empty, empty).isStatus());

        RequestBroadcast body = request(empty, needed, empty);
        assertFalse("no body variable typed", body.isStatus());
        // An empty string counts as unfilled, so index 1 still blocks the status. Emptying index 0
        // later turns a true status false again, so readiness follows the current values rather
        // than staying set once reached.
        body.setVariable(0, "INV-7");
        body.setVariable(1, "");
        assertFalse("second body variable empty", body.isStatus());
        body.setVariable(1, "shipped");
        assertTrue(body.isStatus());
        body.setVariable(0, "");
        assertFalse("a filled variable emptied again", body.isStatus());

        RequestBroadcast header = request(needed, empty, empty);
        assertFalse("header variable missing", header.isStatus());
        header.setHeaderValue(new HeaderValue("A-1001", "text"));
        assertTrue(header.isStatus());

        RequestBroadcast button = request(empty, empty, needed);
        assertFalse("button variable missing", button.isStatus());
        // A button parameter whose value is an empty string blocks readiness just as an empty body
        // variable does.
        button.setButtonParams(0, new ButtonParamsItem("", 0, "url"));
        assertFalse("button variable empty", button.isStatus());
        button.setButtonParams(0, new ButtonParamsItem("code-42", 0, "url"));
        assertTrue(button.isStatus());
    }

    /** The template screen hands the request to the room as text; typed quotes and backslashes come back as typed. */
    @Test
    public void typedValuesSurviveTheTextForm() {
        RequestBroadcast request = new RequestBroadcast(21, "6281200000003");
        request.setVariable(0, "5\" screen");
        request.setButtonParams(0, new ButtonParamsItem("a\\b", 0, "url"));
        // The values carry a double quote and a single backslash. Both, and the template detail id
        // 21, must come back from create exactly as they went into toString.
        RequestBroadcast back = RequestBroadcast.create(request.toString());
        assertEquals("5\" screen", back.getVariable(0));
        assertEquals("a\\b", back.getButtonParam(0).getValues());
        assertEquals(21, back.getTemplateDetailId());
    }
}

package com.lordera.agent.data.model.wapricing.broadcast.send;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RequestBroadcast's check that every required variable of a template is filled. */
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
        RequestBroadcast.Status empty = RequestBroadcast.Status.EMPTY, needed = RequestBroadcast.Status.NOT_READY;
        assertTrue("a template without variables", request(empty, empty, empty).isStatus());

        RequestBroadcast body = request(empty, needed, empty);
        assertFalse("no body variable typed", body.isStatus());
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
        button.setButtonParams(0, new ButtonParamsItem("", 0, "url"));
        assertFalse("button variable empty", button.isStatus());
        button.setButtonParams(0, new ButtonParamsItem("code-42", 0, "url"));
        assertTrue(button.isStatus());
    }
}

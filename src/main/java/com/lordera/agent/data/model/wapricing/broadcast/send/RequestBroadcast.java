/*
 * Collects what a user fills in to send one template and judges whether it is complete. That
 * covers the header value, body variables, button parameters, phone number and template detail id.
 * Each of the three sections has a Status: EMPTY takes the section out of the check, while
 * isStatus recomputes READY or NOT_READY for the others. toString renders the request as JSON
 * text, and create parses the same keys back, so a request in progress can be kept as a string and
 * restored.
 */
package com.lordera.agent.data.model.wapricing.broadcast.send;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.common.ActionReturn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBroadcast {

    /**
     * isStatus never assigns EMPTY. Only the setters and create can set it, so once a section is
     * EMPTY it stays out of the check.
     */
    public enum Status {
        EMPTY,
        READY,
        NOT_READY
    }

    @SerializedName("header_value")
    private HeaderValue headerValue;
    private Status headerStatus = Status.NOT_READY;

    @SerializedName("variables")
    private List<String> variables = new ArrayList<>();
    private Status bodyStatus = Status.NOT_READY;

    @SerializedName("button_params")
    private List<ButtonParamsItem> buttonParams = new ArrayList<>();
    private Status buttonStatus = Status.NOT_READY;

    @SerializedName("template_detail_id")
    private int templateDetailId;

    @SerializedName("phone_number")
    private String phoneNumber;

    public RequestBroadcast(int templateDetailId, String phoneNumber) {
        this.templateDetailId = templateDetailId;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Starts from templateDetailId 0 and phone "" and overwrites each field in turn. If the string
     * is not valid JSON or a later read throws JSONException, the stack trace is printed and the
     * fields set so far are kept, so the result may be only partly restored.
     */
    public static RequestBroadcast create(String values) {
        RequestBroadcast template = new RequestBroadcast(0, "");
        try {
            final JSONObject json = new JSONObject(values);
            template.setPhoneNumber(getValues(json, "phoneNumber"));

            template.setTemplateDetailId(getValues(json, "templateDetailId"));

            template.setHeaderValue(HeaderValue.create((JSONObject) getValues(json, "headerValue")));
            // A missing or JSON-null status key leaves the field at its NOT_READY default, because
            // the String overload ignores null.
            template.setHeaderStatus((String) getValues(json, "headerStatus"));

            template.setVariable(getListValues(json, "variables", (String s) -> s));
            template.setBodyStatus((String) getValues(json, "bodyStatus"));

            template.setButtonParams(getListValues(json, "buttonParams", ButtonParamsItem::create));
            template.setButtonStatus((String) getValues(json, "buttonStatus"));

        } catch (JSONException error) {
            error.printStackTrace();
        }

        return template;
    }

    /**
     * Maps each element of the array under key through action, in array order. A missing or
     * JSON-null key yields a fresh empty list.
     */
    private static <T, R> List<R> getListValues(JSONObject jsonObject, String key, ActionReturn<T, R> action) throws JSONException {
        final JSONArray arraysValues = getValues(jsonObject, key);
        if (arraysValues != null) {
            final List<R> output = new ArrayList<>();
            for (int i = 0; i < arraysValues.length(); ++i) {
                output.add(action.call((T) arraysValues.get(i)));
            }
            return output;
        } else {
            // mutable, so setVariable / setButtonParams by index keep working
            return new ArrayList<>();
        }
    }

    /**
     * Returns the raw value for key, or null when the key is absent or holds JSON null. The caller
     * picks T, so a value of another type fails as a ClassCastException where it is used.
     */
    private static <T> T getValues(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key)) {
            final Object obj = jsonObject.get(key);
            if (obj != JSONObject.NULL) {
                return (T) obj;
            }
        }

        return null;
    }

    /**
     * Replaces the entry at index when one exists, otherwise inserts there. index may be at most
     * the current size: with two entries, index 2 appends but index 3 throws
     * IndexOutOfBoundsException.
     */
    public void setVariable(int index, String variable) {
        if (variables.size() > 0 && variables.size() > index)
            variables.remove(index);
        variables.add(index, variable);
    }

    /**
     * Stores the given list itself, so later index-based setVariable calls modify that same list.
     */
    public void setVariable(List<String> variable) {
        this.variables = variable;
    }

    public List<String> getVariables() {
        return variables;
    }

    public HeaderValue getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(HeaderValue headerValue) {
        this.headerValue = headerValue;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setButtonParams(int index, ButtonParamsItem button_params) {
        if (buttonParams.size() > 0 && buttonParams.size() > index)
            buttonParams.remove(index);
        buttonParams.add(index, button_params);
    }

    public List<ButtonParamsItem> getButtonParams() {
        return buttonParams;
    }

    private void setButtonParams(List<ButtonParamsItem> buttonParams) {
        this.buttonParams = buttonParams;
    }

    public int getTemplateDetailId() {
        return templateDetailId;
    }

    public void setTemplateDetailId(int templateDetailId) {
        this.templateDetailId = templateDetailId;
    }

    /**
     * Recomputes every section that is not EMPTY, then returns true only if none is NOT_READY.
     * Header is READY once a HeaderValue is set. Body needs at least one variable and no empty
     * string, so ["a", ""] stays NOT_READY. Buttons need at least one item, and every item needs
     * non-empty values.
     */
    public boolean isStatus() {
        if (headerStatus != Status.EMPTY) {
            headerStatus = headerValue != null ? Status.READY : Status.NOT_READY;
        }

        if (bodyStatus != Status.EMPTY) {
            bodyStatus = variables.size() > 0 && !variables.contains("") ? Status.READY : Status.NOT_READY;
        }

        if (buttonStatus != Status.EMPTY) {
            if (buttonParams.size() > 0) {
                Status statusTemp = Status.READY;
                for (ButtonParamsItem param : buttonParams) {
                    if (param.getValues().isEmpty()) {
                        statusTemp = Status.NOT_READY;
                        break;
                    }
                }

                buttonStatus = statusTemp;
            } else {
                buttonStatus = Status.NOT_READY;
            }
        }

        return headerStatus != Status.NOT_READY && bodyStatus != Status.NOT_READY && buttonStatus != Status.NOT_READY;
    }

    private void setHeaderStatus(String status) {
        if (status != null) setHeaderStatus(Status.valueOf(status));
    }

    public void setHeaderStatus(Status headerStatus) {
        this.headerStatus = headerStatus;
    }

    private void setBodyStatus(String status) {
        if (status != null) setBodyStatus(Status.valueOf(status));
    }

    public void setBodyStatus(Status bodyStatus) {
        this.bodyStatus = bodyStatus;
    }

    private void setButtonStatus(String status) {
        if (status != null) setButtonStatus(Status.valueOf(status));
    }

    public void setButtonStatus(Status buttonStatus) {
        this.buttonStatus = buttonStatus;
    }

    /**
     * Returns "" instead of throwing for an index past the end, so slots not yet filled read as
     * empty.
     */
    public String getVariable(int index) {
        if (variables.size() > index) {
            return variables.get(index);
        } else {
            return "";
        }
    }

    public ButtonParamsItem getButtonParam(int index) {
        if (buttonParams.size() > index) {
            return buttonParams.get(index);
        } else {
            return null;
        }
    }

    /**
     * Statuses are always quoted, while templateDetailId and headerValue are not. An empty list
     * prints as null, e.g. "variables": null, which create turns back into an empty list.
     */
    @Override
    public String toString() {
        return "{ \"phoneNumber\": " + validate(phoneNumber, false) +
                ",\"templateDetailId\": " + validate(templateDetailId, false) +
                ",\"headerValue\": " + validate(headerValue, false) +
                ",\"headerStatus\": " + validate(headerStatus, true) +
                ",\"variables\": " + getListToString(variables) +
                ",\"bodyStatus\": " + validate(bodyStatus, true) +
                ",\"buttonParams\": " + getListToString(buttonParams) +
                ",\"buttonStatus\": " + validate(buttonStatus, true) +
                "}";
    }

    /**
     * Wraps Strings, and any value when quote is true, in double quotes without escaping. A null
     * input returns null, which string concatenation prints as null.
     */
    private <T> T validate(T obj, boolean quote) {
        if (obj != null) {
            if ((obj instanceof String) || quote) {
                return (T) ("\"" + obj + "\"");
            } else {
                return obj;
            }
        }
        return null;
    }

    /**
     * Joins elements with ", " inside brackets, e.g. ["a", "b"] gives ["a", "b"]. Strings go
     * through JSONObject.quote, and other elements use their own toString, so ButtonParamsItem
     * entries appear as its JSON objects.
     */
    private <T> String getListToString(List<T> list) {

        if (list.size() == 0)
            return null;

        StringBuilder temp = new StringBuilder();
        int length = list.size() - 1;
        for (int i = 0; i <= length; i++) {
            T value = list.get(i);
            String addComa = i < length ? ", " : "";
            if (value instanceof String) {
                temp.append(JSONObject.quote((String) value) + addComa);
            } else {
                temp.append(value.toString() + addComa);
            }
        }

        return temp.length() > 0 ? "[" + temp + "]" : null;
    }
}

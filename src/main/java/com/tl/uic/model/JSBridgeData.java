/*
 * Wraps a JSON string from a web page. The constructor parses it once to read its type, and toJSON
 * parses it again, posting the page's own keys plus webviewId, fromWeb true and count, without the
 * header's offset or type. Text that is not a JSON object gives type -1 and makes toJSON throw, so
 * getJSON returns null.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page's own message, sent through the JavaScript bridge. Its type is the one its JSON names.
 */
public class JSBridgeData extends ClientMessageHeader {
    private final String json;
    private final String webviewId;

    public JSBridgeData(String json, String webviewId) {
        super(new MessageType(typeOf(json)));
        this.json = json;
        this.webviewId = webviewId;
    }

    /**
     * The "type" that the JSON names; -1 when it names none.
     */
    private static int typeOf(String json) {
        try {
            // For example, {"type":4} gives 4, while an array or malformed text throws and gives
            // -1.
            return new JSONObject(json).optInt("type", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        return new JSONObject(json).put("webviewId", webviewId).put("fromWeb", true).put("count", count);
    }
}

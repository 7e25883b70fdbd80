/*
 * A type-2 message naming a logical page, written as {"screenview":{"name":...}}. The tests show
 * the cache refusing one whose name repeats the previous screenview's name, ignoring case.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Screenview extends ClientMessageHeader {
    private final String logicalPageName;

    public Screenview(String logicalPageName) {
        super(MessageType.SCREENVIEW);
        this.logicalPageName = logicalPageName;
    }

    public String getLogicalPageName() {
        return logicalPageName;
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        return super.toJSON().put("screenview", new JSONObject().put("name", logicalPageName));
    }
}

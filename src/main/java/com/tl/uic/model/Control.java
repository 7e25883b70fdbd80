/*
 * A view event, or a view inside a layout, made of a target id, a type name and an
 * insertion-ordered map of state values that callers fill through getCurrentState. toJSON nests
 * all three under "target", and currState is rebuilt from the map on each call, so entries added
 * later appear in later JSON.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Control extends ClientMessageHeader {
    private final String target;
    private final String tlType;
    private final Map<String, Object> currentState = new LinkedHashMap<>();

    /**
     * @param target the id of the view the control is about; null when there is none
     */
    public Control(String target, String tlType) {
        super(MessageType.CONTROL);
        this.target = target;
        this.tlType = tlType;
    }

    public String getTarget() {
        return target;
    }

    public String getTlType() {
        return tlType;
    }

    public Map<String, Object> getCurrentState() {
        return currentState;
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        // A null target leaves the "id" key out, since org.json's put removes keys given null.
        return super.toJSON().put("target", new JSONObject().put("id", target).put("tlType", tlType)
                .put("currState", new JSONObject(currentState)));
    }
}

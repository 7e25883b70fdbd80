/*
 * Carries the keyboard state into MobileState's JSON as a one-key object, which reads
 * {"keyboardStateType":0} until the setter runs.
 */
package com.tl.uic.model;

import org.json.JSONObject;

import java.util.Collections;

public class AndroidState {
    private int keyboardStateType;

    /**
     * Configuration.keyboardHidden.
     */
    public void setKeyboardStateType(int keyboardStateType) {
        this.keyboardStateType = keyboardStateType;
    }

    public JSONObject getJSON() {
        return new JSONObject(Collections.singletonMap("keyboardStateType", keyboardStateType));
    }
}

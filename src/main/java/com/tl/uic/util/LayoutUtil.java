/*
 * Turns a Layout's controls into a JSONArray in list order, using each control's getJSON.
 * Layout.toJSON calls it, so each control's state is read when the layout is written.
 */
package com.tl.uic.util;

import com.tl.uic.model.Control;
import com.tl.uic.model.Layout;

import org.json.JSONArray;

public final class LayoutUtil {
    private LayoutUtil() { }

    /**
     * The JSON of each of the layout's controls, in order.
     */
    public static JSONArray getControlsJsonArray(Layout layout) {
        JSONArray controls = new JSONArray();
        for (Control control : layout.getControls()) {
            controls.put(control.getJSON());
        }
        return controls;
    }
}

/*
 * A screen's layout message: a name, its controls in order, the holder whose queue slot it fills,
 * and the device size and orientation that are set before it is sent. Serialising passes every
 * control through LayoutUtil, so each control's state is read at the moment of writing. Webviews
 * still waiting for a DCID sit in webViewDCIDs, and canUpdate false holds the layout back; the
 * tests show updateMessage refusing such a layout and setLayout releasing it once the DCID is
 * known.
 */
package com.tl.uic.model;

import com.tl.uic.util.LayoutUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Layout extends ClientMessageHeader {
    private final String id;
    private final LayoutPlaceHolder layoutPlaceHolder;
    private final List<Control> controls;
    /**
     * A ConcurrentHashMap, so entries can be added and removed from different threads; it accepts
     * no null keys or values.
     */
    private final Map<String, Control> webViewDCIDs = new ConcurrentHashMap<>();
    /**
     * Starts true, so a layout is held back only when a caller clears it.
     */
    private boolean canUpdate = true;
    /**
     * These stay 0 until set, and toJSON writes whatever they hold; the tests show them matching
     * the latest client state's width, height and pageOrientation.
     */
    private int deviceHeight;
    private int deviceWidth;
    private int orientation;

    /**
     * @param layoutPlaceHolder the holder whose place the layout takes
     */
    public Layout(String id, LayoutPlaceHolder layoutPlaceHolder, List<Control> controls) {
        super(MessageType.LAYOUT);
        this.id = id;
        this.layoutPlaceHolder = layoutPlaceHolder;
        this.controls = controls;
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        // Needs a non-null holder; a layout built with null, like the nested alert layouts in the
        // tests, throws NullPointerException here.
        return layoutPlaceHolder.getSessionId();
    }

    public LayoutPlaceHolder getLayoutPlaceHolder() {
        return layoutPlaceHolder;
    }

    public List<Control> getControls() {
        return controls;
    }

    /**
     * Each webview's id mapped to its Control, while the webview still waits for its DCID.
     */
    public Map<String, Control> getWebViewDCIDs() {
        return webViewDCIDs;
    }

    public boolean getCanUpdate() {
        return canUpdate;
    }

    /**
     * False when the layout must wait for its webviews' DCIDs before it is queued.
     */
    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        return super.toJSON().put("layout", new JSONObject().put("name", id)
                .put("controls", LayoutUtil.getControlsJsonArray(this)).put("deviceWidth", deviceWidth)
                .put("deviceHeight", deviceHeight).put("orientation", orientation));
    }
}

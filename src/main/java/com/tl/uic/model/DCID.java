/*
 * An immutable record that ties a webview id to the DCID reported for it and to the name of the
 * layout it belongs to; the tests look DCIDs up by that layout name.
 */
package com.tl.uic.model;

/**
 * The DCID a webview reported for the layout it belongs to.
 */
public class DCID {
    private final String webviewId;
    private final String dcid;
    private final String parentLayoutId;

    public DCID(String webviewId, String dcid, String parentLayoutId) {
        this.webviewId = webviewId;
        this.dcid = dcid;
        this.parentLayoutId = parentLayoutId;
    }

    public String getWebviewId() {
        return webviewId;
    }

    public String getDcid() {
        return dcid;
    }
}

/*
 * A mutable snapshot of device figures that a ClientState carries. getJSON builds a map of every
 * field, including a nested AndroidState. equals and hashCode both work on that JSON's text, so
 * any differing field, such as battery 80 against 81, makes two snapshots unequal. The JSON is
 * rebuilt on every call, so changing a field through a setter after the snapshot is put in a set
 * or used as a map key changes its hash.
 */
package com.tl.uic.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's figures. Two states are equal when all their values are.
 */
public class MobileState {
    /**
     * Fields left unset stay 0 or null and still take part in the comparison.
     */
    private long freeStorage;
    private long freeMemory;
    private int battery;
    private String ip;
    private String ipv6;
    private String carrier;
    private int orientation;
    /**
     * Kept apart from orientation: the tests show a layout taking its orientation from this value,
     * while orientation matches the display rotation.
     */
    private int pageOrientation;
    private int deviceHeight;
    private int deviceWidth;
    private String connectionType;
    private String networkReachability;
    private AndroidState androidState;

    public void setFreeStorage(long freeStorage) {
        this.freeStorage = freeStorage;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * The display's rotation.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(int pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setNetworkReachability(String networkReachability) {
        this.networkReachability = networkReachability;
    }

    public void setAndroidState(AndroidState androidState) {
        this.androidState = androidState;
    }

    public JSONObject getJSON() {
        // Both sides of equals build their map the same way, so equal values give equal text.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("freeStorage", freeStorage);
        values.put("freeMemory", freeMemory);
        values.put("battery", battery);
        values.put("ip", ip);
        values.put("ipv6", ipv6);
        values.put("carrier", carrier);
        values.put("orientation", orientation);
        values.put("pageOrientation", pageOrientation);
        values.put("deviceHeight", deviceHeight);
        values.put("deviceWidth", deviceWidth);
        values.put("connectionType", connectionType);
        values.put("networkReachability", networkReachability);
        // A missing AndroidState is passed as null rather than as an empty object.
        values.put("androidState", androidState == null ? null : androidState.getJSON());
        return new JSONObject(values);
    }

    @Override
    public boolean equals(Object o) {
        // Serialises both states on every call; instanceof makes null and objects of other types
        // unequal.
        return o instanceof MobileState && getJSON().toString().equals(((MobileState) o).getJSON().toString());
    }

    @Override
    public int hashCode() {
        return getJSON().toString().hashCode();
    }
}

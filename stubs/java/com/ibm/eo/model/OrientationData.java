// Stand-in for the EOCore library, which can't be had: the display's rotation and size at one moment.
package com.ibm.eo.model;

public final class OrientationData {
    private final int rotation;
    private final int width;
    private final int height;

    public OrientationData(int rotation, int width, int height) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }
}

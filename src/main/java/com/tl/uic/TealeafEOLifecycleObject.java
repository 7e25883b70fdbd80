/*
 * A single eagerly built instance names this library to EOCore: it is passed whenever a config
 * item is read or written, and its name() tags logged exceptions.
 */
package com.tl.uic;

import com.ibm.eo.model.EOLifecycleObject;

/**
 * This library as a module of EOCore; EOCore reads its settings from TealeafAdvancedConfig.json.
 */
public final class TealeafEOLifecycleObject implements EOLifecycleObject {
    private static final TealeafEOLifecycleObject _myInstance = new TealeafEOLifecycleObject();

    private TealeafEOLifecycleObject() { }

    public static TealeafEOLifecycleObject getInstance() {
        return _myInstance;
    }

    @Override
    public String name() {
        return "Tealeaf";
    }
}

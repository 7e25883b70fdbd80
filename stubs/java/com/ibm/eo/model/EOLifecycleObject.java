// Stand-in for the EOCore library, which can't be had: a module that EOCore serves.
package com.ibm.eo.model;

public interface EOLifecycleObject {
    /**
     * The module's name; EOCore reads its settings from name() + "AdvancedConfig.json".
     */
    String name();
}

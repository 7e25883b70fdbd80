// Stand-in for the EOCore library, which can't be had: it serves each module its settings, keeps
// what each session posted in place of sending it to the collector, and holds the device data.
package com.ibm.eo;

import android.content.Context;

import com.ibm.eo.model.EOLifecycleObject;
import com.ibm.eo.model.OrientationData;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.model.ClientMessageHeader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EOCore {
    private static final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> posted = new ConcurrentHashMap<>();
    private static volatile EnvironmentalDataService environmentalDataService;

    private EOCore() { }

    /**
     * Reads the device through the application from now on.
     */
    public static void initEnvironmentalDataService(Context context) {
        environmentalDataService = new EnvironmentalDataService(context.getApplicationContext());
    }

    /**
     * Null until initEnvironmentalDataService has run.
     */
    public static EnvironmentalDataService getEnvironmentalDataService() {
        return environmentalDataService;
    }

    /**
     * The module's settings, loaded once from the class-path resource name() + "AdvancedConfig.json".
     */
    private static JSONObject config(EOLifecycleObject module) {
        return configs.computeIfAbsent(module.name(), name -> {
            try (InputStream in = EOCore.class.getClassLoader().getResourceAsStream(name + "AdvancedConfig.json")) {
                return in == null ? new JSONObject() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                LogInternal.logException(name, e);
                return new JSONObject();
            }
        });
    }

    public static boolean getConfigItemBoolean(String key, EOLifecycleObject module) {
        return config(module).optBoolean(key, false);
    }

    /**
     * -1 when the key is missing.
     */
    public static int getConfigItemInt(String key, EOLifecycleObject module) {
        return config(module).optInt(key, -1);
    }

    public static String getConfigItemString(String key, EOLifecycleObject module) {
        return config(module).optString(key, null);
    }

    /**
     * Sets one item of the module's settings at run time.
     */
    public static void setConfigItem(String key, Object value, EOLifecycleObject module) {
        try {
            config(module).put(key, value);
        } catch (JSONException e) {
            LogInternal.logException(module.name(), e);
        }
    }

    /**
     * Keeps the message's JSON as it is now, in the order posted, under its session.
     */
    public static boolean postMessage(EOLifecycleObject module, ClientMessageHeader message, String sessionId,
                                      OrientationData orientationData) {
        return posted.computeIfAbsent(sessionId, id -> new CopyOnWriteArrayList<>()).add(message.getJSON());
    }

    /**
     * What the session has posted so far, oldest first.
     */
    public static List<JSONObject> getPostedMessages(String sessionId) {
        return new CopyOnWriteArrayList<>(posted.getOrDefault(sessionId, Collections.emptyList()));
    }
}

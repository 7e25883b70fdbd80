// Stand-in for the EOCore library, which can't be had: reads the device's state through Android's
// own services.
package com.ibm.eo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.ibm.eo.model.OrientationData;
import com.ibm.eo.model.StorageType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class EnvironmentalDataService {
    private final Context context;

    EnvironmentalDataService(Context context) {
        this.context = context;
    }

    /**
     * Free bytes of the data folder (PHONE_FREE, the only type).
     */
    public long getStorage(StorageType type) {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public long getAvailableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    public BatteryReceiver getBatteryReceiver() {
        return new BatteryReceiver();
    }

    public String getIpAddress() {
        return firstAddress(false);
    }

    public String getIpv6Address() {
        return firstAddress(true);
    }

    /**
     * The first non-loopback address of the family, or null.
     */
    private static String firstAddress(boolean ipv6) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address.getAddress().length == 16) == ipv6) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            com.ibm.eo.util.LogInternal.logException("EOCore", e);
        }
        return null;
    }

    public String getCarrier() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public int getRotation() {
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRotation();
    }

    private Configuration getConfiguration() {
        return context.getResources().getConfiguration();
    }

    public int getPageOrientation() {
        return getConfiguration().orientation;
    }

    public int getDeviceHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getDeviceWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public ConnectionReceiver getConnectionReceiver() {
        return new ConnectionReceiver();
    }

    public int getKeyboardStateType() {
        return getConfiguration().keyboardHidden;
    }

    public OrientationData createOrientationData() {
        return new OrientationData(getRotation(), getDeviceWidth(), getDeviceHeight());
    }

    public final class BatteryReceiver {
        /**
         * The battery level from the sticky ACTION_BATTERY_CHANGED, -1 when there is none.
         */
        public int getValue() {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    }

    public final class ConnectionReceiver {
        private NetworkInfo getActiveNetwork() {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }

        public String getConnectionType() {
            NetworkInfo network = getActiveNetwork();
            return network == null ? "NONE" : network.getTypeName();
        }

        public String getNetworkReachability() {
            NetworkInfo network = getActiveNetwork();
            return network != null && network.isConnected() ? "Reachable" : "NotReachable";
        }
    }
}

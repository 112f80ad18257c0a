package com.obvaren.tempo.utils;

import android.os.Build;

/**
 * Utils class for Huawei smartphone
 */
public class HuaweiUtils {

    /**
     * Case-insensitive match on Build.MANUFACTURER, so "HUAWEI" and "Huawei" both match.
     */
    public static boolean isHuaweiSmartphone() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

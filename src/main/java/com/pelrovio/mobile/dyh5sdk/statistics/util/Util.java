/*
 * Joins model and OS release: model X1 with release 14 gives "X1;Android 14".
 */
package com.pelrovio.mobile.dyh5sdk.statistics.util;

import android.content.Context;
import android.os.Build;

public class Util {

    // 设备信息：机型和系统版本
    public static String getDeviceParams(Context context) {
        return Build.MODEL + ";Android " + Build.VERSION.RELEASE;
    }
}

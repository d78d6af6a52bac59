/*
 * Shows text as a short toast; call from a thread with a Looper.
 */
package com.pelrovio.mobile.dyh5sdk.statistics.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void toastShow(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

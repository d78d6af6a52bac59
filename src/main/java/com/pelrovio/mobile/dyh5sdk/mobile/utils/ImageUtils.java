/*
 * Sets the activity window's alpha to 0.5 while a popup shows and back to 1 when it is dismissed.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.utils;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class ImageUtils {

    // 弹窗显示时使背后的界面变暗，弹窗关闭后恢复
    public static void setBackGroundAlpha(PopupWindow popupWindow, final Activity activity) {
        setAlpha(activity, 0.5f);
        // PopupWindow keeps a single dismiss listener, so setting another one afterwards would
        // leave the window at 0.5.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setAlpha(activity, 1f);
            }
        });
    }

    private static void setAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}

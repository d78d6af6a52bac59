/*
 * Hands callers the logged-in user's account and uid, read from the session the game stores in
 * TfzBaseInfo.gSessionObj.
 */
package com.pelrovio.mobile.dyh5sdk.mobile;

import android.content.Context;

import com.pelrovio.mobile.dyh5sdk.mobile.status.TfzBaseInfo;

public class TfzPlatform {

    private static TfzPlatform mTfzPlatform;

    public static TfzPlatform getInstance() {
        if (mTfzPlatform == null) {
            mTfzPlatform = new TfzPlatform();
        }
        return mTfzPlatform;
    }

    // 当前登录用户的账号
    public String tfzGetAccount(Context context) {
        // Both getters throw NullPointerException until gSessionObj has been set.
        return TfzBaseInfo.gSessionObj.getAccount();
    }

    // 当前登录用户的uid
    public String tfzGetUid() {
        return TfzBaseInfo.gSessionObj.getUid();
    }
}

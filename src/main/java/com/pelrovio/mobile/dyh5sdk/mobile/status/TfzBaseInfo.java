/*
 * Static state shared process-wide: requests read gServerUrl, session getters read gSessionObj.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.status;

public class TfzBaseInfo {

    public static String gAppId;
    // 游戏服务器地址，如 "http://host:port"，由游戏设置
    public static String gServerUrl;
    // 登录后由游戏设置的会话
    public static TfzSessionObj gSessionObj;
}

/*
 * Gson fills ret and code by field name from the /gift/code reply.
 */
package com.pelrovio.mobile.dyh5sdk.sdk.net.model;

// 领取礼包码的返回：ret 为 "1" 时成功
public class GiftCodeJBean {

    private String ret;
    private String code;

    public String getRet() {
        return ret;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Holds one login's session id, uid and account; they are set only by the constructor, so a new
 * login means storing a new object in gSessionObj.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.status;

// 登录后的会话：游戏在自己的登录完成后创建并放入 TfzBaseInfo.gSessionObj
public class TfzSessionObj {

    private String sessionid;
    private String uid;
    private String account;

    public TfzSessionObj(String sessionid, String uid, String account) {
        this.sessionid = sessionid;
        this.uid = uid;
        this.account = account;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getUid() {
        return uid;
    }

    public String getAccount() {
        return account;
    }
}

/*
 * Runs each gift request on its own new background thread and reports the outcome to the caller's
 * Handler. Both public methods build a path with URL-encoded query values and pass it to request,
 * which prefixes TfzBaseInfo.gServerUrl, reads the reply as UTF-8 JSON and parses it with Gson
 * into the given bean class. Exactly one message reaches the handler per call: succWhat with the
 * bean in obj, or failWhat with obj left null.
 */
package com.pelrovio.mobile.dyh5sdk.sdk.net.service;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.pelrovio.mobile.dyh5sdk.mobile.status.TfzBaseInfo;
import com.pelrovio.mobile.dyh5sdk.sdk.net.model.GiftCodeJBean;
import com.pelrovio.mobile.dyh5sdk.sdk.net.model.GiftFragmentJBean;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SystemService {

    private static SystemService mSystemService;

    public static SystemService getInstance() {
        if (mSystemService == null) {
            mSystemService = new SystemService();
        }
        return mSystemService;
    }

    // 领取礼包码，成功时把 GiftCodeJBean 发给 handler
    public void getGiftCodeData(String appId, String deviceParams, String hd, String sessionId, Handler handler,
                                int succWhat, int failWhat, String account, String uid) {
        request("/gift/code?hd=" + encode(hd) + params(appId, deviceParams, sessionId, account, uid),
                GiftCodeJBean.class, handler, succWhat, failWhat);
    }

    // 礼包列表，成功时把 GiftFragmentJBean 发给 handler
    public void getGiftData(String appId, String deviceParams, Handler handler, int succWhat, int failWhat,
                            String sessionId, String account, String uid) {
        request("/gift/list?" + params(appId, deviceParams, sessionId, account, uid),
                GiftFragmentJBean.class, handler, succWhat, failWhat);
    }

    private String params(String appId, String deviceParams, String sessionId, String account, String uid) {
        // A null value becomes an empty one, so a null uid yields "&uid=" rather than "&uid=null".
        return "&appid=" + encode(appId) + "&device=" + encode(deviceParams) + "&sessionid=" + encode(sessionId)
                + "&account=" + encode(account) + "&uid=" + encode(uid);
    }

    private String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // 在子线程请求服务器，成功发 succWhat 和解析后的数据，失败发 failWhat
    private void request(final String path, final Class<?> type, final Handler handler, final int succWhat,
                         final int failWhat) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting from failWhat means any exception, such as a refused connection, an
                // HTTP error status thrown by getInputStream or malformed JSON, leaves a failure
                // message to send.
                Message msg = handler.obtainMessage(failWhat);
                try {
                    // gServerUrl is read when the thread runs, so it must be set before then.
                    HttpURLConnection conn = (HttpURLConnection) new URL(TfzBaseInfo.gServerUrl + path).openConnection();
                    Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
                    msg.obj = new Gson().fromJson(reader, type);
                    msg.what = succWhat;
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted from the worker thread; handleMessage then runs on the handler's own
                // looper.
                handler.sendMessage(msg);
            }
        }).start();
    }
}

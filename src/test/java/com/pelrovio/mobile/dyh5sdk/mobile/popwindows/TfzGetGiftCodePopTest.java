/*
 * Tests TfzGetGiftCodePop against a GameServer process on localhost: a code the user already holds
 * is shown and copied, a missing code is claimed and the refreshed list forwarded to a handler,
 * and a refusal or an unreachable server gives a toast and closes the popup. The server starts
 * once per class, so gifts claimed by uid-1 stay claimed in later tests, and each test resets the
 * TfzBaseInfo fields the popup reads.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.popwindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.pelrovio.mobile.dyh5sdk.StubServer;
import com.pelrovio.mobile.dyh5sdk.mobile.status.TfzBaseInfo;
import com.pelrovio.mobile.dyh5sdk.mobile.status.TfzSessionObj;
import com.pelrovio.mobile.dyh5sdk.sdk.net.model.GiftFragmentJBean;
import com.pelrovio.mobile.dyh5sdk.sdk.net.model.GiftFragmentJBean.GiftDatas;
import com.pelrovio.mobile.h5sdk.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class TfzGetGiftCodePopTest {

    private static StubServer server;
    private Activity activity;
    private Message listMessage;
    /**
     * Copies the message because the looper recycles the original once handleMessage returns.
     */
    private final Handler giftListHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            listMessage = Message.obtain(msg);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(Paths.get("stubs"));
    }

    @AfterClass
    public static void stopServer() {
        // Kills the child JVM, which otherwise keeps running after the tests finish.
        server.process.destroy();
    }

    @Before
    public void signIn() {
        // Reset for every test because one test points gServerUrl at a closed port.
        activity = Robolectric.setupActivity(Activity.class);
        TfzBaseInfo.gAppId = "1001";
        TfzBaseInfo.gServerUrl = server.url;
        TfzBaseInfo.gSessionObj = new TfzSessionObj("session-1", "uid-1", "player1");
    }

    private String shownCode(TfzGetGiftCodePop pop) {
        return ((TextView) pop.getContentView().findViewById(R.id.tfz_tv_giftcode)).getText().toString();
    }

    @Test
    public void showsAReceivedCodeAndCopiesIt() {
        // The gift already carries a code and the test passes a null handler, expecting the code
        // to be shown at once.
        TfzGetGiftCodePop pop = new TfzGetGiftCodePop(activity, 600, 400, new GiftDatas("101", "CODE-7"), null, null);
        assertTrue(pop.isShowing());
        assertEquals("CODE-7", shownCode(pop));
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0f);

        pop.getContentView().findViewById(R.id.tfz_getgiftcode_copy).performClick();

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("CODE-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(pop.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
    }

    @Test
    public void claimsACodeAndSendsTheRefreshedList() throws Exception {
        TfzGetGiftCodePop pop = new TfzGetGiftCodePop(activity, 600, 400, new GiftDatas("101", null), null, giftListHandler);
        // Waits until the refreshed list that follows the claim arrives on giftListHandler.
        StubServer.idleUntil(() -> listMessage != null);

        assertTrue(pop.isShowing());
        assertEquals(10013, listMessage.what);
        // get(0) assumes gift 101 is listed first; the server lists gifts in its data file's
        // order.
        GiftDatas claimed = ((GiftFragmentJBean) listMessage.obj).getGifts().get(0);
        assertEquals("101", claimed.getHd());
        assertFalse(claimed.getCode().isEmpty());
        assertEquals(claimed.getCode(), shownCode(pop));
    }

    @Test
    public void aRefusalOrNoServerShowsNoCode() throws Exception {
        // Relies on gift 999 being absent from the server's data, which makes its claim answer ret
        // "0".
        TfzGetGiftCodePop refused = new TfzGetGiftCodePop(activity, 600, 400, new GiftDatas("999", null), null, giftListHandler);
        StubServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("领取失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isShowing());

        // Binding port 0 and then closing the socket yields a local port with no listener, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            TfzBaseInfo.gServerUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        TfzGetGiftCodePop noServer = new TfzGetGiftCodePop(activity, 600, 400, new GiftDatas("101", null), null, giftListHandler);
        // More than one toast, since the refusal's toast is still counted.
        StubServer.idleUntil(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("网络异常，领取失败", ShadowToast.getTextOfLatestToast());
        assertFalse(noServer.isShowing());
        // Neither failure should reach the list handler.
        assertNull(listMessage);
    }
}

/*
 * Tests TfzDownLoadGameService against a GameServer process serving a temporary folder: a full
 * download, a 404, resuming a partial file, and replacing it when the server ignores Range. Each
 * download starts the service twice for one URL and waits until it stops itself. The tests expect
 * the file saved in filesDir under the URL's last path segment, an install intent for it, a single
 * notification, and progress shown at 100%.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrovio.mobile.dyh5sdk.StubServer;
import com.pelrovio.mobile.h5sdk.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TfzDownLoadGameServiceTest {

    /**
     * Random bytes from the fixed seed 7, so the content is the same on every run and a wrong
     * offset or a truncation shows up as a mismatch.
     */
    private static final byte[] GAME = new byte[300_000];
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        new Random(7).nextBytes(GAME);
        // The server maps /files/NAME to NAME in this folder.
        Path files = Files.createTempDirectory("games");
        Files.write(files.resolve("game.apk"), GAME);
        server = new StubServer(files);
    }

    @AfterClass
    public static void stopServer() {
        server.process.destroy();
    }

    // starts the service as the host does, twice for the same URL, and runs it until it stops itself
    private TfzDownLoadGameService download(String url) throws Exception {
        // The saved file is expected as game.apk, taken from the URL, even though KEY_FILENAME
        // says icon.png.
        Intent intent = new Intent(TfzDownLoadGameService.ACTION)
                .putExtra(TfzDownLoadGameService.KEY_NAME, "Game")
                .putExtra(TfzDownLoadGameService.KEY_URL, url)
                .putExtra(TfzDownLoadGameService.KEY_FILENAME, "icon.png")
                .putExtra(TfzDownLoadGameService.KEY_PATH, "/");
        TfzDownLoadGameService service = Robolectric.buildService(TfzDownLoadGameService.class, intent)
                .create().startCommand(0, 1).startCommand(0, 2).get();
        StubServer.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private Notification lastNotification(TfzDownLoadGameService service) {
        List<Notification> all = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
        // The most recent notification posted reflects the final state.
        return all.get(all.size() - 1);
    }

    @Test
    public void downloadsTheGameAndOffersToInstallIt() throws Exception {
        TfzDownLoadGameService service = download(server.url + "/files/game.apk");

        File saved = new File(service.getFilesDir(), "game.apk");
        assertArrayEquals(GAME, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals(1, shadowOf(service.getSystemService(NotificationManager.class)).size());
        Notification done = lastNotification(service);
        assertEquals("下载完成,点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Inflates the notification's RemoteViews into a throwaway parent to read the percentage
        // text.
        View bar = done.contentView.apply(service, new FrameLayout(service));
        assertEquals("100%", ((TextView) bar.findViewById(R.id.tfz_tv_notify_percentum)).getText().toString());
    }

    @Test
    public void aMissingFileFailsAndAPartialFileIsResumedOrReplaced() throws Exception {
        TfzDownLoadGameService failed = download(server.url + "/files/missing.apk");
        assertEquals("下载失败，请重试！", lastNotification(failed).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        File partial = new File(failed.getFilesDir(), "game.apk");
        // A 100,000-byte prefix as left by a cut-off download; asked for "bytes=100000-", the
        // server answers 206 with the remaining 200,000 bytes, and the file must end up equal to
        // GAME.
        Files.write(partial.toPath(), Arrays.copyOf(GAME, 100_000));
        download(server.url + "/files/game.apk");
        assertArrayEquals(GAME, Files.readAllBytes(partial.toPath()));

        // a server that ignores Range sends the whole file with 200
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", exchange -> {
            // Always the full 300,000 bytes with status 200, so appending them to the prefix would
            // give 400,000 bytes and fail the check.
            exchange.sendResponseHeaders(200, GAME.length);
            exchange.getResponseBody().write(GAME);
            exchange.close();
        });
        whole.start();
        Files.write(partial.toPath(), Arrays.copyOf(GAME, 100_000));
        download("http://127.0.0.1:" + whole.getAddress().getPort() + "/game.apk");
        // stop(0) closes at once without waiting for open exchanges.
        whole.stop(0);
        assertArrayEquals(GAME, Files.readAllBytes(partial.toPath()));
    }
}

/*
 * Runs a loopback HTTP server on a free port and drives the activity's download, cancel, install,
 * silent-install, delete and DownloadManager paths. Each test asserts on the files written, on the
 * messages sent to Unity and on the installer intent. /app.apk serves a fixed 6 MiB body.
 * /slow.apk sends 1 KiB, then blocks on the cancelled latch, which gives a window in which the
 * download is surely still running. Any other path gets the server's 404. A fresh server and
 * activity are made for each test and the server is stopped after it.
 */
package com.pelmenix.unityandroidpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Large enough that the download spans many reads, so at least one intermediate progress
     * report, 5, is expected before completion.
     */
    private static final byte[] APK = new byte[6 * 1024 * 1024];
    /**
     * Counted down by the cancel test after cancelTheDownload. This lets the slow handler return
     * so the server can stop.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private HttpServer server;
    private OverrideUnityPlayerActivity activity;

    static {
        Arrays.fill(APK, (byte) 7);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
        server.createContext("/slow.apk", exchange -> {
            // A length of 0 makes the server send a chunked body of unknown length, so the client
            // cannot finish by counting bytes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK, 0, 1024);
                body.flush();
                // Holds this handler thread until the test releases it, keeping the connection
                // open mid-body.
                cancelled.await();
                body.write(APK, 0, 1024);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        UnityPlayer.messages.clear();
        activity = Start.launch(new Intent()).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static File publicDownloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static String lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /**
     * The installer is looked up on the application's shadow, so it is expected to be started from
     * the application context rather than the activity.
     */
    private static void assertInstallerStarted(String uri) {
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.parse(uri), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void downloadAndInstallNowSavesTheServedApkAndStartsTheInstaller() throws Exception {
        // The second argument is the base name: the file is saved as name + ".apk" in the app's
        // external files directory.
        activity.downloadAndInstallNow(url("/app.apk"), "game");
        Start.idle();
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "game.apk").toPath()));
        assertTrue(UnityPlayer.messages.contains("UnitySendMessage MarshMallowPermission onDownloadProgress 5"));
        assertEquals("UnitySendMessage MarshMallowPermission onDownloadCompleted 1", lastMessage());
        assertTrue(activity.isDownloaded());
        assertInstallerStarted("content://com.pelmenix.wttcpingpong.ok/files/game.apk");

        // No context serves /missing.apk, so the server answers 404. isDownloaded must then turn
        // false even though an earlier APK exists.
        activity.downloadAndInstallNow(url("/missing.apk"), "other");
        Start.idle();
        assertFalse(activity.isDownloaded());
        assertEquals("UnitySendMessage MarshMallowPermission onDownloadCompleted " + url("/missing.apk"), lastMessage());
    }

    @Test
    public void cancelTheDownloadStopsTheTask() throws Exception {
        activity.downloadAndInstallNow(url("/slow.apk"), "game");
        // Polls until the file exists, which proves writing has begun. The handler is by then
        // blocked on the latch.
        while (!new File(activity.getExternalFilesDir(null), "game.apk").exists()) {
            Thread.sleep(20);
        }
        // Cancels before releasing the latch, so the cancel lands while the task is still reading
        // the body.
        activity.cancelTheDownload();
        cancelled.countDown();
        Start.idle();
        // The list is expected to hold only the cancel message: no progress and no completion
        // after the single KiB.
        assertEquals(Arrays.asList("UnitySendMessage MarshMallowPermission onDownloadCancelled Cancelled"), UnityPlayer.messages);
        assertFalse(activity.isDownloaded());
    }

    @Test
    public void installSilentInstallAndDeleteTakeTheApkInTheFilesFolder() throws Exception {
        // With no APK in the files folder, both install paths report FileNotFound instead of
        // starting anything.
        activity.installNow("game");
        activity.silentInstallAPK("game");
        Start.idle();
        assertEquals(Arrays.asList(
                "UnitySendMessage MarshMallowPermission onDownloadedFileNotExist FileNotFound",
                "UnitySendMessage MarshMallowPermission onDownloadedFileNotExist FileNotFound"), UnityPlayer.messages);

        // The apostrophe in the name exercises the shell quoting of the silent-install command.
        File apk = new File(activity.getExternalFilesDir(null), "it's.apk");
        Files.write(apk.toPath(), APK);
        activity.installNow("it's");
        assertInstallerStarted("content://com.pelmenix.wttcpingpong.ok/files/it's.apk");

        // The test reads the command the silent install runs from target/su.log. The file is
        // deleted first so it holds only this run's lines.
        File log = new File("target/su.log");
        log.delete();
        activity.silentInstallAPK("it's");
        Start.idle();
        assertTrue(activity.isDownloaded());
        // Expected quoting: wrap the path in single quotes and turn each inner ' into '\''. For
        // example, /d/it's.apk becomes '/d/it'\''s.apk'.
        String quoted = "'" + apk.getAbsolutePath().replace("it's", "it'\\''s") + "'";
        assertEquals(Arrays.asList("pm install -r " + quoted), Files.readAllLines(log.toPath()));

        // Deleting the file also makes isDownloaded false, so that flag follows the file's
        // presence.
        activity.deleteOldFile("it's");
        assertFalse(apk.exists());
        assertFalse(activity.isDownloaded());
    }

    @Test
    public void downloadNowByDownloadManagerInstallsTheDownloadedFile() throws Exception {
        // A stale file of one byte is placed at the destination. The call is expected to delete it
        // before enqueueing, so the new download can use that name.
        File apk = new File(publicDownloads(), "game.apk");
        Files.write(apk.toPath(), new byte[]{1});
        activity.downloadNowByDownloadManager(url("/app.apk"), "game");
        assertFalse(apk.exists());

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first request handed to the shadow DownloadManager. Its id is 0, which the
        // completion broadcast below refers to.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse(url("/app.apk")), request.getUri());
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertEquals("WCC RIVALS CASH TOURNAMENT", request.getTitle());
        assertEquals("Play and win real money!", request.getDescription());

        // Writes the content the download would have saved, then broadcasts completion for id 0.
        // The activity's receiver turns this into a completion message and an installer start.
        Files.write(apk.toPath(), APK);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Start.idle();
        assertEquals(Arrays.asList("UnitySendMessage MarshMallowPermission onDownloadCompleted 1"), UnityPlayer.messages);
        assertInstallerStarted("content://com.pelmenix.wttcpingpong.ok/external/Download/game.apk");
    }
}

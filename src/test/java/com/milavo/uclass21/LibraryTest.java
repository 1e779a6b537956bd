/*
 * Exercises framework library classes under Robolectric: HttpDownloadManager against a local
 * HttpServer, FileIoUtil's file and hex helpers, DeviceUtils' device checks, the
 * SocketRealtimePacketManager registry and the cipher classes. setUp resets singletons, roots the
 * framework at the app's files directory, and starts a loopback server whose four handlers give
 * the answers the download tests expect. Outcome gathers the download callbacks, which arrive on
 * another thread, behind latches. download() builds a manager and blocks until a result arrives.
 * tearDown releases the latch the slow handler waits on before stopping the server.
 */
package com.milavo.uclass21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.socket.SocketRealtimeItemsInfo;
import m.client.android.library.core.networks.socket.SocketRealtimePacketManager;
import m.client.android.library.core.utils.AESUtilSub;
import m.client.android.library.core.utils.DeviceUtils;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.MCrypt;
import m.client.library.addon.netext.HttpDownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Context context;
    private HttpServer server;
    private String base;
    /**
     * Count of one, released only in tearDown. Until then the /slow handler keeps its response
     * open.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        AppHost.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        CommonLibHandler.getInstance().g_strRootDir = context.getFilesDir().getAbsolutePath();
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the request's body (or "lesson notes"), named by Content-Disposition.
        server.createContext("/files/", exchange -> {
            // A GET sends no body, so it gets "lesson notes" (12 bytes). A POST gets its own body
            // echoed back, so the saved file shows exactly what the manager sent.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length == 0) {
                body = "lesson notes".getBytes(StandardCharsets.UTF_8);
            }
            // The manager takes the saved file's name, notes.txt, from this header.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"notes.txt\"");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 means the response has no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "no such file".getBytes(StandardCharsets.UTF_8);
            // The 404 body text is what the failing download reports as its error.
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Sends part of a long file, then waits.
        server.createContext("/slow", exchange -> {
            // The handler promises 1,000,000 bytes but sends only 4096. The download stays under
            // way after reporting progress.
            exchange.sendResponseHeaders(200, 1_000_000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[4096]);
            out.flush();
            try {
                // Waits until tearDown counts the latch down, or for at most 10 seconds.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A cached pool lets a waiting /slow handler run beside other requests instead of holding
        // up the server's dispatch thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The latch is released before stopping so the /slow handler returns and closes its
        // exchange.
        release.countDown();
        server.stop(0);
    }

    /** What a download reported: the result, and progress seen. */
    private static class Outcome implements HttpDownloadManager.HttpDownloadInterface {
        /**
         * done counts down on either result callback; progressed counts down on the first progress
         * report.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final CountDownLatch progressed = new CountDownLatch(1);
        volatile int code;
        /**
         * The number of result callbacks, success or failure. anEmptyBodyFailsOnce expects exactly
         * one.
         */
        volatile int results;
        volatile JSONObject header;
        volatile JSONObject body;
        volatile String error;
        /**
         * Starts at -2, so a run with no progress report differs from any reported size.
         */
        volatile long total = -2;
        volatile long loaded;

        public void onSuccess(int nCode, JSONObject header, JSONObject body) {
            results++;
            code = nCode;
            this.header = header;
            this.body = body;
            done.countDown();
        }

        public void onFail(int nCode, JSONObject header, String strError) {
            results++;
            code = nCode;
            error = strError;
            done.countDown();
        }

        public void onProgress(long nTotalSize, long nLoadData) {
            total = nTotalSize;
            loaded = nLoadData;
            progressed.countDown();
        }

        Outcome await() throws InterruptedException {
            // Fails the test if no result arrives within 10 seconds, and returns this so
            // assertions can follow directly.
            assertTrue("the download did not end", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private Outcome download(String path, String method, String header, String body, String overwrite) throws Exception {
        Outcome outcome = new Outcome();
        new HttpDownloadManager(context, outcome, base + path, "app://downloads", method, header, body, "UTF-8", "5000", overwrite, "");
        return outcome.await();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsSaveTheBodyUnderTheNameTheServerGives() throws Exception {
        Outcome get = download("/files/report", "GET", "", "", "Y");
        assertEquals(200, get.code);
        File saved = new File(context.getFilesDir(), "downloads/notes.txt");
        // source is the canonical absolute path, while path is relative to the alias "app".
        assertEquals(saved.getCanonicalPath(), get.body.getString("source"));
        assertEquals("downloads/notes.txt", get.body.getString("path"));
        assertEquals("app", get.body.getString("alias"));
        assertEquals("lesson notes", read(saved));
        // Both total and loaded are 12, the byte length of "lesson notes".
        assertEquals(12, get.total);
        assertEquals(12, get.loaded);
        // The header key is checked as "Content-disposition", the case in which it is reported.
        assertTrue("the response's headers are reported", get.header.has("Content-disposition"));

        // Overwrite "Y" keeps the name; "N" takes a free one beside it.
        Outcome post = download("/files/report", "POST", "", "{\"grade\":\"3\",\"class\":\"1\"}", "Y");
        // With no content type given, the JSON body {"grade":"3","class":"1"} is sent form-encoded
        // as "grade=3&class=1". Overwrite "Y" replaced the earlier text.
        assertEquals("grade=3&class=1", read(saved));
        assertTrue(post.header.has("Content-disposition"));
        Outcome renamed = download("/files/report", "POST",
                "{\"Content-type\":\"application/json\"}", "{\"grade\":3}", "N");
        // With an application/json content type the body is sent as written. Overwrite "N" with
        // notes.txt already present saves to notes(1).txt.
        assertEquals("downloads/notes(1).txt", renamed.body.getString("path"));
        assertEquals("{\"grade\":3}", read(new File(context.getFilesDir(), "downloads/notes(1).txt")));

        // A public download's name without an extension gets its suffix at the end.
        assertTrue(HttpDownloadManager.appendSuffixName("/storage/emulated/0/Download/notes", 0)
                .matches("/storage/emulated/0/Download/notes_\\d+"));
    }

    @Test
    public void anHttpErrorFailsWithTheServersAnswer() throws Exception {
        Outcome missing = download("/missing", "GET", "", "", "Y");
        assertEquals(404, missing.code);
        // A failed download reports the server's 404 body as its error text, with no body object.
        assertEquals("no such file", missing.error);
        assertNull(missing.body);
    }

    @Test
    public void anEmptyBodyFailsOnce() throws Exception {
        for (String method : new String[] {"GET", "POST"}) {
            Outcome empty = download("/empty", method, "", "", "Y");
            // The pause leaves time for any second callback to arrive before results is checked
            // against 1.
            Thread.sleep(200);
            assertEquals("file not found", empty.error);
            assertEquals(1, empty.results);
            assertNull(empty.body);
        }
    }

    @Test
    public void stopDownloadEndsADownloadUnderWay() throws Exception {
        Outcome outcome = new Outcome();
        // The manager is built directly so the test keeps it for stopDownload.
        HttpDownloadManager manager = new HttpDownloadManager(context, outcome, base + "/slow", "app://downloads",
                "GET", "", "", "UTF-8", "5000", "N", "slow.bin");
        // Waiting for progress means the first 4096 bytes arrived and the download is under way.
        assertTrue(outcome.progressed.await(10, TimeUnit.SECONDS));
        manager.stopDownload(base + "/other");
        // done still counts 1, so a stop for a different URL produced no result.
        assertEquals("another URL's stop is ignored", 1, outcome.done.getCount());
        manager.stopDownload(base + "/slow");
        outcome.await();
        assertNull(outcome.body);
        // Stopping the matching URL ends the download with code -1 and no body.
        assertEquals(-1, outcome.code);
    }

    @Test
    public void fileUtilitiesCopyReadWriteAndRemove() throws Exception {
        File root = context.getFilesDir();
        File src = new File(root, "src/a.txt");
        src.getParentFile().mkdirs();
        // Bytes encoded in EUC-KR and read back with that charset give the same Korean text.
        assertTrue(FileIoUtil.writeFile(src.getPath(), "가나".getBytes("EUC-KR")));
        assertEquals("가나", FileIoUtil.readFile(src.getPath(), "EUC-KR"));
        // The file is deleted first because writing a String appends, as the next two steps show.
        src.delete();
        assertTrue(FileIoUtil.writeFile(src.getPath(), "one"));
        assertTrue("a String is appended", FileIoUtil.writeFile(src.getPath(), " two"));
        assertEquals("one two", FileIoUtil.readFile(src.getPath(), "UTF-8"));
        assertTrue(FileIoUtil.writeFile(src.getPath(), "three".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals("bytes replace", "three".getBytes(StandardCharsets.UTF_8), FileIoUtil.readFile(src.getPath()));

        String copy = new File(root, "copy/a.txt").getPath();
        // With "NO" a copy is made only when the target is missing; "YES" overwrites it, and a
        // missing source returns false.
        assertTrue(FileIoUtil.copyFile(src.getPath(), copy, "NO"));
        assertFalse("an existing file is kept without YES", FileIoUtil.copyFile(src.getPath(), copy, "NO"));
        assertTrue(FileIoUtil.copyFile(src.getPath(), copy, "YES"));
        assertFalse(FileIoUtil.copyFile(new File(root, "none.txt").getPath(), copy, "YES"));

        new File(root, "src/sub").mkdirs();
        assertTrue(FileIoUtil.writeFile(new File(root, "src/sub/b.txt").getPath(), "b"));
        assertTrue(FileIoUtil.writeFile(new File(root, "src/sub/README").getPath(), "r"));
        // copyFiles copies the whole tree, including the sub folder and a file with no extension.
        assertTrue(FileIoUtil.copyFiles(new File(root, "src").getPath(), new File(root, "tree").getPath(), "YES"));
        assertEquals("b", FileIoUtil.readFile(new File(root, "tree/sub/b.txt").getPath(), "UTF-8"));
        assertEquals("a file without an extension is copied too", "r", FileIoUtil.readFile(new File(root, "tree/sub/README").getPath(), "UTF-8"));

        FileIoUtil.removeFile(copy);
        assertFalse(new File(copy).exists());
        FileIoUtil.removeDir(new File(root, "tree").getPath());
        assertFalse(new File(root, "tree").exists());
    }

    @Test
    public void hexConversionsAndStorageChecks() {
        byte[] bytes = {0x00, 0x7f, (byte) 0x80, (byte) 0xff};
        // Offset 1 and length 2 take bytes 0x7f and 0x80, written as lowercase "7f80".
        assertEquals("7f80", FileIoUtil.toHexString(bytes, 1, 2));
        assertArrayEquals(bytes, FileIoUtil.toBytesFromHexString("007f80ff"));
        // Two hex digits make one byte, so the odd-length "abc" is rejected.
        assertThrows(IllegalArgumentException.class, () -> FileIoUtil.toBytesFromHexString("abc"));

        // Paths under /storage/ or /sdcard count as external. The bare "/storage" does not, and
        // /data/user/0 paths count as internal.
        assertTrue(FileIoUtil.isExternalStorage("/storage/emulated/0/a.pdf"));
        assertTrue(FileIoUtil.isExternalStorage("/sdcard/a.pdf"));
        assertFalse(FileIoUtil.isExternalStorage("/storage"));
        assertFalse(FileIoUtil.isExternalStorage("/data/data/x/a.pdf"));
        assertTrue(FileIoUtil.isInternalStorage("/data/user/0/x/a.pdf"));
        assertFalse(FileIoUtil.isInternalStorage("/storage/emulated/0/a.pdf"));
    }

    @Test
    public void innerCopiesAreMadeOnlyForOtherAppsExternalFiles() throws Exception {
        String inside = "/data/data/com.milavo.uclass21/files/a.pdf";
        // A file already in the app's data folder, or in its own external folder, comes back as
        // the same path, uncopied.
        assertEquals(inside, FileIoUtil.copyToInnerFile(context, inside, true));
        String ownExternal = "/storage/emulated/0/Android/data/com.milavo.uclass21/files/a.pdf";
        assertEquals(ownExternal, FileIoUtil.copyToInnerFile(context, ownExternal, true));
    }

    @Test
    public void deviceUtilitiesReadTheDevice() {
        assertEquals("phone", DeviceUtils.getDeviceType(context));
        // The "large" screen qualifier turns the reported device type from phone to tablet.
        RuntimeEnvironment.setQualifiers("large");
        assertEquals("tablet", DeviceUtils.getDeviceType(context));
        assertTrue(DeviceUtils.isTelephony(context));
        assertEquals(Build.VERSION.SDK_INT, DeviceUtils.getOSVersion());

        assertFalse(DeviceUtils.isEmulator());
        ShadowBuild.setModel("Android SDK built for arm64");
        // Setting the model to an emulator's model name makes isEmulator true.
        assertTrue(DeviceUtils.isEmulator());

        try {
            System.setProperty("http.proxyHost", "proxy.local");
            System.setProperty("http.proxyPort", "3128");
            // A proxy counts only with a host and a numeric port: "3128" passes, "not a port"
            // fails and no properties fails.
            assertTrue(DeviceUtils.isProxySetting(context));
            System.setProperty("http.proxyPort", "not a port");
            assertFalse(DeviceUtils.isProxySetting(context));
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            assertFalse(DeviceUtils.isProxySetting(context));
        } finally {
            // These are cleared again in finally so later tests never see the proxy settings.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Builds a realtime item whose options carry only the given tag.
     */
    private static SocketRealtimeItemsInfo item(String tag) {
        NetReqOptions options = new NetReqOptions();
        options.tagId = tag;
        return new SocketRealtimeItemsInfo(options);
    }

    @Test
    public void theRealtimeRegistryKeepsEachOwnersTags() {
        SocketRealtimePacketManager registry = SocketRealtimePacketManager.getInstance();
        BaseActivity first = new BaseActivity();
        BaseActivity second = new BaseActivity();
        assertTrue(registry.registerRealtimeDistributionInfo("quotes", item("t1"), first));
        // The same tag under the same name and owner is refused.
        assertFalse("a repeated tag", registry.registerRealtimeDistributionInfo("quotes", item("t1"), first));
        assertTrue(registry.registerRealtimeDistributionInfo("quotes", item("t2"), first));
        // A second owner of the same name keeps the first owner's tags.
        assertTrue(registry.registerRealtimeDistributionInfo("quotes", item("t1"), second));
        assertTrue(registry.registerRealtimeDistributionInfo("news", item("n1"), first));

        assertTrue(registry.unregisterRealtimeDistributionInfo("quotes", item("t2"), first));
        // t2 is gone after the first unregister, and an unknown name also returns false.
        assertFalse(registry.unregisterRealtimeDistributionInfo("quotes", item("t2"), first));
        assertFalse(registry.unregisterRealtimeDistributionInfo("other", item("t1"), first));

        // Removing an owner drops it from "quotes" while second stays.
        registry.removeRealtimeDistributionInfo(first);
        @SuppressWarnings("unchecked")
        java.util.Map<Object, ?> quotes = (java.util.Map<Object, ?>) registry.getRealtimeDistribInfo().get("quotes");
        assertFalse(quotes.containsKey(first));
        assertTrue(quotes.containsKey(second));

        ShadowLog.clear();
        registry.showRealtimeDistributionInfo();
        List<ShadowLog.LogItem> shown = ShadowLog.getLogsForTag("SOCKET_REALTIME_PACKET_MANAGER");
        // The log line lists each name, each owner's class id and that owner's tags, with a
        // trailing comma after each.
        assertTrue(shown.stream().anyMatch(log -> log.msg.contains("quotes[WIN<" + second.getClassId() + ">[t1,], ]")));

        registry.removeAllRealtimeDistributionInfo();
        assertTrue(registry.getRealtimeDistribInfo().isEmpty());
    }

    @Test
    public void theFrameworkCipherRefusesWithoutItsLicence() {
        // Both cipher classes throw. The AESUtilSub constructor fails, and MCrypt's decrypt calls
        // throw GeneralSecurityException for these inputs.
        assertThrows(Exception.class, () -> new AESUtilSub(context));
        assertThrows(GeneralSecurityException.class, () -> new MCrypt().decryptFromFile("any", new byte[16]));
        assertThrows(GeneralSecurityException.class, () -> new MCrypt().decrypt(new byte[16], new byte[16]));
    }
}

/*
 * Drives the page's plugin calls for QR scanning and document viewing on a started app screen,
 * checking what the page is told and which activities start. cameraSees writes a QR picture to the
 * frame file the scanner decodes. scan starts the scanner, comes back from it and reads the page's
 * callback script. The document tests inspect intents taken from AppHost.nextStarted. The remote
 * viewer test serves files from a local HttpServer and polls, because its starts and answers come
 * later.
 */
package com.milavo.uclass21;

import static com.milavo.uclass21.AppHost.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.QRScannActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import m.client.library.plugin.viewer.DocViewerActivity;
import m.client.library.plugin.viewer.MuPDFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest extends StartedAppTest {

    /** The picture the scanner stand-in takes for its camera frame. */
    private void cameraSees(String text) throws Exception {
        // A 200 by 200 QR matrix is painted pixel by pixel, black for set modules and white
        // otherwise.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The frame goes into the screen's files folder under the name CaptureActivity.FRAME_FILE.
        // Deleting it later makes the scan cancel.
        try (OutputStream out = new FileOutputStream(new File(screen.getFilesDir(), CaptureActivity.FRAME_FILE))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private String scan(String request) {
        call("wn2PluginQrScan", request);
        // The scanner started by the call is taken and then left by going back, which sends its
        // result to the page.
        Activity scanner = AppHost.next(screen);
        AppHost.back(screen, scanner);
        return pageCall(screen.getWebView(), "WNCBTakeQRCode");
    }

    @Test
    public void aScannedCodeReachesThePageAndNoCodeCancels() throws Exception {
        cameraSees("hello class");
        // The page receives the callback name, then the quoted JSON with status, format and the
        // decoded text.
        assertEquals("cb,'{\"status\":\"SUCCESS\",\"format\":\"QR_CODE\",\"text\":\"hello class\"}'", scan("{\"callback\":\"cb\"}"));

        cameraSees("{\"room\":\"3-1\"}");
        String sent = scan("{\"callback\":\"cb\"}");
        // substring(4, length - 1) strips the leading "cb,'" (four characters) and the closing
        // quote.
        JSONObject json = new JSONObject(sent.substring(4, sent.length() - 1));
        // Text that is itself JSON arrives as a nested object, not a string.
        assertEquals("3-1", json.getJSONObject("text").getString("room"));

        // The web view decodes %XX in the script URL: a % in the text reaches the page as a %.
        cameraSees("50%27 off");
        // "%27" is sent as "%2527", which decodes once back to "%27".
        assertEquals("cb,'{\"status\":\"SUCCESS\",\"format\":\"QR_CODE\",\"text\":\"50%2527 off\"}'", scan("{\"callback\":\"cb\"}"));

        // An object code may begin with a slash.
        cameraSees("/{\"room\":\"3-2\"}");
        sent = scan("{\"callback\":\"cb\"}");
        json = new JSONObject(sent.substring(4, sent.length() - 1));
        assertEquals("3-2", json.getJSONObject("text").getString("room"));

        new File(screen.getFilesDir(), CaptureActivity.FRAME_FILE).delete();
        // With no frame to read, the page gets a CANCEL status and empty text.
        assertEquals("cb,'{\"status\":\"CANCEL\",\"text\":\"\"}'", scan("{\"callback\":\"cb\"}"));
    }

    @Test
    public void theZxingLibraryTypeOpensTheOtherScanner() {
        call("wn2PluginQrScan", "{\"callback\":\"cb\",\"libType\":\"zxing\"}");
        // libType "zxing" starts QRScannActivity instead of the default scanner.
        assertEquals(QRScannActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    private File file(String name, String content) throws Exception {
        File file = new File(screen.getFilesDir(), name);
        // Parent folders are created, so names such as "docs/a.pdf" can be written.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void documentsOpenByTheirType() throws Exception {
        File pdf = file("docs/a.pdf", "%PDF-1.4");
        assertEquals("{\"status\":\"SUCCESS\",\"message\":\"\"}",
                call("wn2PluginViewerDocOpen", "{\"path\":\"app://docs/a.pdf\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}"));
        Intent viewer = AppHost.nextStarted();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf.getPath(), viewer.getStringExtra(MuPDFActivity.EXTRA_PDFFILENAME));

        file("docs/b.png", "png");
        assertEquals("{\"status\":\"SUCCESS\",\"message\":\"SUCCESS\"}",
                call("wn2PluginViewerDocOpen", "{\"path\":\"docs/b.png\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}"));
        Intent view = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        file("docs/c.zip", "zip");
        // An unsupported type, a missing file and malformed request JSON each return status FAIL.
        assertEquals("FAIL", new JSONObject(call("wn2PluginViewerDocOpen",
                "{\"path\":\"docs/c.zip\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}")).getString("status"));
        assertEquals("{\"status\":\"FAIL\",\"message\":\"File 없음\"}",
                call("wn2PluginViewerDocOpen", "{\"path\":\"docs/none.pdf\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}"));
        assertEquals("FAIL", new JSONObject(call("wn2PluginViewerDocOpen", "{\"path\":")).getString("status"));
    }

    @Test
    public void webDocumentsOpenInTheViewerScreen() throws Exception {
        assertEquals("SUCCESS", new JSONObject(call("wn2PluginViewerDocGview", "https://example.org/a.pdf?id=1&v=2")).getString("status"));
        Intent viewer = AppHost.nextStarted();
        assertEquals(DocViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The whole source URL is URL-encoded into the viewer's url parameter: ":" becomes %3A,
        // "/" %2F, "?" %3F, "=" %3D and "&" %26.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fexample.org%2Fa.pdf%3Fid%3D1%26v%3D2", viewer.getStringExtra("url"));
        assertEquals("FAIL", new JSONObject(call("wn2PluginViewerDocGview", "not a url")).getString("status"));

        call("wn2PluginViewerDocOpenWithGoogleDocsViewer", "{\"url\":\"https://example.org/b.doc\",\"orientation\":\"LAND\",\"animation\":\"NONE\"}");
        viewer = AppHost.nextStarted();
        assertEquals("LAND", viewer.getStringExtra("orientation"));
        Activity shown = AppHost.launch(viewer);
        // The orientation extra "LAND" makes the launched viewer request landscape.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shown.getRequestedOrientation());
        assertEquals("FAIL", new JSONObject(call("wn2PluginViewerDocOpenWithGoogleDocsViewer",
                "{\"url\":\"nope\",\"orientation\":\"LAND\",\"animation\":\"NONE\"}")).getString("status"));
    }

    private static Intent awaitStart() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, or about five seconds, because these starts follow a
        // download on another thread.
        for (int i = 0; i < 100; i++) {
            Intent intent = AppHost.nextStarted();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing was started");
    }

    /** The viewer's answer to the page; a blank page follows, so a later answer is not taken for this one. */
    private String awaitViewerAnswer() throws InterruptedException {
        String told = null;
        // told stays null if the page hears nothing within about five seconds.
        for (int i = 0; i < 100 && told == null; i++) {
            Thread.sleep(50);
            told = pageCall(screen.getWebView(), "CBExWNViewer");
        }
        screen.getWebView().loadUrl("about:blank");
        return told;
    }

    @Test
    public void theDocumentViewerDownloadsLocalDocumentsAndOpensRemoteOnes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting with /gone get a 404 with no body. Every other path gets the 15-byte
            // "%PDF-1.4 lesson".
            if (exchange.getRequestURI().getPath().startsWith("/gone")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = "%PDF-1.4 lesson".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // local "TRUE" downloads the file first and then opens it by type.
            call("exWnDocViewer", "CBExWNViewer", "{\"url\":\"" + base + "/lesson.pdf\",\"local\":\"TRUE\"}");
            Intent view = awaitStart();
            assertEquals("application/pdf", view.getType());
            File saved = new File(Environment.getExternalStorageDirectory(), "Android/com.milavo.uclass21/viewFile/viewFile.pdf");
            // 15 is the byte length of the served "%PDF-1.4 lesson".
            assertEquals(15, saved.length());

            call("exWnDocViewer", "CBExWNViewer", "{\"url\":\"" + base + "/lesson.txt\",\"local\":\"TRUE\"}");
            assertEquals("text/plain", awaitStart().getType());

            call("exWnDocViewer", "CBExWNViewer", "{\"url\":\"" + base + "/lesson.xyz\",\"local\":\"TRUE\"}");
            // An unknown extension is not opened; the page receives a quoted message instead.
            assertEquals("'지원하지 않는 파일형식입니다.'", awaitViewerAnswer());

            // A failed download is told in one script line.
            call("exWnDocViewer", "CBExWNViewer", "{\"url\":\"" + base + "/gone.pdf\",\"local\":\"TRUE\"}");
            assertEquals("'파일 다운로드중 Error가  발생 하였습니다.\\n다시 시도하여 주십시요.'", awaitViewerAnswer());
        } finally {
            server.stop(0);
        }

        // local "FALSE" opens the URL directly in DocViewerActivity without downloading, so the
        // intent is checked at once without polling.
        call("exWnDocViewer", "CBExWNViewer", "{\"url\":\"https://example.org/c.pdf\",\"local\":\"FALSE\"}");
        Intent remote = AppHost.nextStarted();
        assertNotNull(remote);
        assertEquals(DocViewerActivity.class.getName(), remote.getComponent().getClassName());
    }
}

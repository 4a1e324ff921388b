/*
 * Tests the zip download queue end to end against a MockWebServer: a free issue opened from the
 * kiosk, a paid one never fetched, a download cut mid-body or stopped and then resumed with a
 * Range header, and zips that leave their folder or do not exist. startBackend builds four zips
 * once and serves them by path, logging every request with its Range header in requests. Each test
 * waits for main.json through document(), drives ZipDlManager and reads the first event RECEIVER
 * saw. listen() clears both lists before each test, which download() relies on to see only its own
 * event.
 */
package com.obnomex.util.download.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ZipDownloadTaskTest {

    /**
     * Three pages, so the reader must count 3, and page index 2, counted from zero, gives "Sport".
     */
    static final String ISSUE = "{\"pages\":[{\"ressort\":\"Titel\"},{\"ressort\":\"Lokales\"},{\"ressort\":\"Sport\"}]}";
    /**
     * 600000 random bits from a fixed seed written in base 36, about 116000 characters, the same
     * on every run so the unpacked file can be compared with it.
     */
    static final String BIG = new BigInteger(600000, new Random(1)).toString(36);
    static byte[] issueZip, bigZip, slipZip, slowZip;
    /**
     * Synchronized because the dispatcher adds from MockWebServer's threads while the test thread
     * reads.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static final List<String> events = new ArrayList<>();
    static final EvReceiver RECEIVER = (event, data) -> events.add(event);

    @BeforeClass
    public static void startBackend() throws Exception {
        issueZip = zip("issue.json", ISSUE);
        bigZip = zip("issue.json", ISSUE, "big.txt", BIG);
        // Names starting with "../" resolve outside the unpack folder: "../evil.txt" into its
        // parent and "../3x/evil.txt" into a sibling folder 3x.
        slipZip = zip("issue.json", ISSUE, "../3x/evil.txt", "x", "../evil.txt", "x");
        // 4000000 bits give about 774000 characters, which is why the stop test can expect big.txt
        // to exceed 700000 bytes.
        slowZip = zip("issue.json", ISSUE, "big.txt", new BigInteger(4000000, new Random(2)).toString(36));
        // Documents 1 to 6 with falling release days; 4 and 5 have no zip on the server, 4 with
        // zipSize 0 and 5, the paid one, with a productId.
        final String main = "{\"groups\":[{\"id\":1,\"name\":\"BS\",\"uniqueKey\":\"MAZBS\",\"documents\":["
                + doc(1, "18", issueZip.length, "") + "," + doc(2, "17", bigZip.length, "") + ","
                + doc(3, "16", slipZip.length, "") + "," + doc(4, "15", 0, "") + ","
                + doc(5, "14", 9, ",\"productId\":\"p5\"") + "," + doc(6, "13", slowZip.length, "") + "]}]}";
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath();
                String range = r.getHeader("Range");
                // Logged as path plus Range, for example "/z/2.zip bytes=40000-", which the resume
                // tests match on.
                requests.add(path + (range == null ? "" : " " + range));
                // Only zips 1, 2, 3 and 6 have bodies; without a Range, zip 6 is sent in 64 KiB
                // steps 100 ms apart so a test can stop it mid-way, and the others with no delay.
                byte[] body = path.equals("/z/1.zip") ? issueZip : path.equals("/z/2.zip") ? bigZip
                        : path.equals("/z/3.zip") ? slipZip : path.equals("/z/6.zip") ? slowZip : null;
                if (path.equals("/maz/main.json")) {
                    return new MockResponse().setBody(main);
                } else if (body == null) {
                    return new MockResponse().setResponseCode(404);
                } else if (range == null) {
                    // the first answer of zip 2 breaks off half-way through
                    return new MockResponse().setBody(new Buffer().write(body)).setSocketPolicy(path.equals("/z/2.zip")
                            ? SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY : SocketPolicy.KEEP_OPEN)
                            .throttleBody(64 * 1024, path.equals("/z/6.zip") ? 100 : 0, TimeUnit.MILLISECONDS);
                }
                // Every non-digit is stripped, so "bytes=40000-" becomes 40000; only the open form
                // bytes=N- is handled.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(body, from, body.length - from));
            }
        });
        server.start();
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    /**
     * more is pasted raw before the closing brace, so it must begin with a comma, as
     * ",\"productId\":\"p5\"" does.
     */
    static String doc(int id, String day, int size, String more) {
        return "{\"id\":" + id + ",\"name\":\"d" + id + "\",\"releaseDate\":\"2026-12-" + day
                + "\",\"cover\":\"c/" + id + ".png\",\"zip\":\"z/" + id + ".zip\",\"zipSize\":" + size + more + "}";
    }

    /**
     * Arguments pair an entry name with its text; close() writes the central directory, without
     * which the bytes are not a readable zip.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    @Before
    public void listen() {
        // Both lists are static and shared by all tests; download() returns events.get(0) and
        // would otherwise see an older test's event.
        requests.clear();
        events.clear();
        EV.register("evZipDirReady", RECEIVER);
        EV.register("evZipDirDlError", RECEIVER);
    }

    /**
     * Polls up to 500 times 10 ms for the app's main JSON, then idles the main looper; if it never
     * loads, the call throws NullPointerException.
     */
    static PdfDocument document(long id) throws InterruptedException {
        for (int i = 0; i < 500 && App.get().getState().getMainJSON() == null; i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return App.get().getState().getMainJSON().getDocumentById(id);
    }

    /** Downloads dir through the queue and returns the event it ended with. */
    static String download(ZipDir dir) throws InterruptedException {
        ZipDlManager.get().download(dir, true);
        // Up to 400 rounds of 50 ms, about 20 s; idling each round lets posted events reach
        // RECEIVER, and null means none came in time.
        for (int i = 0; i < 400 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return events.isEmpty() ? null : events.get(0);
    }

    @Test
    public void aTappedFreeIssueIsDownloadedUnpackedAndOpenedAndAPaidOneGoesToThePurchase() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfDocument paid = document(5);
        // The main kiosk item is expected to be document 1, the newest release day, as the check
        // on its folder below shows.
        main.findViewById(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_cover).performClick();
        Intent started = null;
        for (int i = 0; i < 200 && (started = shadowOf(main).getNextStartedActivity()) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(MOLPdfReaderActivity.class.getName(), started.getComponent().getClassName());
        MOLPdfReaderActivity reader = Robolectric.buildActivity(MOLPdfReaderActivity.class, started).setup().get();
        assertEquals(3, reader.getPdfLib().getPageCount());
        assertEquals("Sport", reader.getRessortForPage(2));
        assertTrue(new ZipDir(document(1)).isUnpacked());

        // Opening the paid document 5 must start no activity and never request its zip.
        main.onDocumentClicked(paid, -1, null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(requests.contains("/z/5.zip"));
    }

    @Test
    public void aCutDownloadResumesWithRange() throws Exception {
        ZipDir dir = new ZipDir(document(2));
        assertEquals("evZipDirReady", download(dir));
        // The cut first response leaves the plain request second to last and a ranged one last
        // that does not start at 0, so the bytes already received were kept.
        assertEquals("/z/2.zip", requests.get(requests.size() - 2));
        String resumed = requests.get(requests.size() - 1);
        assertTrue(resumed, resumed.startsWith("/z/2.zip bytes="));
        assertNotEquals("/z/2.zip bytes=0-", resumed);
        assertEquals(BIG, new String(Files.readAllBytes(new File(dir.getDir(), "big.txt").toPath()), "UTF-8"));
        assertFalse(dir.getZipFile().exists());
    }

    @Test
    public void aStoppedDownloadKeepsItsPartAndResumesWithRange() throws Exception {
        ZipDir dir = new ZipDir(document(6));
        ZipDownload task = ZipDlManager.get().download(dir, true);
        // Stops as soon as bytes reach the zip file; zip 6's throttling keeps the download far
        // from finished by then.
        for (int i = 0; i < 400 && dir.getZipFile().length() == 0; i++) {
            Thread.sleep(10);
        }
        task.stop();
        assertEquals("evZipDirReady", download(dir));
        String resumed = requests.get(requests.size() - 1);
        assertTrue(resumed, resumed.startsWith("/z/6.zip bytes="));
        assertNotEquals("/z/6.zip bytes=0-", resumed);
        assertTrue(new File(dir.getDir(), "big.txt").length() > 700000);
    }

    @Test
    public void aZipLeavingItsFolderAndAMissingZipEndInAnError() throws Exception {
        ZipDir dir = new ZipDir(document(3));
        assertEquals("evZipDirDlError", download(dir));
        assertFalse(new File(dir.getDir().getParentFile(), "evil.txt").exists());
        assertFalse(new File(dir.getDir().getParentFile(), "3x/evil.txt").exists());
        // Neither stray file was written and the half-made folder is gone.
        assertFalse(dir.getDir().exists());

        // Drops document 3's error event, since download() returns the first event in the list.
        events.clear();
        dir = new ZipDir(document(4));
        assertEquals("evZipDirDlError", download(dir));
        // Document 4's 404 must end the download with no retry: the last request is the plain one,
        // without a Range.
        assertEquals("/z/4.zip", requests.get(requests.size() - 1));
    }
}

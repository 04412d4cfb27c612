/*
 * Runs the content cache against a local HTTP server that counts its requests. The server returns
 * a zip holding one JSON file for paths ending in .zip and a home JSON for every other path.
 * Stored copies are given chosen ages by backdating their modification time, to check when the
 * cache downloads, when it reuses a copy and what it returns once the server is gone.
 */
package com.cyrilio.commonlibrary.utils;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private static final String HOME = "[{\"categorytitle\":\"Engineering\"}]";
    private static final String TEST = "{\"totalquestions\":0}";

    private AppCompatActivity activity;
    private HttpServer server;
    private String base;
    /**
     * Atomic because the server's handler runs on its own thread while the test reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("motion.json"));
            zip.write(TEST.getBytes("UTF-8"));
        }
        // Port 0 lets the system pick a free port on the loopback address, and base is then built
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? zipped.toByteArray() : HOME.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File stored(String key) {
        return new File(activity.getFilesDir(), key);
    }

    private File store(String key, String text, long ageDays) throws Exception {
        File file = stored(key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        // Backdating the copy by ageDays decides whether it falls inside the 7-day retention
        // passed below.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays));
        return file;
    }

    @Test
    public void downloadsAndStoresFileAndZippedJson() throws Exception {
        assertEquals(HOME, FileUtils.checkAndUpdateFile(base + "home.json", "home.json", 7, activity));
        // The text of the zip's motion.json is returned and stored under the .zip key as plain
        // JSON, not as zip bytes.
        assertEquals(TEST, FileUtils.checkAndUpdateZipFile(base + "phy/motion.zip", "phy/motion.zip", 7, activity));

        assertEquals(HOME, new String(Files.readAllBytes(stored("home.json").toPath()), "UTF-8"));
        assertEquals(TEST, new String(Files.readAllBytes(stored("phy/motion.zip").toPath()), "UTF-8"));
        // One request per file, so neither call was served from a copy.
        assertEquals(2, requests.get());
    }

    @Test
    public void freshCopyIsUsedAndStaleCopyFetchedAgain() throws Exception {
        // 6 days is under the 7-day retention, so the copy is returned and no request is made; at
        // 8 days the server's text replaces it.
        store("home.json", "stored", 6);
        assertEquals("stored", FileUtils.checkAndUpdateFile(base + "home.json", "home.json", 7, activity));
        assertEquals(0, requests.get());

        store("home.json", "stored", 8);
        assertEquals(HOME, FileUtils.checkAndUpdateFile(base + "home.json", "home.json", 7, activity));
        assertEquals(1, requests.get());
    }

    @Test
    public void withoutServerTheStoredCopyElseTheNoContentText() throws Exception {
        // With the server stopped every download fails: the 30-day-old copy is still returned, and
        // home.json, which was never stored, yields the no-content text.
        server.stop(0);
        store("phy/motion.zip", "old test", 30);

        assertEquals("old test", FileUtils.checkAndUpdateZipFile(base + "phy/motion.zip", "phy/motion.zip", 7, activity));
        assertEquals("Oops! Try Again after connecting to Internet",
                FileUtils.checkAndUpdateFile(base + "home.json", "home.json", 7, activity));
    }
}

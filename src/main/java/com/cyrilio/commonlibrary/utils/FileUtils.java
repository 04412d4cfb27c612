/*
 * Returns the text of a content file: from its stored copy while that copy is younger than the
 * retention, and otherwise from a download that then replaces the copy. A download is either plain
 * text or a zip, and for a zip the first .json entry is read; in both cases the decoded text, not
 * the raw bytes, is what gets stored. A failed download falls back to the stored copy, and with no
 * copy the NO_CONTENT text is returned instead of an exception.
 */
package com.cyrilio.commonlibrary.utils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The content cache: each file is kept under its key in the activity's files folder, and
 * downloaded again once it is older than the retention.
 */
public class FileUtils {
    /**
     * Returned in place of content when there is neither a usable download nor a stored copy.
     */
    public static final String NO_CONTENT = "Oops! Try Again after connecting to Internet";

    public static String checkAndUpdateFile(String url, String key, int retentionDays, AppCompatActivity activity) {
        return checkAndUpdate(url, key, retentionDays, activity, false);
    }

    /** As checkAndUpdateFile, but the download is a zip holding the test's JSON file. */
    public static String checkAndUpdateZipFile(String url, String key, int retentionDays, AppCompatActivity activity) {
        return checkAndUpdate(url, key, retentionDays, activity, true);
    }

    private static String checkAndUpdate(String url, String key, int retentionDays, AppCompatActivity activity, boolean zipped) {
        File file = new File(activity.getFilesDir(), key);
        // Example: with retentionDays 7 the limit is 604,800,000 ms, so a copy 6 days old is used
        // and one 8 days old is fetched again; with 0 days no copy is ever fresh.
        boolean fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < TimeUnit.DAYS.toMillis(retentionDays);
        if (!fresh) {
            try {
                String content = download(url, zipped);
                // Keys such as phy/motion.zip contain a subfolder, which must exist before the
                // file is opened for writing.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
                return content;
            } catch (IOException e) {
                // Falls back to the stored copy, however old.
                LoggerUtils.logException(e);
            }
        }
        try {
            // Reached when the copy is fresh or when the download or write failed.
            return file.exists() ? read(new FileInputStream(file)) : NO_CONTENT;
        } catch (IOException e) {
            LoggerUtils.logException(e);
            return NO_CONTENT;
        }
    }

    private static String download(String url, boolean zipped) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 counts as a failed download, which sends the caller back
            // to its stored copy.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            if (!zipped) {
                return read(connection.getInputStream());
            }
            ZipInputStream zip = new ZipInputStream(connection.getInputStream());
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entries before the first .json one are skipped, and read closes the zip stream
                // once that entry has been read.
                if (entry.getName().endsWith(".json")) {
                    return read(zip);
                }
            }
            throw new IOException("No JSON file in " + url);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

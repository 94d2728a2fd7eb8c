/*
 * Checks that the first logging calls remove the app's old log files, keep recent ones and
 * unrelated files, and write each message into a log file named for the app and today's date. The
 * test clears the static state, plants three files in external storage with chosen modification
 * times, and logs two lines. It then checks which files remain and reads back the dated file.
 */
package com.lanvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;

    @Test
    public void linesLandTimeStampedInTheDatedFileAfterOldLogsAreDeleted() throws Exception {
        Waits.resetApp();
        // Set before the first logging call, because the test expects the log file name to start
        // with this app name.
        MyPackageInfo.app_name = "NEW_GOLF_NAVI";
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File old = new File(dir, "NEW_GOLF_NAVI_2020-01-01_10-00-00.log");
        File recent = new File(dir, "NEW_GOLF_NAVI_2026-01-01_10-00-00.log");
        File other = new File(dir, "photo.jpg");
        for (File f : new File[] { old, recent, other }) {
            assertTrue(f.createNewFile());
            // All three files start 31 days old. The jpg file keeps that age, so its survival
            // shows that only files carrying the app's name are removed.
            f.setLastModified(System.currentTimeMillis() - 31 * DAY);
        }
        // Only the recent file is moved to 29 days. Both log names carry a date, but their
        // modification times are what separate the deleted file from the kept one.
        recent.setLastModified(System.currentTimeMillis() - 29 * DAY);

        LogService.getInstance().loggingFile("Test", "first line");
        LogService.getInstance().loggingFile("Test", "second line");

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
        File log = new File(dir, LogService.fileName);
        // LogService.fileName is static and is expected to be set by the first call, e.g.
        // "NEW_GOLF_NAVI_" followed by today's yyyy-MM-dd.
        assertTrue(LogService.fileName.startsWith("NEW_GOLF_NAVI_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        String[] lines = new String(Files.readAllBytes(log.toPath())).split("\n");
        // Exactly two lines: the file holds only what these two calls wrote, with nothing left
        // over from earlier runs.
        assertEquals(2, lines.length);
        // Each line is a two-digit hour:minute:second stamp, then " @>> " and the message, e.g.
        // "10:15:02 @>> first line".
        assertTrue(lines[0].matches("\\d\\d:\\d\\d:\\d\\d @>> first line"));
        assertTrue(lines[1].endsWith(" @>> second line"));
    }
}

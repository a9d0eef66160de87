/*
 * Checks ReportLogger's file log: events are appended to a file named by the day as JSON objects,
 * each ending with a comma, and a file that reaches 50 KB is moved to a thirteen-digit name. Each
 * test points logDir at a fresh temporary directory. Writes happen off the calling thread, so the
 * tests poll with StandIns.await.
 */
package com.sensetime.sensear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportLoggerTest {
    private File dir;
    private File today;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("log").toFile();
        // The trailing separator matches the form the other tests give logDir.
        ReportLogger.logDir = dir.getPath() + File.separator;
        today = new File(dir, ReportLogger.getLogFileDate() + ".txt");
    }

    @Test
    public void writesAnEventToTodaysFileAsACommaTerminatedObject() throws Exception {
        ReportLogger.reportMaterialFailure("m1", "download ad failed");
        StandIns.await(() -> today.exists() && ReportLogger.readFile(today).endsWith(","));
        String text = ReportLogger.readFile(today);
        // Dropping the trailing comma leaves a single event that JSONObject can parse.
        JSONObject event = new JSONObject(text.substring(0, text.length() - 1));
        // 1003 is the event id that reportMaterialFailure writes.
        assertEquals(1003, event.getInt("id"));
        assertEquals("m1", event.getJSONObject("data").getString("id"));
        assertEquals(1, ReportLogger.listLogFiles(ReportLogger.logDir).size());
        // A directory that does not exist yields null, not an empty list.
        assertNull(ReportLogger.listLogFiles(new File(dir, "missing").getPath()));
    }

    @Test
    public void rotatesAFilePastFiftyKilobytes() throws Exception {
        FileWriter fw = new FileWriter(today);
        // This fills today's file with exactly 51200 bytes, so the next event reaches the rotation
        // threshold.
        for (int i = 0; i < 50 * 1024; i++) {
            fw.write('x');
        }
        fw.close();
        ReportLogger.reportErrorCode(3);
        StandIns.await(() -> !today.exists());
        File[] rotated = dir.listFiles((d, name) -> name.matches("\\d{13}\\.txt"));
        assertEquals(1, rotated.length);
        // The new event is appended before the file is renamed, so the rotated file ends with it.
        assertTrue(ReportLogger.readFile(rotated[0]).endsWith("\"error_code\":3}},"));
    }
}

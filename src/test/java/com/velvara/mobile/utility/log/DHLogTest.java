/*
 * Tests DHLog against Robolectric's ShadowLog and a temporary folder: each test builds a
 * DHLogConfiguration, hands it to DHLog, logs, then checks the logcat entries or the files
 * written. File writing runs on the configuration's handler thread, so tests idle that thread's
 * looper before reading files. Expected messages carry the caller's position, which line()
 * captures on the same source line as each log call. The @After hook calls uninit whenever a
 * configuration was installed, so no writer thread outlives a test.
 */
package com.velvara.mobile.utility.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DHLogTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private DHLogConfiguration config;

    @Before
    public void clearLogs() {
        // ShadowLog keeps entries across tests, so clearing it lets each test count only its own
        // entries.
        ShadowLog.clear();
    }

    @After
    public void stopWriter() {
        if (config != null) {
            DHLog.uninit();
        }
    }

    private void init(DHLogConfiguration.Builder builder) {
        config = builder.build();
        DHLog.initDHLogConfigration(config);
    }

    /**
     * Frame 0 is line() itself and frame 1 its caller, so this returns the line number where
     * line() was called.
     */
    private static int line() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /**
     * The logged message is expected to start with "(DHLogTest.java:N)" and a newline before the
     * text; the throwable is compared by identity, not equality.
     */
    private static void assertLog(ShadowLog.LogItem item, int type, String tag, int line, String msg, Throwable error) {
        assertEquals(type, item.type);
        assertEquals(tag, item.tag);
        assertEquals("(DHLogTest.java:" + line + ")\n" + msg, item.msg);
        assertSame(error, item.throwable);
    }

    @Test
    public void logsToLogcatAtEachLevelWithCallerPosition() {
        init(new DHLogConfiguration.Builder().tag("App"));
        Throwable error = new RuntimeException("boom");
        // Putting line() on the same line as the log call makes the captured number equal the
        // position DHLog records.
        DHLog.d("T", "d"); int dLine = line();
        DHLog.i("T", "i"); int iLine = line();
        DHLog.w("T", "w"); int wLine = line();
        DHLog.w("T", "w2", error); int w2Line = line();
        DHLog.v("T", "v"); int vLine = line();
        DHLog.e("T", "e"); int eLine = line();
        DHLog.e("T", "e2", error); int e2Line = line();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        // getLogsForTag keeps call order, so index i matches the i-th log call above.
        assertEquals(7, logs.size());
        assertLog(logs.get(0), Log.DEBUG, "T", dLine, "d", null);
        assertLog(logs.get(1), Log.INFO, "T", iLine, "i", null);
        assertLog(logs.get(2), Log.WARN, "T", wLine, "w", null);
        assertLog(logs.get(3), Log.WARN, "T", w2Line, "w2", error);
        assertLog(logs.get(4), Log.VERBOSE, "T", vLine, "v", null);
        assertLog(logs.get(5), Log.ERROR, "T", eLine, "e", null);
        assertLog(logs.get(6), Log.ERROR, "T", e2Line, "e2", error);
    }

    @Test
    public void missingTagFallsBackToConfiguredTag() {
        init(new DHLogConfiguration.Builder().tag("App"));
        Throwable error = new IllegalStateException();
        DHLog.d("only message"); int dLine = line();
        // Both an empty tag and a null tag are expected to fall back to the configured tag "App",
        // as does the one-argument form.
        DHLog.i("", "empty tag"); int iLine = line();
        DHLog.e(null, "null tag", error); int eLine = line();
        DHLog.w("with error", error); int wLine = line();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("App");
        assertEquals(4, logs.size());
        assertLog(logs.get(0), Log.DEBUG, "App", dLine, "only message", null);
        assertLog(logs.get(1), Log.INFO, "App", iLine, "empty tag", null);
        assertLog(logs.get(2), Log.ERROR, "App", eLine, "null tag", error);
        assertLog(logs.get(3), Log.WARN, "App", wLine, "with error", error);
    }

    @Test
    public void debugOffLogsNothingAnywhere() throws Exception {
        File folder = temporaryFolder.newFolder("logs");
        init(new DHLogConfiguration.Builder().debug(false).writetofile(true).logfolder(folder.getPath()));
        DHLog.d("T", "d");
        DHLog.i("i");
        DHLog.w("T", "w", new RuntimeException());
        DHLog.v("v");
        DHLog.e("T", "e");
        // Draining the writer looper makes sure any queued file write would already have run
        // before the empty folder is checked.
        shadowOf(config.mHandlerThread.getLooper()).idle();

        assertTrue(ShadowLog.getLogs().isEmpty());
        assertEquals(0, folder.list().length);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String entry(String level, String tag, int line, String msg) {
        // Builds a regular expression, so the dots and parentheses of the position are escaped;
        // the date part only matches a shape such as 2000-01-31 12:05:09, followed by
        // tab-separated level and "tag:".
        return "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t" + level + "\t" + tag
                + ":\t\\(DHLogTest\\.java:" + line + "\\)\n" + msg + "\n";
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesEntriesToTodaysFileOnWriterThread() throws Exception {
        // The nested folder does not exist yet, so the test expects the writer to create the
        // missing directories.
        File folder = new File(temporaryFolder.getRoot(), "new/logs");
        init(new DHLogConfiguration.Builder().tag("App").writetofile(true).logfolder(folder.getPath()));
        DHLog.d("T", "d"); int dLine = line();
        DHLog.i("i"); int iLine = line();
        DHLog.w("T", "w", new RuntimeException()); int wLine = line();
        DHLog.v("T", "v"); int vLine = line();
        DHLog.e("T", "e"); int eLine = line();
        shadowOf(config.mHandlerThread.getLooper()).idle();

        String content = read(new File(folder, "DHlogs_" + today() + "_0.txt"));
        // matches() must cover the whole file, so the five entries have to be the only content and
        // appear in call order; the warning level is spelled "WARNNING".
        assertTrue(content, content.matches(entry("DEBUG", "T", dLine, "d") + entry("INFO", "App", iLine, "i")
                + entry("WARNNING", "T", wLine, "w") + entry("VERBOSE", "T", vLine, "v")
                + entry("ERROR", "T", eLine, "e")));
    }

    @Test
    public void fullFileRollsOverToNextIndex() throws Exception {
        File folder = temporaryFolder.newFolder("logs");
        File full = new File(folder, "DHlogs_" + today() + "_0.txt");
        try (RandomAccessFile raf = new RandomAccessFile(full, "rw")) {
            // 500 * 1024 - 1 = 511999 bytes, one short of the limit, so the first entry is still
            // appended here and pushes the file past 512000.
            raf.setLength(500 * 1024 - 1);
        }
        File next = new File(folder, "DHlogs_" + today() + "_1.txt");
        init(new DHLogConfiguration.Builder().writetofile(true).logfolder(folder.getPath()));
        DHLog.e("T", "fits");
        shadowOf(config.mHandlerThread.getLooper()).idle();
        assertFalse(next.exists());
        // Once the file exceeds the limit, the next write is expected to go to index _1 instead.
        assertTrue(full.length() > 500 * 1024);

        DHLog.e("T", "rolled"); int rolledLine = line();
        shadowOf(config.mHandlerThread.getLooper()).idle();
        String content = read(next);
        assertTrue(content, content.matches(entry("ERROR", "T", rolledLine, "rolled")));
    }

    @Test
    public void uninitStopsWriterThread() throws Exception {
        init(new DHLogConfiguration.Builder().writetofile(true).logfolder(temporaryFolder.getRoot().getPath()));
        assertTrue(config.mHandlerThread.isAlive());
        DHLog.uninit();
        // Stopping the thread is asynchronous, so join waits up to 5000 ms before checking it has
        // ended.
        config.mHandlerThread.join(5000);
        assertFalse(config.mHandlerThread.isAlive());
        // Cleared so @After does not call uninit a second time.
        config = null;

        // Without file writing there is no thread to stop.
        DHLog.initDHLogConfigration(new DHLogConfiguration.Builder().build());
        DHLog.uninit();
    }
}

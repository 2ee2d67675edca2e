/*
 * Holds the settings that DHLog reads and, when file output is enabled, owns the thread that
 * appends log lines to dated text files. Builder collects the tag, debug flag, file flag and
 * folder. build passes them to the private constructor, which starts a HandlerThread and a
 * WriteHandler on its looper only when writetofile is true. WriteHandler stamps each posted entry
 * with the time and level name, then appends it to the day's current file, moving to a new
 * numbered file once that file reaches the size limit. uninit quits the thread.
 */
package com.velvara.mobile.utility.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DHLogConfiguration {
    public String tag = "DHLog";
    public boolean debug;
    public boolean writetofile;
    public String logfolder;

    /**
     * Stays null unless writetofile was true when the configuration was built.
     */
    public Handler handler;
    /**
     * 500 * 1024 = 512000 bytes. The size is checked before each append, so a file can end a
     * little larger than this.
     */
    private static final int MAX_BYTES = 500 * 1024;

    HandlerThread mHandlerThread;

    private DHLogConfiguration(Builder builder) {
        tag = builder.tag;
        debug = builder.debug;
        writetofile = builder.writetofile;
        logfolder = builder.logfolder;

        if (writetofile) {
            mHandlerThread = new HandlerThread("AndroidFileLogger." + logfolder);
            // getLooper waits for a started thread to set up its looper, so start must come before
            // the handler is created.
            mHandlerThread.start();

            handler = new WriteHandler(mHandlerThread.getLooper(), logfolder, MAX_BYTES);
        }
    }

    public void uninit() {
        // Looper.quit drops messages that are still queued, so lines posted just before uninit may
        // never reach the file.
        if (mHandlerThread != null)
            mHandlerThread.quit();
    }

    public static final class Builder {
        String tag = "DHLog";
        boolean debug = true;
        boolean writetofile = false;
        /**
         * Evaluated each time a Builder is created. Since debug defaults to true, logging is on
         * unless debug(false) is called.
         */
        String logfolder = Environment.getExternalStorageDirectory().getAbsolutePath();

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder writetofile(boolean writetofile) {
            this.writetofile = writetofile;
            return this;
        }

        public Builder logfolder(String logfolder) {
            this.logfolder = logfolder;
            return this;
        }

        public DHLogConfiguration build() {
            return new DHLogConfiguration(this);
        }
    }

    /**
     * handleMessage runs on the HandlerThread's looper, so all file writes and both date formats
     * are used from that one thread, one message at a time.
     */
    static class WriteHandler extends Handler {

        private final String folder;
        private final int maxFileSize;
        SimpleDateFormat logTimeFormat;
        SimpleDateFormat logFileTimeFormat;

        WriteHandler(Looper looper, String folder, int maxFileSize) {
            super(looper);
            this.folder = folder;
            this.maxFileSize = maxFileSize;
            logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            logFileTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        public void handleMessage(Message msg) {
            String content = (String) msg.obj;
            Date nowtime = new Date();
            String logTime = logTimeFormat.format(nowtime);
            String logFileTime = logFileTimeFormat.format(nowtime);
            String logType = "";
            // A what that matches no level leaves the level column empty.
            if (msg.what == DHLog.LogType.DEBUG.ordinal()) {
                logType = DHLog.LogType.DEBUG.name();
            } else if (msg.what == DHLog.LogType.ERROR.ordinal()) {
                logType = DHLog.LogType.ERROR.name();
            } else if (msg.what == DHLog.LogType.VERBOSE.ordinal()) {
                logType = DHLog.LogType.VERBOSE.name();
            } else if (msg.what == DHLog.LogType.WARNNING.ordinal()) {
                logType = DHLog.LogType.WARNNING.name();
            } else if (msg.what == DHLog.LogType.INFO.ordinal()) {
                logType = DHLog.LogType.INFO.name();
            }
            // Each entry is the time to the second, the level, then the tag-prefixed text, joined
            // by tabs and ended with a newline.
            content = logTime + "\t"+logType+"\t"+content + "\n";
            FileWriter fileWriter = null;
            // File names are DHlogs_ followed by the day and an index, so each new day starts its
            // numbering again at index 0.
            File logFile = getLogFile(folder, "DHlogs_"+logFileTime);
            try {
                // Opens in append mode to keep earlier entries. The writer is opened and closed
                // for every message.
                fileWriter = new FileWriter(logFile, true);
                fileWriter.append(content);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                    } catch (IOException e1) { /* fail silently */ }
                    try {
                        fileWriter.close();
                    } catch (IOException e1) { /* fail silently */ }
                }
            }
        }

        private File getLogFile(String folderName, String fileName) {
            /*
             * Create a new file if-
             *  1. No files exist
             *  2. Latest file has reached the size limit
             *
             *  Else return latest file
             */
            File folder = new File(folderName);
            if (!folder.exists()) {
                // The result of mkdirs is ignored. If the folder is missing, FileWriter throws and
                // handleMessage drops the entry.
                folder.mkdirs();
            }

            // Probes indexes 0, 1, 2 and so on until one is missing, so existingFile ends as the
            // highest index in an unbroken run. With _0 and _1 present and _1 at 600 KB, the scan
            // stops at _2, and _2 is returned. If _1 held 100 KB, _1 would be returned. A gap in
            // the numbering ends the scan at that gap.
            int newFileCount = 0;
            File existingFile = null;
            File newFile = new File(folder, String.format("%s_%s.txt", fileName, newFileCount));
            while (newFile.exists()) {
                existingFile = newFile;
                newFileCount++;
                newFile = new File(folder, String.format("%s_%s.txt", fileName, newFileCount));
            }

            if (existingFile != null) {
                if (existingFile.length() >= maxFileSize) {
                    return newFile;
                }
                return existingFile;
            }

            return newFile;
        }
    }
}

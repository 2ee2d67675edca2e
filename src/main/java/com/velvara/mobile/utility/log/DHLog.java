/*
 * Sends each log message to logcat and, when file output is on, to a background file writer. A
 * DHLogConfiguration must be installed with initDHLogConfigration before any other call, because
 * every logging method reads its debug flag, default tag and handler without checking for null.
 * Each level method puts the caller's file and line in front of the message and uses the
 * configured tag when the given one is empty. If writetofile is set, it also posts a Message whose
 * what is the LogType ordinal and whose obj is the tagged text. uninit stops the writer thread
 * held by the configuration.
 */
package com.velvara.mobile.utility.log;

import android.text.TextUtils;
import android.util.Log;

public class DHLog {
    /**
     * Shared by all static methods. A second init call sends later logs to the new configuration,
     * but this code does not quit the writer thread of the one it replaces.
     */
    static DHLogConfiguration mDhLogConfiguration;

    public static void initDHLogConfigration(DHLogConfiguration dhLogConfiguration) {
        mDhLogConfiguration = dhLogConfiguration;
    }


    public static void uninit() {
        // Quits the configuration's writer thread if it started one. The configuration stays
        // installed, so logcat output continues after this call.
        mDhLogConfiguration.uninit();
    }

    public static void d(final String tag, final String log) {
        // When debug is false nothing is printed or written, and the stack walk for the call site
        // is skipped as well.
        if (mDhLogConfiguration.debug) {
            // Gives a call site such as "(MainActivity.java:42)". It is empty when no frame
            // outside DHLog is found, and then the message is used unchanged.
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            // A null or empty tag falls back to the configured default, so logcat and the file
            // line carry the same tag.
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.d(finalTag, infoMessage);
            // The configuration creates its handler only when writetofile was true at build time,
            // so this flag also decides whether the handler exists.
            if (mDhLogConfiguration.writetofile) {
                // The level travels as the ordinal in what, and WriteHandler maps it back to a
                // level name. The file copy is the tag, a colon, a tab, then the message.
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.DEBUG.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    /**
     * The single-argument overloads pass the configured tag explicitly and end in the same code
     * path as the two-argument form.
     */
    public static void d(final String log) {
        d(mDhLogConfiguration.tag, log);
    }

    public static void i(final String tag, final String log) {
        if (mDhLogConfiguration.debug) {
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.i(finalTag, infoMessage);
            if (mDhLogConfiguration.writetofile) {
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.INFO.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    public static void i(final String log) {
        i(mDhLogConfiguration.tag, log);
    }

    public static void w(final String tag, final String log) {
        if (mDhLogConfiguration.debug) {
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.w(finalTag, infoMessage);
            if (mDhLogConfiguration.writetofile) {
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.WARNNING.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    public static void w(final String log) {
        w(mDhLogConfiguration.tag, log);
    }

    /**
     * The Throwable goes only to logcat. The file entry carries the message alone, without the
     * stack trace.
     */
    public static void w(final String tag, final String log, final Throwable error) {
        if (mDhLogConfiguration.debug) {
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.w(finalTag, infoMessage, error);
            if (mDhLogConfiguration.writetofile) {
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.WARNNING.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    public static void w(final String log, final Throwable error) {
        w(mDhLogConfiguration.tag, log, error);
    }

    public static void v(final String tag, final String log) {
        if (mDhLogConfiguration.debug) {
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.v(finalTag, infoMessage);
            if (mDhLogConfiguration.writetofile) {
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.VERBOSE.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    public static void v(final String log) {
        v(mDhLogConfiguration.tag, log);
    }

    public static void e(final String tag, final String log) {
        if (mDhLogConfiguration.debug) {
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.e(finalTag, infoMessage);
            if (mDhLogConfiguration.writetofile) {
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.ERROR.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    public static void e(final String log) {
        e(mDhLogConfiguration.tag, log);
    }

    public static void e(final String tag, final String log, final Throwable error) {
        if (mDhLogConfiguration.debug) {
            String logInfo = getTargetStackTraceElementStr();
            String infoMessage = log;
            if (!TextUtils.isEmpty(logInfo)) {
                infoMessage = logInfo + "\n" + infoMessage;
            }
            String finalTag = tag;
            if (TextUtils.isEmpty(tag)) {
                finalTag = mDhLogConfiguration.tag;
            }
            Log.e(finalTag, infoMessage, error);
            if (mDhLogConfiguration.writetofile) {
                // As in the warning overload with an error, the stack trace of the error is left
                // out of the file entry.
                mDhLogConfiguration.handler.sendMessage(mDhLogConfiguration.handler.obtainMessage(LogType.ERROR.ordinal(),
                        finalTag + ":\t" + infoMessage));
            }
        }
    }

    public static void e(String log, final Throwable error) {
        e(mDhLogConfiguration.tag, log, error);
    }

    /**
     * Log level
     */
    public enum LogType {
        /**
         * Each constant's ordinal is the Message.what code. DHLog and WriteHandler both take it
         * from ordinal(), so reordering the constants keeps them in step.
         */
        ERROR,
        WARNNING,
        DEBUG,
        INFO,
        VERBOSE;
    }

    /**
     * Walks the current thread's stack to find the frame that called the logger. For the stack
     * Thread.getStackTrace, getTargetStackTraceElementStr, d(tag, log), d(log),
     * MainActivity.onCreate, shouldTrace turns true at the first DHLog frame and stays true
     * through both d frames. The loop then stops at MainActivity.onCreate.
     */
    private static String getTargetStackTraceElementStr() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement targetStackTrace = null;
        boolean shouldTrace = false;
        if (stackTraceElements == null) {
            return "";
        }
        StringBuilder stackTraceStrBuilder = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            // Compares exact class names, so frames of nested classes such as DHLog$LogType do not
            // count as logger frames.
            boolean isLogMethod = stackTraceElement.getClassName().equals(DHLog.class.getName());
            // Frames before the first DHLog frame, such as the getStackTrace frames, are passed
            // over because shouldTrace is still false.
            if (shouldTrace && !isLogMethod) {
                targetStackTrace = stackTraceElement;
                break;
            }
            shouldTrace = isLogMethod;
        }
        if (targetStackTrace != null) {
            stackTraceStrBuilder.append("(");
            stackTraceStrBuilder.append(targetStackTrace.getFileName());
            stackTraceStrBuilder.append(":");
            stackTraceStrBuilder.append(targetStackTrace.getLineNumber());
            stackTraceStrBuilder.append(")");
        }
        return stackTraceStrBuilder.toString();
    }
}

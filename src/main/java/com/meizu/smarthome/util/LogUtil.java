/*
 * Logs through android.util.Log and, once init has set a file, also appends each line to that file
 * on a single background thread. Lines are formatted with their timestamp on the caller's thread
 * and written in call order. Once the file grows past 2 MiB it is moved to a ".1" file that
 * replaces the previous one, so at most two files are kept. upload runs on the same writer thread,
 * so it copies every line queued before it.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.functions.Action1;

/**
 * App log: writes through android.util.Log and, once {@link #init} has run, also appends every
 * line to a private log file, which {@link #upload} hands over for a problem report.
 */
@SuppressLint("LogNotTimber")
public class LogUtil {
    private static final String TAG = "SM_LogUtil";
    private static final String LOG_DIR = "log";
    private static final String LOG_FILE = "smarthome.log";
    private static final String UPLOAD_DIR = "log_upload";
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    /**
     * Null until init succeeds; while it is null, write drops the file copy and only logcat gets
     * the line.
     */
    private static volatile File sLogFile;
    /**
     * One thread keeps appends and copies in order; it is a daemon so it never keeps the process
     * alive.
     */
    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LogUtil-writer");
        t.setDaemon(true);
        return t;
    });

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), LOG_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "can not create log dir " + dir);
            return;
        }
        sLogFile = new File(dir, LOG_FILE);
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
        write("D", tag, String.valueOf(msg));
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg) {
        // A Throwable passed as the message goes to the three-argument form, so its stack trace
        // reaches the file.
        if (msg instanceof Throwable) {
            e(tag, "", (Throwable) msg);
            return;
        }
        Log.e(tag, String.valueOf(msg));
        write("E", tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        // The file line is the message followed by the full stack trace, or an empty trace for a
        // null Throwable.
        write("E", tag, msg + '\n' + stackTrace(tr));
    }

    /**
     * Masks the middle of a secret (password, token, payload) for the log: the first and last two
     * characters stay, the rest becomes '*'. Short texts are masked whole.
     */
    public static String getSecurityText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        int len = text.length();
        // E.g. "abcd" gives "****", while "abcdef12" gives "ab****12".
        if (len <= 4) {
            return repeat('*', len);
        }
        return text.substring(0, 2) + repeat('*', len - 4) + text.substring(len - 2);
    }

    /**
     * Hands the current log file over for a problem report: it is copied, named after bizParam and
     * the time, into the app's upload folder. result receives whether the copy succeeded.
     */
    public static void upload(Context context, String bizParam, Action1<Boolean> result) {
        final File logFile = sLogFile;
        // The copy and the callback both run on the writer thread, not on the caller's thread.
        sWriter.execute(() -> {
            boolean ok = false;
            if (context != null && logFile != null && logFile.exists()) {
                File dir = new File(context.getFilesDir(), UPLOAD_DIR);
                if (dir.exists() || dir.mkdirs()) {
                    // Characters outside letters, digits, '_', '.' and '-' become '_', e.g. "a/b
                    // c" gives "a_b_c_<millis>.log"; an empty bizParam gives "log_<millis>.log".
                    String name = (TextUtils.isEmpty(bizParam) ? "log" : bizParam.replaceAll("[^A-Za-z0-9_.-]", "_"))
                            + "_" + System.currentTimeMillis() + ".log";
                    ok = copy(logFile, new File(dir, name));
                }
            }
            Log.i(TAG, "upload log, biz=" + bizParam + ", success=" + ok);
            if (result != null) {
                result.call(ok);
            }
        });
    }

    private static void write(String level, String tag, String msg) {
        final File file = sLogFile;
        if (file == null) {
            return;
        }
        // The time is taken when the call is made, not when the queued write runs.
        final String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + ' ' + level + '/' + tag + ": " + msg + '\n';
        sWriter.execute(() -> {
            // Rotation is checked before each append, so the file may go a little over the limit
            // by the line that crosses it.
            if (file.length() > MAX_LOG_SIZE) {
                File old = new File(file.getParentFile(), LOG_FILE + ".1");
                //noinspection ResultOfMethodCallIgnored
                old.delete();
                //noinspection ResultOfMethodCallIgnored
                file.renameTo(old);
            }
            // Appends, and the file is opened and closed for each line. Write errors are swallowed
            // so logging never throws.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * True only when the whole source has been copied.
     */
    private static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy log error", e);
            return false;
        }
    }

    private static String stackTrace(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}

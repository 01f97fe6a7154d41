package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@SuppressLint("LogNotTimber")
public class FileUtil {
    private static final String TAG = "SM_FileUtil";
    private static final String SHARE_DIR = "share";
    private static final String SHARE_FILE = "share_usage.png";

    /**
     * Writes content as UTF-8 to path, replacing the file. It goes to a temporary file first and is
     * renamed into place, so a crash never leaves half a file behind.
     */
    public static boolean writeFile(String path, String content) {
        if (path == null || content == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "writeFile: can not create " + parent);
            return false;
        }
        File tmp = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeFile error: " + path, e);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(file)) {
            Log.e(TAG, "writeFile: rename failed " + path);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        return true;
    }

    /** The whole file as UTF-8 text, or null when it is missing or can not be read. */
    public static String read(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            Log.e(TAG, "read error: " + file, e);
            return null;
        }
    }

    /** A raw resource as UTF-8 text, or null when it can not be read. */
    public static String readRawTxtFile(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            return readAll(in);
        } catch (Exception e) {
            Log.e(TAG, "readRawTxtFile error: " + rawResId, e);
            return null;
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Where the picture shared from the usage page is kept (served by the app's FileProvider). */
    public static String getSharePath(Context context) {
        return new File(new File(context.getCacheDir(), SHARE_DIR), SHARE_FILE).getAbsolutePath();
    }

    /** Saves the picture to {@link #getSharePath} as PNG and returns the file, or null on failure. */
    public static File saveShareBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return null;
        }
        File file = new File(getSharePath(context));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saveShareBitmap error", e);
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}

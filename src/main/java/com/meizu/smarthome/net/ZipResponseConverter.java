/*
 * Unpacks Retrofit responses whose content type is exactly application/zip and passes every other
 * response straight to a delegate converter. The ZipResponseBody constructor does the unpacking:
 * it writes the raw bytes to a temporary file taken from a static pool of paths, opens that file
 * as a zip, and copies the first entry into an in-memory buffer. That buffer then serves as the
 * body given to the delegate. Failures are stored on the body rather than thrown, and convert()
 * rethrows the stored one before any deserialisation.
 */
package com.meizu.smarthome.net;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Converter;

@SuppressLint("LogNotTimber")
class ZipResponseConverter<T> implements Converter<ResponseBody, T> {

    private Type type;
    private Converter<ResponseBody, T> converter;

    /**
     * Response body whose content is the decompressed first zip entry, held wholly in memory once
     * the constructor returns.
     */
    private static class ZipResponseBody extends ResponseBody {

        Buffer buffer;
        ResponseBody body;
        /**
         * First failure seen while writing or unzipping; null means unpacking succeeded.
         */
        IOException error;

        ZipResponseBody(ResponseBody body) {
            super();
            buffer = new Buffer();
            try {
                long t1 = SystemClock.uptimeMillis();

                this.body = body;

                // Take a temp path from the pool; the last one is shared and never taken out
                boolean returned = true;
                String path;
                synchronized (tmpDirs) {
                    int size = tmpDirs.size();
                    if (size > 1) {
                        returned = true;
                        path = tmpDirs.remove(size - 1);
                    } else {
                        path = tmpDirs.get(0);
                        returned = false;
                    }
                }

                // Locking on the pooled string serialises threads that get the same file, which
                // only happens with the shared last path; each path is one String instance kept in
                // the list, so every user locks the same object.
                synchronized (path) {
                    //写入zip文件
                    File file = new File(path);
                    File parentDir = new File(ParentDir);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(file, false)) {
                        // bytes() reads the whole compressed body into memory, and the false flag
                        // above truncates leftover content from an earlier use of this path.
                        fos.write(body.bytes());
                    } catch (Exception ex) {
                        Log.w(TAG, "", ex);
                        error = new IOException(ex);
                    }

                    //读取zip文件
                    InputStream in = null;
                    // Only the first entry is read. Any error is logged and kept for convert().
                    try (ZipFile zipFile = new ZipFile(file)) {
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        ZipEntry zipEntry = null;
                        if (entries != null) {
                            zipEntry = entries.nextElement();
                        }
                        in = zipFile.getInputStream(zipEntry);
                        buffer.readFrom(in);
                    } catch (Exception ex) {
                        Log.w(TAG, "", ex);
                        // A write failure is kept over a later read failure, so convert() reports
                        // the earlier cause.
                        if (error == null) {
                            error = new IOException(ex);
                        }
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "", ex);
                        }
                    }
                }
                // Only a path removed from the pool goes back; the shared one was never taken out.
                if (returned) {
                    synchronized (tmpDirs) {
                        tmpDirs.add(path);
                    }
                }
                Log.d(TAG, "ZipResponseBody() time = " + (SystemClock.uptimeMillis() - t1));
            } catch (Throwable throwable) {
                throw throwable;
            }
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return buffer.size();
        }

        @Override
        public BufferedSource source() {
            return buffer;
        }
    }

    ZipResponseConverter(Type type, Converter<ResponseBody, T> converter) {
        this.type = type;
        this.converter = converter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {

        MediaType mediaType = value != null ? value.contentType() : null;

        // toString() includes any parameters, so a type such as application/zip with a charset
        // does not match and is passed on unchanged.
        if (mediaType != null && APPLICATION_ZIP.equals(mediaType.toString())) {
            //处理压缩的body
            ZipResponseBody zipBody = new ZipResponseBody(value);
            if (zipBody.error != null) {
                throw zipBody.error;
            }
            // The delegate reads the decompressed bytes under the original content type.
            return converter.convert(zipBody);
        } else {

            return converter.convert(value);
        }
    }

    private static final String TAG = "SM_ZipConverter";
    private static final String ParentDir = "/sdcard/Android/data/com.meizu.smarthome/zip_tmp/";
    private static final List<String> tmpDirs;
    private static final String APPLICATION_ZIP = "application/zip";

    static {
        // Paths 0 to 4 are added in reverse order and removed from the end, so 0 is handed out
        // first and 4 stays as the shared fallback.
        tmpDirs = new ArrayList<>();
        tmpDirs.addAll(Arrays.asList(
                ParentDir + "4",
                ParentDir + "3",
                ParentDir + "2",
                ParentDir + "1",
                ParentDir + "0"
        ));
    }
}

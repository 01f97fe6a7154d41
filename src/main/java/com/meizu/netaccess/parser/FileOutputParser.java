/*
 * Streams an HTTP response body into a file named filename under destDir and returns the file's
 * absolute path. The folder is created if it is missing. While copying, it posts progress to the
 * given Handler, and any failure is printed and yields null.
 */
package com.meizu.netaccess.parser;

import android.os.Handler;

import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileOutputParser implements IResponseParser<String> {
    private String destDir;
    private String filename;
    private Handler mHandler;

    /**
     * @param filename 下载的文件名
     * @param destDir 下载进的文件夹（自动创建）
     * @param handler 更新进度的回调Handler
     */
    public FileOutputParser(String filename, String destDir, Handler handler) {
        this.destDir = destDir;
        this.filename = filename;
        this.mHandler = handler;
    }

    @Override
    public String parse(Response response) {
        InputStream is = null;
        // Each read copies at most 2048 bytes, so a 5000-byte body read in full chunks reports the
        // sums 2048, 4096 and 5000.
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        String path = null;
        try {
            is = response.body().byteStream();
            File dir = new File(destDir);
            boolean isExist = dir.exists();
            if (!isExist) {
                isExist = dir.mkdirs();
            }
            if (isExist) {
                File file = new File(dir, filename);
                fos = new FileOutputStream(file);
                long sum = 0L;
                // OkHttp reports -1 when the length is unknown, and receivers then get -1 as the
                // total.
                long total = response.body().contentLength();
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    sum += len;
                    // Message code 3 carries a long[] of {bytes written so far, total}. A null
                    // Handler throws here, and the catch turns that into a null result.
                    mHandler.sendMessage(mHandler.obtainMessage(3, new long[]{sum, total}));
                }
                fos.flush();

                // Set only after the whole body is written and flushed, so any earlier exception
                // leaves path null.
                path = file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return path;
    }
}

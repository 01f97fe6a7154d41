/*
 * Downloads one URL into a file and reports progress through a DownloadListener. download() builds
 * a new single-thread executor and Retrofit instance for each call and enqueues a streaming GET.
 * Retrofit runs the callbacks on that executor's thread, so writeResponseToDisk and
 * writeFileFromIS copy the stream to disk off the main thread. Every listener call is posted to
 * the main looper through sMainHandler. When a body arrives the listener sees onStart, onProgress
 * calls and then onFinish or onFail, while failed calls and non-2xx responses produce only onFail.
 */
package com.meizu.smarthome.net.download;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownloadUtil {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final String BASE_URL = "https://service.example/";
    private static final int BUFFER_SIZE = 8192;

    public static void download(String url, String dirPath, String fileName, @NonNull DownloadListener listener) {
        // Core and maximum size are both 1 with a 10 second keep-alive; allowCoreThreadTimeOut
        // below lets even that thread end when idle, so a finished download leaves no thread
        // behind.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
                r -> new Thread(r, "download-thread"));
        executor.allowCoreThreadTimeOut(true);

        // The builder requires a base URL, but @Url supplies the full address. With no converter
        // factory added, Retrofit's built-in converters hand back the raw ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .callbackExecutor(executor)
                .build();
        DownloadService service = retrofit.create(DownloadService.class);
        // For a non-2xx response body() is null, so writeResponseToDisk writes nothing, closes the
        // error body and the listener gets onFail.
        service.download(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                writeResponseToDisk(dirPath, fileName, response, listener);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Network errors and exceptions from the call reach the listener as "download
                // error: " plus the throwable's message.
                sMainHandler.post(() -> reportError(listener, t));
            }
        });
    }

    private static void reportError(DownloadListener listener, Throwable throwable) {
        String errorInfo = "download error: " + throwable.getMessage();
        listener.onFail(errorInfo);
    }

    @WorkerThread
    private static void writeResponseToDisk(String filePath, String fileName, final Response<ResponseBody> data, final DownloadListener listener) {
        if (data != null && data.body() != null) {
            writeFileFromIS(new File(filePath, fileName), data.body().byteStream(), data.body().contentLength(), listener);
        } else if (data != null) {
            if (data.errorBody() != null) {
                data.errorBody().close();
            }
            sMainHandler.post(() -> listener.onFail("download error: " + data.code()));
        }
    }

    private static void writeFileFromIS(@NonNull File file, InputStream is, final long totalLength, final DownloadListener listener) {
        sMainHandler.post(listener::onStart);
        try {
            if (!file.exists()) {
                // mkdir creates only the last directory level, so a missing grandparent makes
                // createNewFile fail and report onFail.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdir();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    sMainHandler.post(() -> listener.onFail("createNewFile IOException"));
                    try {
                        is.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        OutputStream os = null;
        long currentLength = 0;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte data[] = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(data, 0, BUFFER_SIZE)) != -1) {
                os.write(data, 0, len);
                currentLength += len;
                // Copied into an effectively final local so the posted lambda captures the total
                // as of this read.
                long finalCurrentLength = currentLength;
                // One post per read of up to 8192 bytes when the length is known. For example, 4096
                // of 16384 bytes gives 25.
                if (totalLength > 0) {
                    sMainHandler.post(() -> listener.onProgress((int) (finalCurrentLength * 100 / totalLength)));
                }
            }
            // Posted after the last read, onFinish carries the absolute path of the written file.
            sMainHandler.post(() -> listener.onFinish(file.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
            sMainHandler.post(() -> listener.onFail("IOException"));
        } finally {
            // Both streams are closed whatever the outcome, each in its own try so that one
            // failure does not skip the other.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Callbacks through which a download reports start, progress, success or failure.
 */
package com.meizu.smarthome.net.download;

public interface DownloadListener {
    void onStart();

    void onProgress(int progress);

    void onFinish(String filePath);

    void onFail(String errorInfo);
}

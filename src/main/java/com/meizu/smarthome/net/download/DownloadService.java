/*
 * Streaming GET to any absolute URL; the body is not buffered in memory.
 */
package com.meizu.smarthome.net.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
    @GET
    @Streaming
    Call<ResponseBody> download(@Url String url);
}

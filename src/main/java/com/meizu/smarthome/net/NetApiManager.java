/*
 * Creates one OkHttp client and one Retrofit ApiService per process and shares them. Each request
 * first passes BaseUrlInterceptor, which may move it to a host configured by a system property. It
 * then passes LogInterceptor, which logs only while the shared volatile flag mHttpLogEnabled is
 * set; setHttpLogEnabled can change that flag at any time. Response bodies are decoded by the zip
 * converter, which wraps the delegating converter, which wraps a Gson converter with HTML escaping
 * off.
 */
package com.meizu.smarthome.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Owns the OkHttp client and the Retrofit {@link ApiService} used by NetRequest and the other
 * request helpers.
 * <p>
 * Where the two backends named in ApiService (SMART_HOME_BASE_URL, IOT_BASE_URL) and the IR-code
 * download host of ApiService.downloadIrRemote really are is a setting: the Java system properties
 * {@value #PROP_HOME_URL}, {@value #PROP_IOT_URL} and {@value #PROP_IR_CODE_URL} (e.g.
 * "http://127.0.0.1:8080" or "http://localhost:8080/iot"). Requests to a backend whose property is
 * set go to the configured scheme, host, port and path prefix instead; unset means the named host.
 */
@SuppressLint("LogNotTimber")
public class NetApiManager {
    private static final String TAG = "SM_NetApiManager";
    public static final String PROP_HOME_URL = "smarthome.homeUrl";
    public static final String PROP_IOT_URL = "smarthome.iotUrl";
    public static final String PROP_IR_CODE_URL = "smarthome.irCodeUrl";
    /** The host of the absolute IR-code download URL in ApiService. */
    static final String IR_CODE_BASE_URL = "https://developer.tiqiaa.com";
    /**
     * 10 * 1024 * 1024 = 10485760 bytes of disk cache, kept in the "http" folder under the app's
     * cache directory.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Volatile so that double-checked locking works: a thread that reads a non-null value also
     * sees a fully constructed manager.
     */
    private static volatile NetApiManager sInstance;

    private final ApiService mApiService;
    private volatile boolean mHttpLogEnabled;

    /**
     * Only the context of the first call is used, and only its application context, so no Activity
     * is held; later contexts are ignored.
     */
    public static NetApiManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NetApiManager.class) {
                if (sInstance == null) {
                    sInstance = new NetApiManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private NetApiManager(Context context) {
        // Read once here; afterwards only setHttpLogEnabled changes it.
        mHttpLogEnabled = DebugActivity.logHttp();
        // Interceptors run in the order they are added, so the log line shows the URL after
        // BaseUrlInterceptor has rewritten it.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cache(new Cache(new File(context.getCacheDir(), "http"), HTTP_CACHE_SIZE))
                .addInterceptor(new BaseUrlInterceptor())
                .addInterceptor(new LogInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiService.SMART_HOME_BASE_URL + "/")
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(ZipConverterFactory.create(DelegatingConverterFactory.create(
                        GsonConverterFactory.create(new GsonBuilder().disableHtmlEscaping().create()))))
                .build();
        mApiService = retrofit.create(ApiService.class);
    }

    public ApiService getApiService() {
        return mApiService;
    }

    /** Logs each request's method, url, status and time (set from the debug page). */
    public void setHttpLogEnabled(boolean enabled) {
        mHttpLogEnabled = enabled;
    }

    /** Maps the named backend hosts onto the ones configured by the system properties. */
    static final class BaseUrlInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // A null result means no configured backend matches, and the request goes out
            // unchanged.
            HttpUrl mapped = map(request.url());
            if (mapped == null) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder().url(mapped).build());
        }

        static HttpUrl map(HttpUrl url) {
            // The properties are read on every request, so a change applies to the next request
            // without a rebuild. The mappings are tried in order: home, then IR code, then IoT;
            // the first match wins.
            HttpUrl mapped = map(url, ApiService.SMART_HOME_BASE_URL, System.getProperty(PROP_HOME_URL));
            if (mapped == null) {
                mapped = map(url, IR_CODE_BASE_URL, System.getProperty(PROP_IR_CODE_URL));
            }
            return mapped != null ? mapped : map(url, ApiService.IOT_BASE_URL, System.getProperty(PROP_IOT_URL));
        }

        private static HttpUrl map(HttpUrl url, String namedBase, String configuredBase) {
            // An unset or empty property disables the mapping for that backend.
            if (TextUtils.isEmpty(configuredBase)) {
                return null;
            }
            HttpUrl named = HttpUrl.parse(namedBase);
            HttpUrl target = HttpUrl.parse(configuredBase);
            // A match needs the same scheme, the same port and the same host (case ignored). For
            // an https base with no explicit port, HttpUrl reports 443, so a request to another
            // port on that host is not mapped.
            if (named == null || target == null || !named.host().equalsIgnoreCase(url.host())
                    || !named.scheme().equals(url.scheme()) || named.port() != url.port()) {
                return null;
            }
            // Starting from the request URL keeps its query and fragment; only scheme, host, port
            // and path change.
            HttpUrl.Builder builder = url.newBuilder()
                    .scheme(target.scheme())
                    .host(target.host())
                    .port(target.port());
            List<String> prefix = target.pathSegments();
            if (!(prefix.size() == 1 && prefix.get(0).isEmpty())) {
                List<String> path = url.pathSegments();
                builder.encodedPath("/");
                for (String segment : prefix) {
                    if (!segment.isEmpty()) {
                        builder.addPathSegment(segment);
                    }
                }
                for (String segment : path) {
                    builder.addPathSegment(segment);
                }
            }
            return builder.build();
        }
    }

    private final class LogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The flag is checked per request, so toggling it affects calls that are already
            // queued.
            if (!mHttpLogEnabled) {
                return chain.proceed(request);
            }
            // The measured time covers the rest of the chain, network included.
            long start = System.nanoTime();
            LogUtil.i(TAG, "--> " + request.method() + ' ' + request.url());
            try {
                Response response = chain.proceed(request);
                LogUtil.i(TAG, "<-- " + response.code() + ' ' + request.url() + " ("
                        + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms)");
                return response;
            } catch (IOException e) {
                // The failure is logged and rethrown, so callers see the same IOException as
                // without logging.
                LogUtil.w(TAG, "<-- HTTP FAILED " + request.url() + ": " + e);
                throw e;
            }
        }
    }
}

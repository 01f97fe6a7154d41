/*
 * Loads an image Uri into a Drawable off the main thread and hands it to a listener on the main
 * thread, with an optional shared in-memory cache. load() first checks the static cache bucket
 * named by the cache tag. On a miss, http(s) Uris are fetched through the app's API service and
 * decoded from bytes, while other Uris are read through DrawableUtil. Both paths end in
 * onDrawableLoaded, which caches non-null results and notifies the listener, with null meaning
 * failure. setCacheTag must be called before load() for the cache to be consulted or filled, and
 * cancel() drops whichever request is pending.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.meizu.smarthome.net.NetApiManager;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class ImageLoader {
    private static final String TAG = "SM_ImageLoader";
    /**
     * Cache buckets keyed by cache tag; each bucket is an LruCache of at most 50 drawables keyed
     * by Uri, created on first store and dropped whole by clearCache.
     */
    private static ArrayMap<String, LruCache<Uri, Drawable>> sCache = new ArrayMap<>();
    @NonNull
    private final Context mAppContext;
    @Nullable
    private final Uri mUri;
    @Nullable
    private OnLoadedListener mOnLoadedListener;
    @Nullable
    private String mCacheTag;
    @Nullable
    private Subscription mLoaderObservable;
    @Nullable
    private Subscription mNetRequest;

    public ImageLoader(@NonNull Context appContext,
                       @Nullable Uri uri, @Nullable OnLoadedListener listener) {
        mAppContext = appContext;
        mUri = uri;
        mOnLoadedListener = listener;
    }

    public static void clearCache(String key) {
        sCache.remove(key);
    }

    /**
     * Returns a bitmap only when a non-null tag has a bucket holding a BitmapDrawable for the uri;
     * a miss or any other drawable type gives null.
     */
    @Nullable
    public static Bitmap getCacheBitmap(@Nullable String cacheKey, Uri uri) {
        Bitmap preset = null;
        LruCache<Uri, Drawable> cacheMap = cacheKey != null ? sCache.get(cacheKey) : null;
        if (cacheMap != null) {
            Drawable preDrawable = cacheMap.get(uri);
            if (preDrawable != null && preDrawable instanceof BitmapDrawable) {
                preset = ((BitmapDrawable) preDrawable).getBitmap();
            }
        }
        return preset;
    }

    private Drawable loadDrawableInBackground(Uri text) {
        return DrawableUtil.loadUri(mAppContext, text);
    }

    private void notifyDrawableLoaded(Uri uri, Drawable drawable) {
        if (mOnLoadedListener != null) {
            mOnLoadedListener.onLoadedResult(uri, drawable);
        }
    }

    private void onDrawableLoaded(Uri uri, Drawable drawable) {
        // The local load has completed, so cancel() no longer needs to unsubscribe it.
        mLoaderObservable = null;

        // Failed loads (null) are never cached, so the next load() retries them.
        if (mCacheTag != null && drawable != null) {
            LruCache<Uri, Drawable> cacheMap = sCache.get(mCacheTag);
            if (cacheMap == null) {
                cacheMap = new LruCache<>(50);
                sCache.put(mCacheTag, cacheMap);
            }
            cacheMap.put(uri, drawable);
        }

        notifyDrawableLoaded(uri, drawable);
    }

    /**
     * Runs on the worker thread for each loaded drawable and returns it unchanged.
     */
    private Drawable transferDrawableInBackground(Drawable drawable) {
        return drawable;
    }

    /**
     * Unsubscribing stops the main-thread callback, so the listener is not called for a cancelled
     * load.
     */
    public void cancel() {
        if (mNetRequest != null) {
            mNetRequest.unsubscribe();
            mNetRequest = null;
        }
        if (mLoaderObservable != null) {
            if (!mLoaderObservable.isUnsubscribed()) {
                Log.d(TAG, "cancel previous load");
                mLoaderObservable.unsubscribe();
            }
            mLoaderObservable = null;
        }
    }

    public Uri getUri() {
        return mUri;
    }

    @UiThread
    public void load() {
        if (mUri == null) {
            return;
        }
        // query cache
        LruCache<Uri, Drawable> cacheMap = mCacheTag != null ? sCache.get(mCacheTag) : null;
        if (cacheMap != null) {
            Drawable preload = cacheMap.get(mUri);
            if (preload != null) {
                // A cache hit is delivered synchronously on the calling thread, before load()
                // returns.
                notifyDrawableLoaded(mUri, preload);
                return;
            }
        }
        String url = mUri.toString();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String httpsUrl = url.replace("http://", "https://");
            mNetRequest = NetApiManager.getInstance(mAppContext).getApiService()
                    .getBitmap(httpsUrl)
                    .map(responseBody -> {
                        try {
                            // Decode failures return null instead of throwing, so the listener
                            // receives null through the success path rather than the error
                            // handler.
                            Bitmap bitmap = BitmapUtil.decodeFromBytes(responseBody.bytes());
                            Drawable drawable = new BitmapDrawable(mAppContext.getResources(), bitmap);
                            return transferDrawableInBackground(drawable);
                        } catch (Exception e) {
                            Log.w(TAG, url + ", getImageError: " + e.getMessage());
                            return null;
                        }
                    })
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(
                            result -> onDrawableLoaded(mUri, result),
                            throwable -> {
                                Log.e(TAG, "" + throwable.getMessage());
                                onDrawableLoaded(mUri, null);
                            }
                    );
        } else {
            // Other Uris are read through DrawableUtil on the IO scheduler; any exception reaches
            // the error handler and is reported to the listener as null.
            mLoaderObservable = Observable.just(mUri)
                    .map(uri -> loadDrawableInBackground(uri))
                    .map(drawable -> transferDrawableInBackground(drawable))
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(drawable -> onDrawableLoaded(mUri, drawable),
                            throwable -> {
                                Log.w(TAG, "", throwable);
                                onDrawableLoaded(mUri, null);
                            });
        }
    }

    @UiThread
    public void setCacheTag(@Nullable String cacheTag) {
        mCacheTag = cacheTag;
    }

    public interface OnLoadedListener {
        void onLoadedResult(Uri uri, @Nullable Drawable drawable);
    }
}

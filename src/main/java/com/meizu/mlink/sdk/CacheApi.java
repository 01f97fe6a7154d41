/*
 * Reads and writes typed entries in a cache held by a bound service, addressed by table name and
 * key. Each get or put waits for the service through waitForService, then sends one Bundle
 * carrying an action name, the table, the key and, for puts, the value, and lets the service fill
 * a result Bundle. Gets read the value back from that Bundle and fail the returned future with
 * EmptyValueException when none comes back; puts complete with null or fail on a remote error. A
 * static singleton, created and bound by singleton(context) and unbound by clearSingleton, shares
 * one binding across callers.
 */
package com.meizu.mlink.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.meizu.android.mlink.impl.MLinkServiceProxy;
import com.meizu.mlink.exception.EmptyValueException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import timber.log.Timber;

@Deprecated
/**
 * Mlink缓存处理api
 */
public class CacheApi extends MLinkApiBase {
    private static final String TAG = "CacheApi";

    /**
     * Shared instance for the static accessors; every read and write of it happens under
     * SINGLETON_LOCK.
     */
    private static CacheApi singleton;
    private static final Object SINGLETON_LOCK = new byte[0];

    /**
     * Keeps only the application context, so an instance never pins an Activity; it does not bind
     * by itself, and singleton(context) calls bindService right after construction.
     */
    public CacheApi(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * Unbinds before dropping the reference; afterwards singleton() throws until
     * singleton(context) runs again, and calling this with no instance does nothing.
     */
    public static void clearSingleton() {
        synchronized (SINGLETON_LOCK) {
            if (singleton != null) {
                singleton.unbindService();
                singleton = null;
            }
        }
    }

    /**
     * Never creates an instance, since it has no context to build one with; it throws while none
     * exists.
     */
    public static CacheApi singleton() {
        synchronized (SINGLETON_LOCK) {
            if (singleton == null) {
                throw new NullPointerException("Instance not initialized, call single(context) first");
            }
            return singleton;
        }
    }

    /**
     * Only the first call builds and binds; later calls return the same instance and ignore their
     * context argument.
     */
    public static CacheApi singleton(Context context) {
        synchronized (SINGLETON_LOCK) {
            if (singleton == null) {
                singleton = new CacheApi(context.getApplicationContext());
                singleton.bindService();
            }
            return singleton;
        }
    }

    @Override
    public void bindService() {
        super.bindService();
        Timber.tag(TAG).d("bind service.%s", id());
    }

    /**
     * 获取指定缓存库中指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     */
    public CompletableFuture<Boolean> getBoolean(String content, String keyId) {
        // thenApply runs the lookup on whichever thread completes the service future, or on the
        // caller's thread if it is already complete, and the binder call blocks that thread until
        // the service answers.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Boolean>() {
            @Override
            public Boolean apply(MLinkServiceProxy mLinkServiceProxy) {
                Boolean valFromCache = null;
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    // The action name selects the operation on the service side; table and key
                    // pick the entry.
                    extras.putString("action", "action.get.boolean");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    // The service writes its answer into result in place.
                    mLinkServiceProxy.call(extras, result);
                    // containsKey separates a missing entry from a stored false, because
                    // Bundle.getBoolean returns false for an absent key; a value stored under
                    // another type also reads back as false.
                    if (result.containsKey("key.cache.val")) {
                        valFromCache = result.getBoolean("key.cache.val");
                    }
                } catch (RemoteException e) {
                    // A remote failure is only logged; valFromCache stays null, so the caller gets
                    // the same EmptyValueException as for a missing key.
                    e.printStackTrace();
                }
                if (valFromCache == null) {
                    // Thrown inside apply, it completes the future exceptionally; join wraps it in
                    // CompletionException and get in ExecutionException. For example,
                    // getBoolean("t", "k") whose result Bundle comes back empty fails with "value
                    // not found for k in table t".
                    throw new EmptyValueException("value not found for " + keyId + " in table " + content);
                }
                return valFromCache;
            }
        });
    }

    /**
     * 获取指定缓存库中指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     */
    public CompletableFuture<Float> getFloat(String content, String keyId) {
        // Mirrors getBoolean step for step; only the action name and the Bundle getter differ.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Float>() {
            @Override
            public Float apply(MLinkServiceProxy mLinkServiceProxy) {
                Float valFromCache = null;
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.get.float");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    mLinkServiceProxy.call(extras, result);
                    if (result.containsKey("key.cache.val")) {
                        // Bundle.getFloat returns 0.0 when the key holds another type, so a type
                        // mismatch yields 0.0 rather than EmptyValueException.
                        valFromCache = result.getFloat("key.cache.val");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (valFromCache == null) {
                    throw new EmptyValueException("value not found for " + keyId + " in table " + content);
                }
                return valFromCache;
            }
        });
    }

    /**
     * 获取指定缓存库中指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     */
    public CompletableFuture<Integer> getInt(String content, String keyId) {
        // Same request shape and failure rules as getBoolean, with action.get.int.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Integer>() {
            @Override
            public Integer apply(MLinkServiceProxy mLinkServiceProxy) {
                Integer valFromCache = null;
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.get.int");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    mLinkServiceProxy.call(extras, result);
                    if (result.containsKey("key.cache.val")) {
                        // As with floats, a value of another type under the key reads back as 0
                        // instead of failing.
                        valFromCache = result.getInt("key.cache.val");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (valFromCache == null) {
                    throw new EmptyValueException("value not found for " + keyId + " in table " + content);
                }
                return valFromCache;
            }
        });
    }

    /**
     * 获取指定缓存库中指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     */
    public CompletableFuture<Long> getLong(String content, String keyId) {
        // Same request shape and failure rules as getBoolean, with action.get.long.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Long>() {
            @Override
            public Long apply(MLinkServiceProxy mLinkServiceProxy) {
                Long valFromCache = null;
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.get.long");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    mLinkServiceProxy.call(extras, result);
                    if (result.containsKey("key.cache.val")) {
                        // A non-long value under the key reads back as 0L here.
                        valFromCache = result.getLong("key.cache.val");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (valFromCache == null) {
                    throw new EmptyValueException("value not found for " + keyId + " in table " + content);
                }
                return valFromCache;
            }
        });
    }

    /**
     * 获取指定缓存库中指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     */
    public CompletableFuture<String> getString(String content, String keyId) {
        // Same request shape as the other getters, with action.get.string.
        return waitForService().thenApply(new Function<MLinkServiceProxy, String>() {
            @Override
            public String apply(MLinkServiceProxy mLinkServiceProxy) {
                String valFromCache = null;
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.get.string");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    mLinkServiceProxy.call(extras, result);
                    if (result.containsKey("key.cache.val")) {
                        // Unlike the numeric getters, a key present with a null or non-string
                        // value yields null here, so it still fails with EmptyValueException.
                        valFromCache = result.getString("key.cache.val");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (valFromCache == null) {
                    throw new EmptyValueException("value not found for " + keyId + " in table " + content);
                }
                return valFromCache;
            }
        });
    }

    /**
     * 缓存指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     * @param value   缓存值
     */
    public CompletableFuture<Void> putBoolean(String content, String keyId, boolean value) {
        // A remote failure completes the future exceptionally, so a failed write reaches the
        // caller as an error.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Void>() {
            @Override
            public Void apply(MLinkServiceProxy mLinkServiceProxy) {
                // result is filled by the call but never read; a put only waits for the call to
                // return.
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.put.boolean");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    extras.putBoolean("key.cache.val", value);
                    mLinkServiceProxy.call(extras, result);
                } catch (RemoteException e) {
                    // Wrapping in CompletionException lets thenApply pass it through as the
                    // failure itself, so join rethrows it unchanged with the RemoteException as
                    // its cause.
                    throw new CompletionException(e);
                }
                return null;
            }
        });
    }

    /**
     * 缓存指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     * @param value   缓存值
     */
    public CompletableFuture<Void> putFloat(String content, String keyId, float value) {
        // Same completion rule as putBoolean: remote errors fail the future.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Void>() {
            @Override
            public Void apply(MLinkServiceProxy mLinkServiceProxy) {
                // Mirrors putBoolean; only the action name and the value type change.
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.put.float");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    extras.putFloat("key.cache.val", value);
                    mLinkServiceProxy.call(extras, result);
                } catch (RemoteException e) {
                    throw new CompletionException(e);
                }
                return null;
            }
        });
    }

    /**
     * 缓存指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     * @param value   缓存值
     */
    public CompletableFuture<Void> putInt(String content, String keyId, int value) {
        // Same completion rule as putBoolean: remote errors fail the future.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Void>() {
            @Override
            public Void apply(MLinkServiceProxy mLinkServiceProxy) {
                // Mirrors putBoolean with action.put.int and an int value.
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.put.int");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    extras.putInt("key.cache.val", value);
                    mLinkServiceProxy.call(extras, result);
                } catch (RemoteException e) {
                    throw new CompletionException(e);
                }
                return null;
            }
        });
    }

    /**
     * 缓存指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     * @param value   缓存值
     */
    public CompletableFuture<Void> putLong(String content, String keyId, long value) {
        // Same completion rule as putBoolean: remote errors fail the future.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Void>() {
            @Override
            public Void apply(MLinkServiceProxy mLinkServiceProxy) {
                // Mirrors putBoolean with action.put.long and a long value.
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.put.long");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    extras.putLong("key.cache.val", value);
                    mLinkServiceProxy.call(extras, result);
                } catch (RemoteException e) {
                    throw new CompletionException(e);
                }
                return null;
            }
        });
    }

    /**
     * 缓存指定内容
     *
     * @param content 缓存库标识
     * @param keyId   缓存id
     * @param value   缓存值
     */
    public CompletableFuture<Void> putString(String content, String keyId, String value) {
        // Same completion rule as the other puts; a null value is put into the request Bundle as a
        // null entry.
        return waitForService().thenApply(new Function<MLinkServiceProxy, Void>() {
            @Override
            public Void apply(MLinkServiceProxy mLinkServiceProxy) {
                try {
                    final Bundle extras = new Bundle();
                    final Bundle result = new Bundle();

                    extras.putString("action", "action.put.string");
                    extras.putString("key.cache.table", content);
                    extras.putString("key.cache.key", keyId);
                    extras.putString("key.cache.val", value);
                    mLinkServiceProxy.call(extras, result);
                } catch (RemoteException e) {
                    throw new CompletionException(e);
                }
                return null;
            }
        });
    }

    @Override
    public void unbindService() {
        // The base class drops the binding; this override only adds a log line after it.
        super.unbindService();
        Timber.tag(TAG).d("unbind service.");
    }
}

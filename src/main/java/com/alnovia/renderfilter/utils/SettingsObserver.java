/*
 * Base for watching one system settings entry: a subclass supplies the entry's URI and how to read
 * it, and getValue reads it fresh on every call with no caching. Given a listener, the constructor
 * registers a ContentObserver whose callbacks run on the main looper and pass the newly read value
 * on. dispose unregisters that observer and can be called more than once. Without a listener
 * nothing is registered, but getValue still works.
 */
package com.alnovia.renderfilter.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alnovia.renderfilter.opengl.utils.Disposable;

public abstract class SettingsObserver<T> implements Disposable {
    private final Context mContext;
    private final Uri mUri;
    private final String mName;
    private final ValueChangedListener<T> mChangedListener;
    private ContentObserver mValueObserver;

    public SettingsObserver(Context context, String name, ValueChangedListener<T> listener) {
        this.mContext = context;
        this.mUri = getUri(name);
        this.mName = name;
        this.mChangedListener = listener;

        if (mChangedListener != null) {
            mValueObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChanged, Uri uri) {
                    // Skips notifications that have no URI or name a different one, so the
                    // listener hears only about this entry.
                    if (uri == null || !uri.equals(mUri)) {
                        return;
                    }

                    mChangedListener.onValueChanged(getValue());
                }
            };

            context.getContentResolver().registerContentObserver(mUri, false, mValueObserver);
            // Fires once through the handler, so the listener receives the current value once
            // construction, subclass fields included, is done.
            mValueObserver.dispatchChange(true, mUri);
        } else {
            mValueObserver = null;
        }
    }

    protected abstract Uri getUri(String name);

    protected abstract T doGetValue(ContentResolver contentResolver, String name);

    @Override
    public void dispose() {
        if (mValueObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mValueObserver);
            mValueObserver = null;
        }
    }

    public T getValue() {
        return doGetValue(mContext.getContentResolver(), mName);
    }

    public interface ValueChangedListener<T> {
        void onValueChanged(T value);
    }
}

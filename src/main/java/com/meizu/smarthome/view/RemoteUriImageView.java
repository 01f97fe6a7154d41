/*
 * Image view that shows a picture loaded from a Uri, with an optional placeholder, error drawable,
 * rounded corners and a fade-in. setUriWithPlaceHolder resets state, tries the shared bitmap
 * cache, then starts an ImageLoader whose listener passes the result to onRemoteImageFetched.
 * Bitmaps bigger than the view are scaled on an IO worker by BitmapScaleTask, waiting for
 * onMeasure if the view has not been measured, and the scaled result comes back on the main
 * thread. Late results are dropped unless the view still holds the same Uri, which is why every
 * direct image setter clears mUri.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.LruCache;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.BitmapUtil;
import com.meizu.smarthome.util.ImageLoader;
import com.meizu.smarthome.util.WorkerScheduler;

import java.lang.ref.WeakReference;

import rx.Observable;

public class RemoteUriImageView extends RoundImageView {
    public static int UNUSED;
    private static final String TAG = "SM_RemoteUriImageView";
    private static final float MAX_NO_COMPRESS_RATE = 1.1f;
    /**
     * Shared by all instances and keyed by Uri; with no sizeOf override the limit of 50 counts
     * entries, not bytes. Only written when a view's caching flag is on.
     */
    private static final LruCache<Uri, Bitmap> sUriBitmapCache = new LruCache<>(50);

    private Uri mUri;

    /**
     * Oversized bitmap that arrived before the first onMeasure; onMeasure hands it to a
     * BitmapScaleTask and clears it.
     */
    private Bitmap mPendingScaleBitmap;

    private int mAsyncAnimDuration;

    private int mErrorDrawableId;

    /**
     * True from the start of a load until its result is shown or parked as pending; while true,
     * rebinding the same Uri leaves the placeholder alone.
     */
    private boolean mResolvingRemoteImage;

    /**
     * Set on the first onMeasure and never cleared.
     */
    private boolean mMeasured;

    private boolean mShouldCacheUriBitmap;

    private ImageLoader mImageLoader;

    private Drawable mPlaceHolder;

    /**
     * Last drawable shown, used as the starting layer of the next fade.
     */
    private Drawable mCurrentDrawable;

    protected boolean mIsRound = false;

    public RemoteUriImageView(Context context) {
        this(context, null);
    }

    public RemoteUriImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NonConstantResourceId")
    public RemoteUriImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only attributes present in the XML are walked via getIndex, so a corner left out keeps
        // its -1 marker.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RemoteUriImageView);
        int indexCount = ta.getIndexCount();
        float radiusTopLeft = -1f;
        float radiusTopRight = -1f;
        float radiusBottomLeft = -1f;
        float radiusBottomRight = -1f;
        float radius = 0f;
        for (int i = 0; i < indexCount; i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.RemoteUriImageView_cache_uri_bitmap:
                    mShouldCacheUriBitmap = ta.getBoolean(attr, false);
                    break;
                case R.styleable.RemoteUriImageView_placeholder:
                    mPlaceHolder = ta.getDrawable(attr);
                    break;
                case R.styleable.RemoteUriImageView_touch_effect_enable:
                    mIsTouchEffectEnable = ta.getBoolean(attr, false);
                    break;
                case R.styleable.RemoteUriImageView_border_color:
                    mBorderColor = ColorStateList.valueOf(ta.getColor(attr, 419430400));
                    break;
                case R.styleable.RemoteUriImageView_border_width:
                    mBorderWidth = ta.getDimension(attr, 1.0f);
                    break;
                case R.styleable.RemoteUriImageView_radius_top_left:
                    radiusTopLeft = ta.getDimension(attr, radiusTopLeft);
                    break;
                case R.styleable.RemoteUriImageView_radius_top_right:
                    radiusTopRight = ta.getDimension(attr, radiusTopRight);
                    break;
                case R.styleable.RemoteUriImageView_radius_bottom_left:
                    radiusBottomLeft = ta.getDimension(attr, radiusBottomLeft);
                    break;
                case R.styleable.RemoteUriImageView_radius_bottom_right:
                    radiusBottomRight = ta.getDimension(attr, radiusBottomRight);
                    break;
                case R.styleable.RemoteUriImageView_radius: {
                    radius = ta.getDimension(attr, 6.0f);
                    break;
                }
                case R.styleable.RemoteUriImageView_radius_enable: {
                    mIsRound = ta.getBoolean(attr, false);
                    break;
                }
                default:
                    break;
            }
        }
        ta.recycle();
        // Corners not set on their own fall back to radius, which stays 0 if absent. Example:
        // radius 8 with only radius_top_left 2 gives 2 for top-left and 8 for the other three
        // corners.
        if (radiusTopLeft == -1f) {
            radiusTopLeft = radius;
        }

        if (radiusTopRight == -1f) {
            radiusTopRight = radius;
        }

        if (radiusBottomRight == -1f) {
            radiusBottomRight = radius;
        }

        if (radiusBottomLeft == -1f) {
            radiusBottomLeft = radius;
        }

        mCornerRadii[0] = radiusTopLeft;
        mCornerRadii[1] = radiusTopRight;
        mCornerRadii[3] = radiusBottomLeft;
        mCornerRadii[2] = radiusBottomRight;
    }

    /**
     * Drops every entry for all instances; views already showing a cached bitmap keep displaying
     * it.
     */
    public static void clearBitmapCache() {
        sUriBitmapCache.evictAll();
    }

    /**
     * Holds the view weakly so a pending load does not keep the view alive; results for a Uri the
     * view no longer shows are ignored.
     */
    private static class UriLoadListener implements ImageLoader.OnLoadedListener {
        private WeakReference<RemoteUriImageView> viewRef;

        UriLoadListener(RemoteUriImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onLoadedResult(Uri uri, Drawable drawable) {
            RemoteUriImageView view = viewRef.get();
            if (view != null && view.mUri != null && view.mUri.equals(uri)) {
                view.onRemoteImageFetched(BitmapUtil.drawableToBitmap(drawable, 100, 100));
            }
        }
    }

    private void onRemoteImageFetched(Bitmap bitmap) {
        // The bitmap is kept as is when its pixel count is below the view's area times 1.21.
        // Example: a 100x100 view gives 12100, so a 100x100 bitmap passes but 120x120 (14400) is
        // scaled; before layout the view's area is 0, so any non-empty bitmap counts as too large.
        if (bitmap == null || (bitmap.getWidth() * bitmap.getHeight()) < (getWidth() * getHeight() * MAX_NO_COMPRESS_RATE * MAX_NO_COMPRESS_RATE)) {
            mResolvingRemoteImage = false;
            if (bitmap != null) {
                cacheBitmapIfNeed(bitmap);
                setImageDrawableInternal(new BitmapDrawable(getResources(), bitmap), true);
            } else if (mErrorDrawableId != 0) {
                setImageDrawableInternal(ContextCompat.getDrawable(getContext(), mErrorDrawableId), true);
            }
        } else {
            // Too large for the view: scale it down once the view size is known
            if (mMeasured) {
                new BitmapScaleTask(this, mUri, bitmap).execute();
            } else {
                // Clearing the flag lets a rebind of the same Uri reapply the current drawable
                // while the bitmap waits for onMeasure.
                mResolvingRemoteImage = false;
                mPendingScaleBitmap = bitmap;
            }
        }
    }

    /**
     * Runs on the main thread after BitmapScaleTask has confirmed the Uri still matches.
     */
    private void onScaledImageFetched(Bitmap bitmap) {
        mResolvingRemoteImage = false;
        cacheBitmapIfNeed(bitmap);
        setImageDrawableInternal(new BitmapDrawable(getResources(), bitmap), true);
    }

    /**
     * Stores under the current mUri, so callers must already have checked that the bitmap belongs
     * to it.
     */
    private void cacheBitmapIfNeed(Bitmap bitmap) {
        if (!mShouldCacheUriBitmap) {
            return;
        }
        if (mUri != null && bitmap != null) {
            sUriBitmapCache.put(mUri, bitmap);
        }
    }

    private void setImageDrawableInternal(Drawable drawable, boolean forceAnim) {
        // In round mode the drawable is wrapped by RoundedDrawable and stored in mDrawable before
        // updateDrawableAttrs; the wrapped one is what gets displayed.
        if (mIsRound) {
            drawable = RoundedDrawable.fromDrawable(drawable);
            mDrawable = drawable;
            updateDrawableAttrs();
        } else {
            mDrawable = drawable;
        }
        // Only async results pass true; placeholders and direct setters do not fade. The fade
        // starts from the previous drawable, or transparent when none, and lasts
        // mAsyncAnimDuration milliseconds, so 0 disables it.
        if (drawable != null && forceAnim && mAsyncAnimDuration > 0) {
            Drawable from = mCurrentDrawable == null ? new ColorDrawable(Color.TRANSPARENT) : mCurrentDrawable;
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{from, drawable});
            super.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(mAsyncAnimDuration);
            // Storing the bare drawable rather than the transition keeps the next fade from
            // nesting transitions.
            mCurrentDrawable = drawable;
        } else {
            super.setImageDrawable(drawable);
            mCurrentDrawable = drawable;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Later oversized bitmaps are scaled at once, using the size measured at that time.
        mMeasured = true;

        if (mPendingScaleBitmap != null) {
            new BitmapScaleTask(this, mUri, mPendingScaleBitmap).execute();
            mPendingScaleBitmap = null;
        }
    }

    public void setAsyncAnimDuration(int duration) {
        mAsyncAnimDuration = duration;
    }

    public void setErrorDrawableId(@DrawableRes int errorDrawableId) {
        mErrorDrawableId = errorDrawableId;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        setImageDrawableInternal(drawable, false);

        // Clearing mUri makes any load still in flight fail the listener's Uri check, and the
        // loader is cancelled as well.
        mUri = null;
        mPendingScaleBitmap = null;
        mCurrentDrawable = drawable;
        cancelImageLoader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawableInternal(drawable, false);

        mUri = null;
        mPendingScaleBitmap = null;
        mCurrentDrawable = drawable;
        cancelImageLoader();
    }

    @Override
    public void setImageResource(int resId) {
        // Goes through setImageDrawable so the Uri state is reset the same way.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
        setImageDrawable(drawable);
    }

    @Override
    public void setImageURI(Uri uri) {
        // Uses the placeholder read from the XML attribute, which may be null.
        setUriWithPlaceHolder(uri, mPlaceHolder);
    }

    /**
     * Only drawables set after this call are wrapped; the one already shown is left as is.
     */
    public void setRadiusEnable(boolean enable) {
        mIsRound = enable;
    }

    /**
     * Replaces the per-corner radii from XML with one value for all four corners.
     */
    public void setRadiusValue(float radius) {
        mCornerRadii = new float[]{radius, radius, radius, radius};
    }

    public void setUriBitmapCache(boolean shouldCache) {
        mShouldCacheUriBitmap = shouldCache;
    }

    public void setUriWithPlaceHolder(Uri uri, @DrawableRes int placeHolderResId) {
        setUriWithPlaceHolder(uri, placeHolderResId, null);
    }

    public void setUriWithPlaceHolder(Uri uri, Drawable placeHolderDrawable) {
        setUriWithPlaceHolder(uri, 0, placeHolderDrawable);

    }

    private void setUriWithPlaceHolder(Uri uri, @DrawableRes int placeHolderResId, Drawable placeHolderDrawable) {
        // Rebinding the same Uri does not reload; if a result is already shown it is reapplied so
        // rounding follows current settings. A null Uri always takes the reset path below.
        if (mUri != null && mUri.equals(uri)) {
            if (!mResolvingRemoteImage && getDrawable() != null) {
                setImageDrawableInternal(getDrawable(), false);
            }
            return;
        }
        // Clearing the image and state first means nothing from the previous Uri stays visible,
        // and its loader is cancelled.
        super.setImageDrawable(null);
        mUri = uri;
        mPendingScaleBitmap = null;
        mCurrentDrawable = null;
        cancelImageLoader();

        // A cache hit is shown without placeholder or fade and starts no load, leaving
        // mResolvingRemoteImage false.
        Bitmap cachedUriBitmap = mShouldCacheUriBitmap && uri != null ? sUriBitmapCache.get(uri) : null;
        if (cachedUriBitmap != null) {
            setImageDrawableInternal(new BitmapDrawable(getResources(), cachedUriBitmap), false);
        } else {
            // A resource id wins over a drawable; with neither, the view stays empty until the
            // result arrives.
            if (placeHolderResId != 0) {
                setImageDrawableInternal(ResourcesCompat.getDrawable(getResources(), placeHolderResId, null), false);
            } else if (placeHolderDrawable != null) {
                setImageDrawableInternal(placeHolderDrawable, false);
            }

            if (mUri != null) {
                mResolvingRemoteImage = true;
                mImageLoader = new ImageLoader(getContext().getApplicationContext(), mUri, new UriLoadListener(this));
                mImageLoader.load();
            }
        }
    }

    private void cancelImageLoader() {
        if (mImageLoader != null) {
            mImageLoader.cancel();
            mImageLoader = null;
        }
    }

    /**
     * Downscales an oversized bitmap off the main thread to the view's measured size, captured
     * when the task is created.
     */
    private static class BitmapScaleTask {
        private final WeakReference<RemoteUriImageView> viewRef;
        private final Uri uri;
        private final Bitmap bitmap;
        private final int width;
        private final int height;

        BitmapScaleTask(RemoteUriImageView view, Uri uri, Bitmap bitmap) {
            viewRef = new WeakReference<>(view);
            this.uri = uri;
            this.bitmap = bitmap;
            this.width = view.getMeasuredWidth();
            this.height = view.getMeasuredHeight();
        }

        /**
         * The emitted value only triggers the work and is ignored.
         */
        private Bitmap scaleBitmap(Integer integer) {
            return BitmapUtil.smallBitmap(bitmap, width, height);
        }

        private void deliverScaled(Bitmap bitmap) {
            RemoteUriImageView view = viewRef.get();
            if (view != null && view.mUri != null && view.mUri.equals(uri)) {
                view.onScaledImageFetched(bitmap);
            }
        }

        void execute() {
            // Scaling runs on the IO scheduler and delivery on the main thread; the subscription
            // is not kept, so the only thing that drops a result is the Uri check in
            // deliverScaled.
            Observable.just(0)
                    .map(this::scaleBitmap)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(this::deliverScaled);
        }
    }
}

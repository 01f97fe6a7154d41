/*
 * Hands out one shared instance that lazily creates and caches three typefaces by family name and
 * style, one typeface per getter. release clears the cache, so the next getter call creates the
 * typeface again.
 */
package com.meizu.smarthome.util;

import android.graphics.Typeface;

public final class TypefaceHelper {

    private Typeface mSFDINRegular = null;
    private Typeface mFlymeMedium = null;
    private Typeface mSFDINRegularBold = null;

    private static final TypefaceHelper sInstance = new TypefaceHelper();

    private TypefaceHelper() {
    }

    public static TypefaceHelper getInstance() {
        return sInstance;
    }

    /**
     * Returns null when Typeface.create throws, after printing the stack trace. Because the
     * getters cache this result, a null leaves the field null and the next call tries again.
     */
    private Typeface loadTypeface(String typefaceName, int style) {
        Typeface typeface = null;
        try {
            typeface = Typeface.create(typefaceName, style);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeface;
    }

    public Typeface getFlymeMedium() {
        if (mFlymeMedium == null) {
            mFlymeMedium = loadTypeface("sans-serif-medium", Typeface.NORMAL);
        }
        return mFlymeMedium;
    }

    public Typeface getSFDINRegular() {
        if (mSFDINRegular == null) {
            mSFDINRegular = loadTypeface("SFDIN-Regular", Typeface.NORMAL);
        }
        return mSFDINRegular;
    }

    /**
     * Uses the same family as getSFDINRegular but with Typeface.BOLD, cached in its own field.
     */
    public Typeface getSFDINRegularBold() {
        if (mSFDINRegularBold == null) {
            mSFDINRegularBold = loadTypeface("SFDIN-Regular", Typeface.BOLD);
        }
        return mSFDINRegularBold;
    }

    /**
     * Only drops the cached references; typefaces already handed to callers stay usable.
     */
    public void release() {
        mSFDINRegular = null;
        mSFDINRegularBold = null;
        mFlymeMedium = null;
    }
}

/*
 * Pools off-screen FrameBuffer objects per EGL context so callers can reuse one instead of
 * allocating a new one each time. obtain hands out the first free entry whose context, format,
 * size, depth and stencil all match; when none matches it creates a new FrameBuffer and stores it.
 * recycle marks an entry free again. An entry counts as in use while its owner is non-null, and
 * this class never removes entries from the list.
 */
package com.alnovia.renderfilter.resources;

import android.opengl.EGL14;

import com.alnovia.renderfilter.opengl.Format;
import com.alnovia.renderfilter.opengl.FrameBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FrameBufferPool {
    private static final FrameBufferPool sInstance = new FrameBufferPool();
    private final List<CacheEntry> mCaches = new ArrayList<>();

    private FrameBufferPool() {
    }

    public static FrameBufferPool getInstance() {
        return sInstance;
    }

    /**
     * Must run on a thread where the intended EGL context is current, because that context's
     * native handle is part of the match key. A buffer created under one context is therefore
     * never returned under another. Passing a null owner leaves the entry looking free, so a later
     * call can hand it out again.
     */
    public FrameBuffer obtain(Object owner, Format format, int width, int height, boolean depth, boolean stencil) {
        long contextHandle = EGL14.eglGetCurrentContext().getNativeHandle();
        CacheEntry cacheEntry = null;
        for (CacheEntry entry : mCaches) {
            if (entry.owner == null &&
                    contextHandle == entry.contextHandle &&
                    entry.frameBuffer.getFormat() == format &&
                    entry.frameBuffer.getWidth() == width &&
                    entry.frameBuffer.getHeight() == height &&
                    entry.frameBuffer.hasDepth() == depth &&
                    entry.frameBuffer.hasStencil() == stencil) {
                cacheEntry = entry;
                cacheEntry.owner = owner;
                break;
            }
        }

        if (cacheEntry == null) {
            cacheEntry = new CacheEntry();
            cacheEntry.frameBuffer = new FrameBuffer(format, width, height, depth, stencil);
            cacheEntry.contextHandle = contextHandle;
            cacheEntry.owner = owner;
            mCaches.add(cacheEntry);
        }

        return cacheEntry.frameBuffer;
    }

    /**
     * Matches by identity, so a buffer this pool never handed out is ignored. After this call the
     * next matching obtain can return the same buffer, so the caller should stop using it.
     */
    public void recycle(FrameBuffer frameBuffer) {
        for (CacheEntry entry : mCaches) {
            if (entry.frameBuffer == frameBuffer) {
                entry.owner = null;
                break;
            }
        }
    }

    private static class CacheEntry {
        private FrameBuffer frameBuffer;
        private long contextHandle;
        private Object owner;
    }
}

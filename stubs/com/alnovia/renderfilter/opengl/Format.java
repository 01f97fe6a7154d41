/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl;

import android.opengl.GLES20;

/** A texture pixel format: the GL format and component type it is allocated with. */
public enum Format {
    RGB888(GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE),
    RGBA8888(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);

    private final int mFormat;
    private final int mType;

    Format(int format, int type) {
        mFormat = format;
        mType = type;
    }

    public int getFormat() {
        return mFormat;
    }

    public int getType() {
        return mType;
    }
}

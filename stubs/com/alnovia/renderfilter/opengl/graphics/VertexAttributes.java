/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.graphics;

/** The attributes of a vertex in order; each one's offset is the floats before it. */
public final class VertexAttributes {
    private final VertexAttribute[] mAttributes;

    public VertexAttributes(VertexAttribute... attributes) {
        if (attributes == null || attributes.length == 0) {
            throw new IllegalArgumentException("attributes must be > 0");
        }
        mAttributes = attributes.clone();
    }

    public int size() {
        return mAttributes.length;
    }

    public VertexAttribute get(int index) {
        return mAttributes[index];
    }

    public int getTotalNumComponents() {
        int n = 0;
        for (VertexAttribute a : mAttributes) {
            n += a.numComponents;
        }
        return n;
    }

    /** Offset in floats of the first attribute with usage, or -1. */
    public int getOffset(int usage) {
        int offset = 0;
        for (VertexAttribute a : mAttributes) {
            if (a.usage == usage) {
                return offset;
            }
            offset += a.numComponents;
        }
        return -1;
    }
}

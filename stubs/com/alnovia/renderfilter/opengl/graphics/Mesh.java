/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.graphics;

import com.alnovia.renderfilter.opengl.glutils.ShaderProgram;
import com.alnovia.renderfilter.opengl.math.Matrix4;
import com.alnovia.renderfilter.opengl.math.Vector3;
import com.alnovia.renderfilter.opengl.utils.Disposable;

import java.util.Arrays;

/** Vertices (interleaved as the attributes say) and triangle indices. render draws nothing here. */
public class Mesh implements Disposable {
    private final boolean mStatic;
    private final VertexAttributes mAttributes;
    private final int mMaxVertices;
    private final int mMaxIndices;
    private float[] mVertices = new float[0];
    private short[] mIndices = new short[0];

    public Mesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes) {
        this(isStatic, maxVertices, maxIndices, new VertexAttributes(attributes));
    }

    public Mesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttributes attributes) {
        mStatic = isStatic;
        mMaxVertices = maxVertices;
        mMaxIndices = maxIndices;
        mAttributes = attributes;
    }

    public Mesh setVertices(float[] vertices) {
        if (vertices.length > mMaxVertices * mAttributes.getTotalNumComponents()) {
            throw new IllegalArgumentException("too many vertices: " + vertices.length);
        }
        mVertices = vertices.clone();
        return this;
    }

    public Mesh setIndices(short[] indices) {
        return setIndices(indices, 0, indices.length);
    }

    public Mesh setIndices(short[] indices, int offset, int count) {
        if (count > mMaxIndices) {
            throw new IllegalArgumentException("too many indices: " + count + " > " + mMaxIndices);
        }
        mIndices = Arrays.copyOfRange(indices, offset, offset + count);
        return this;
    }

    public float[] getVertices() {
        return mVertices.clone();
    }

    public short[] getIndices() {
        return mIndices.clone();
    }

    public int getNumVertices() {
        return mVertices.length / mAttributes.getTotalNumComponents();
    }

    public VertexAttributes getVertexAttributes() {
        return mAttributes;
    }

    /** Moves every vertex position by matrix. */
    public void transform(Matrix4 matrix) {
        int stride = mAttributes.getTotalNumComponents();
        int offset = mAttributes.getOffset(VertexAttribute.USAGE_POSITION);
        if (offset < 0) {
            return;
        }
        Vector3 v = new Vector3();
        for (int i = offset; i + 2 < mVertices.length; i += stride) {
            v.set(mVertices[i], mVertices[i + 1], mVertices[i + 2]).mul(matrix);
            mVertices[i] = v.x;
            mVertices[i + 1] = v.y;
            mVertices[i + 2] = v.z;
        }
    }

    /** Would draw the indexed primitives with program; the stand-in only checks the program is in use. */
    public void render(ShaderProgram program, int primitiveType) {
        if (!program.isBegun()) {
            throw new IllegalStateException("render outside ShaderProgram.begin()/end()");
        }
    }

    @Override
    public void dispose() {
        mVertices = new float[0];
        mIndices = new short[0];
    }
}

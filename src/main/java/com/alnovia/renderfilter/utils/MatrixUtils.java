/*
 * Wraps one 4x4 column-major float matrix from android.opengl.Matrix and builds a transform
 * through chained calls on the same instance. The pre methods multiply the held matrix on the
 * right by the new transform, through a scratch array, and copy the product back. With column
 * vectors, a transform added with a pre method is applied to points before the ones already held.
 * mapPoints applies the result to a homogeneous vector.
 */
package com.alnovia.renderfilter.utils;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

public class MatrixUtils {
    private final float[] mMatrix = new float[16];
    /**
     * These scratch buffers are static and shared by every instance. Each method overwrites them,
     * so their contents mean nothing between calls.
     */
    private final static float[] tempMatrix = new float[16];
    private final static float[] resultMatrix = new float[16];

    public MatrixUtils() {
        identity();
    }

    /**
     * Returns the live array, so writing to it changes this matrix; the concat methods read the
     * other instance through it.
     */
    public float[] getMatrix() {
        return mMatrix;
    }

    public final void identity() {
        Matrix.setIdentityM(mMatrix, 0);
    }

    /**
     * A singular matrix, such as one scaled by 0 on an axis, makes invertM return false. In that
     * case the matrix is left unchanged and an error with a stack trace is logged. Either way this
     * instance is returned for chaining.
     */
    public MatrixUtils invert() {
        float[] result = resultMatrix;
        if (Matrix.invertM(result, 0, mMatrix, 0)) {
            System.arraycopy(result, 0, mMatrix, 0, 16);
        } else {
            Log.e("RenderFilter", "oops, invert failed, matrix=" + Arrays.toString(mMatrix), new IllegalStateException());
        }
        return this;
    }

    public void logPoints(float[] points) {
        Log.d("RenderFilter", "----------------------");
        Log.d("RenderFilter", "transform-before: " + Arrays.toString(points));
        Matrix.multiplyMV(points, 0, mMatrix, 0, points, 0);
        Log.d("RenderFilter", "transform-after: " + Arrays.toString(points));
    }

    /**
     * src and dst hold four floats (x, y, z, w); use w = 1 for a point. For example, after
     * preTranslate(1, 2, 0) on the identity, (0, 0, 0, 1) maps to (1, 2, 0, 1).
     */
    public void mapPoints(float[] dst, float[] src) {
        Matrix.multiplyMV(dst, 0, mMatrix, 0, src, 0);
    }

    public MatrixUtils postConcat(MatrixUtils other) {
        Matrix.multiplyMM(mMatrix, 0, other.getMatrix(), 0, mMatrix, 0);
        return this;
    }

    public MatrixUtils postRotate(float angle, float x, float y, float z) {
        float[] temp = tempMatrix;
        float[] result = resultMatrix;
        Matrix.setIdentityM(temp, 0);
        Matrix.rotateM(result, 0, temp, 0, angle, x, y, z);
        Matrix.multiplyMM(mMatrix, 0, result, 0, mMatrix, 0);
        return this;
    }

    public MatrixUtils postScale(float sx, float sy, float sz) {
        float[] temp = tempMatrix;
        Matrix.setIdentityM(temp, 0);
        Matrix.scaleM(temp, 0, sx, sy, sz);
        Matrix.multiplyMM(mMatrix, 0, temp, 0, mMatrix, 0);
        return this;
    }

    public MatrixUtils postTranslate(float x, float y, float z) {
        float[] temp = tempMatrix;
        float[] result = resultMatrix;
        Matrix.setIdentityM(temp, 0);
        Matrix.translateM(result, 0, temp, 0, x, y, z);
        Matrix.multiplyMM(mMatrix, 0, result, 0, mMatrix, 0);
        return this;
    }

    /**
     * Computes this · other into the scratch array before copying it back, so mMatrix is never
     * both an operand and the destination of the multiply.
     */
    public MatrixUtils preConcat(MatrixUtils other) {
        Matrix.multiplyMM(resultMatrix, 0, mMatrix, 0, other.getMatrix(), 0);
        System.arraycopy(resultMatrix, 0, mMatrix, 0, 16);
        return this;
    }

    /**
     * The rotation is built into the result scratch from the identity. The product this · rotation
     * then goes into temp, whose identity contents are no longer needed, and is copied back.
     */
    public MatrixUtils preRotate(float angle, float x, float y, float z) {
        float[] temp = tempMatrix;
        float[] result = resultMatrix;
        Matrix.setIdentityM(temp, 0);
        Matrix.rotateM(result, 0, temp, 0, angle, x, y, z);
        Matrix.multiplyMM(temp, 0, mMatrix, 0, result, 0);
        System.arraycopy(temp, 0, mMatrix, 0, 16);
        return this;
    }

    public MatrixUtils preScale(float sx, float sy, float sz) {
        float[] temp = tempMatrix;
        Matrix.setIdentityM(temp, 0);
        Matrix.scaleM(temp, 0, sx, sy, sz);
        Matrix.multiplyMM(resultMatrix, 0, mMatrix, 0, temp, 0);
        System.arraycopy(resultMatrix, 0, mMatrix, 0, 16);
        return this;
    }

    public MatrixUtils preTranslate(float x, float y, float z) {
        float[] temp = tempMatrix;
        float[] result = resultMatrix;
        Matrix.setIdentityM(temp, 0);
        Matrix.translateM(result, 0, temp, 0, x, y, z);
        Matrix.multiplyMM(temp, 0, mMatrix, 0, result, 0);
        System.arraycopy(temp, 0, mMatrix, 0, 16);
        return this;
    }
}

/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.glutils;

import com.alnovia.renderfilter.opengl.math.Matrix4;
import com.alnovia.renderfilter.opengl.utils.Disposable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A vertex and fragment shader pair. The stand-in compiles nothing; it keeps the sources and the
 * last value of each uniform, which may be set only between begin and end.
 */
public class ShaderProgram implements Disposable {
    private final String mVertexShaderSource;
    private final String mFragmentShaderSource;
    private final Map<String, float[]> mUniforms = new HashMap<>();
    private boolean mBegun;

    public ShaderProgram(String vertexShader, String fragmentShader) {
        if (vertexShader == null || fragmentShader == null) {
            throw new IllegalArgumentException("shader source must not be null");
        }
        mVertexShaderSource = vertexShader;
        mFragmentShaderSource = fragmentShader;
    }

    public void begin() {
        mBegun = true;
    }

    public void end() {
        mBegun = false;
    }

    public void setUniformi(String name, int value) {
        put(name, new float[]{value});
    }

    public void setUniformf(String name, float value) {
        put(name, new float[]{value});
    }

    public void setUniformf(String name, float v1, float v2) {
        put(name, new float[]{v1, v2});
    }

    public void setUniformf(String name, float v1, float v2, float v3, float v4) {
        put(name, new float[]{v1, v2, v3, v4});
    }

    public void setUniform1fv(String name, float[] values, int offset, int length) {
        put(name, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void setUniformMatrix(String name, Matrix4 matrix) {
        put(name, matrix.val.clone());
    }

    /** A 3x3 matrix from values (9 floats), transposed first when transpose is set. */
    public void setUniformMatrix3fv(String name, float[] values, boolean transpose) {
        float[] m = Arrays.copyOf(values, 9);
        if (transpose) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    m[r * 3 + c] = values[c * 3 + r];
                }
            }
        }
        put(name, m);
    }

    /** The last value set for the uniform, or null. */
    public float[] getUniform(String name) {
        float[] v = mUniforms.get(name);
        return v == null ? null : v.clone();
    }

    public boolean isBegun() {
        return mBegun;
    }

    public String getVertexShaderSource() {
        return mVertexShaderSource;
    }

    public String getFragmentShaderSource() {
        return mFragmentShaderSource;
    }

    private void put(String name, float[] value) {
        if (!mBegun) {
            throw new IllegalStateException("set uniform " + name + " outside begin()/end()");
        }
        mUniforms.put(name, value);
    }

    @Override
    public void dispose() {
        mUniforms.clear();
    }
}

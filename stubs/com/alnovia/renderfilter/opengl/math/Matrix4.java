/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.math;

import java.util.Arrays;

/** A 4x4 matrix, column-major in val as OpenGL reads it; starts as the identity. */
public class Matrix4 {
    public final float[] val = new float[16];

    public Matrix4() {
        idt();
    }

    public Matrix4 idt() {
        Arrays.fill(val, 0f);
        val[0] = val[5] = val[10] = val[15] = 1f;
        return this;
    }

    public Matrix4 set(Matrix4 m) {
        System.arraycopy(m.val, 0, val, 0, 16);
        return this;
    }

    /** this = this * m. */
    public Matrix4 mul(Matrix4 m) {
        float[] r = new float[16];
        for (int c = 0; c < 4; c++) {
            for (int row = 0; row < 4; row++) {
                float s = 0f;
                for (int k = 0; k < 4; k++) {
                    s += val[k * 4 + row] * m.val[c * 4 + k];
                }
                r[c * 4 + row] = s;
            }
        }
        System.arraycopy(r, 0, val, 0, 16);
        return this;
    }

    /** Post-multiplies a translation by (x, y, z). */
    public Matrix4 translate(float x, float y, float z) {
        Matrix4 t = new Matrix4();
        t.val[12] = x;
        t.val[13] = y;
        t.val[14] = z;
        return mul(t);
    }

    /** An orthographic projection of the box left..right, bottom..top, near..far. */
    public Matrix4 setToOrtho(float left, float right, float bottom, float top, float near, float far) {
        idt();
        val[0] = 2f / (right - left);
        val[5] = 2f / (top - bottom);
        val[10] = -2f / (far - near);
        val[12] = -(right + left) / (right - left);
        val[13] = -(top + bottom) / (top - bottom);
        val[14] = -(far + near) / (far - near);
        return this;
    }

    /** A view matrix for an eye at position looking along direction with the given up vector. */
    public Matrix4 setToLookAt(Vector3 position, Vector3 direction, Vector3 up) {
        Vector3 f = new Vector3().set(direction).nor();
        Vector3 s = new Vector3().set(f).crs(up).nor();
        Vector3 u = new Vector3().set(s).crs(f);
        idt();
        val[0] = s.x; val[4] = s.y; val[8] = s.z;
        val[1] = u.x; val[5] = u.y; val[9] = u.z;
        val[2] = -f.x; val[6] = -f.y; val[10] = -f.z;
        return translate(-position.x, -position.y, -position.z);
    }
}

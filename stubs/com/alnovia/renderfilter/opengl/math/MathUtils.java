/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.math;

public final class MathUtils {
    public static final float FLOAT_ROUNDING_ERROR = 0.000001f;
    public static final float PI = (float) Math.PI;
    public static final float degreesToRadians = PI / 180f;

    private MathUtils() {
    }

    /** Sine of radians. */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    /** Cosine of radians. */
    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) <= FLOAT_ROUNDING_ERROR;
    }

    public static boolean isZero(float value) {
        return Math.abs(value) <= FLOAT_ROUNDING_ERROR;
    }
}

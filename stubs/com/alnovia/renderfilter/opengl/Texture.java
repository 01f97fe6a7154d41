/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl;

/** A texture that can be bound to a texture unit with a filter and wrap mode. */
public interface Texture {
    void bindTexture(int unit, int filter, int wrap);

    int getWidth();

    int getHeight();

    /**
     * Binds textureId to unit with filter and wrap. The stand-in records nothing and issues no GL
     * call; it only rejects a negative unit.
     */
    static void doBindTexture(int unit, int textureId, int filter, int wrap) {
        if (unit < 0) {
            throw new IllegalArgumentException("unit < 0: " + unit);
        }
    }
}

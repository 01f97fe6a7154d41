/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.functor;

/** What the render thread passes to a draw: the surface size and the clip rectangle in it. */
public class DrawGlInfo {
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public int width;
    public int height;

    public int getClipWidth() {
        return clipRight - clipLeft;
    }

    public int getClipHeight() {
        return clipBottom - clipTop;
    }
}

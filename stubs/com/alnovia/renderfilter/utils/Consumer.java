/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.utils;

public interface Consumer<T> {
    void accept(T t);
}

/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.graphics;

import com.alnovia.renderfilter.opengl.math.Matrix4;
import com.alnovia.renderfilter.opengl.math.Vector3;

/** A camera: position, view direction and up, near/far planes, and combined = projection * view. */
public abstract class Camera {
    public final Vector3 position = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, -1);
    public final Vector3 up = new Vector3(0, 1, 0);
    public final Matrix4 projection = new Matrix4();
    public final Matrix4 view = new Matrix4();
    public final Matrix4 combined = new Matrix4();
    public float near = 1f;
    public float far = 100f;
    public float viewportWidth;
    public float viewportHeight;

    /** Turns the camera towards target; a target at the position changes nothing. */
    public void lookAt(Vector3 target) {
        Vector3 d = new Vector3().set(target).sub(position);
        if (d.len() != 0f) {
            direction.set(d).nor();
        }
    }

    /** Recomputes projection, view and combined from the fields. */
    public abstract void update();
}

/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.graphics;

/** One attribute of a vertex: what it is, how many floats it takes, and its shader name. */
public final class VertexAttribute {
    public static final int USAGE_POSITION = 1;
    public static final int USAGE_NORMAL = 8;
    public static final int USAGE_TEXTURE_COORDINATES = 16;

    public final int usage;
    public final int numComponents;
    public final String alias;
    public final int unit;

    public VertexAttribute(int usage, int numComponents, String alias, int unit) {
        this.usage = usage;
        this.numComponents = numComponents;
        this.alias = alias;
        this.unit = unit;
    }

    public static VertexAttribute Position() {
        return new VertexAttribute(USAGE_POSITION, 3, "a_position", 0);
    }

    public static VertexAttribute Normal() {
        return new VertexAttribute(USAGE_NORMAL, 3, "a_normal", 0);
    }

    public static VertexAttribute TexCoords(int unit) {
        return new VertexAttribute(USAGE_TEXTURE_COORDINATES, 2, "a_texCoord" + unit, unit);
    }
}

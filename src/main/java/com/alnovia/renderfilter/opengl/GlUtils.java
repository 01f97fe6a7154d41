/*
 * Builds Mesh geometry from parameters or from Wavefront OBJ text, and wraps generating and
 * deleting one GL buffer name. The generated shapes are a strip plane, a four-corner rectangle and
 * a full or partial ellipsoid. Vertex floats are interleaved per vertex as position, then normal,
 * then texture coordinates, in the same order as the VertexAttribute list passed to each Mesh.
 * Index values are shorts, so vertex and index counts must stay within the short range.
 */
package com.alnovia.renderfilter.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.alnovia.renderfilter.opengl.graphics.Mesh;
import com.alnovia.renderfilter.opengl.graphics.VertexAttribute;
import com.alnovia.renderfilter.opengl.graphics.VertexAttributes;
import com.alnovia.renderfilter.opengl.math.MathUtils;
import com.alnovia.renderfilter.opengl.math.Matrix4;
import com.alnovia.renderfilter.opengl.math.Vector3;
import com.alnovia.renderfilter.opengl.utils.FloatArray;
import com.alnovia.renderfilter.opengl.utils.OpenGLRuntimeException;
import com.alnovia.renderfilter.opengl.utils.ShortArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GlUtils {
    /**
     * Defaults u to run 0 to 1 and v from 1 down to 0; createPlane reads only the v range. The
     * field is private and never reassigned.
     */
    private static final UVCoords UV = new UVCoords();

    /**
     * Public, mutable u and v ranges; changing a shared instance affects every later reader.
     */
    public static class UVCoords {
        public UVCoord u, v;

        public UVCoords() {
            this(0.0f, 1.0f, 1.0f, 0.0f);
        }

        public UVCoords(float uStart, float uEnd, float vStart, float vEnd) {
            u = new UVCoord(uStart, uEnd);
            v = new UVCoord(vStart, vEnd);
        }
    }

    public static class UVCoord {
        public float start;
        public float end;

        public UVCoord(float start, float end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Writes one 8-float vertex at index, so callers pass multiples of 8.
     */
    private static void addVertices(float vertices[], int index, float p0, float p1, float p2, float nx, float ny, float nz, float u, float v) {
        vertices[index + 0] = p0;
        vertices[index + 1] = p1;
        vertices[index + 2] = p2;
        vertices[index + 3] = nx;
        vertices[index + 4] = ny;
        vertices[index + 5] = nz;
        vertices[index + 6] = u;
        vertices[index + 7] = v;
    }

    /**
     * Builds a flat strip in the XY plane with divisions columns of two vertices (bottom and top).
     * It needs divisions of at least 2, or divisions - 1 is zero. faceCount holds the index count:
     * divisions 3 gives 6 vertices, 12 indices and 4 triangles. Each vertex is 5 floats: position,
     * then u and v.
     */
    public static Mesh createPlane(int divisions, float width, float height) {
        final int vertexCount = 2 * divisions;
        final int faceCount = 2 * 3 * (divisions - 1);

        final float vertices[] = new float[vertexCount * 5];
        final short indices[] = new short[faceCount];

        for (int i = 0; i < divisions; ++i) {
            // Runs from 0 to 1 across columns (0, 0.5, 1 for divisions 3) and sets both x, scaled
            // by width, and u.
            final float uoffset = (float) i / (float) (divisions - 1);
            // Column i holds vertex 2i at the bottom and 2i+1 at the top; multiplying by 5 gives
            // float offsets.
            final int i0 = (i * 2 + 0) * 5;
            final int i1 = (i * 2 + 1) * 5;

            // p0 (u, v); p1(u, v+1)
            vertices[i0 + 0] = width * uoffset;
            vertices[i0 + 1] = 0.0f;
            vertices[i0 + 2] = 0.0f;
            vertices[i0 + 3] = uoffset;
            vertices[i0 + 4] = UV.v.start;

            vertices[i1 + 0] = width * uoffset;
            vertices[i1 + 1] = height;
            vertices[i1 + 2] = 0.0f;
            vertices[i1 + 3] = uoffset;
            vertices[i1 + 4] = UV.v.end;

            // index
            if (i + 1 < divisions) {
                int p0 = i * 2 + 0;
                int p1 = i * 2 + 1;
                int p2 = i * 2 + 2;
                int p3 = i * 2 + 3;
                int index = i * 6;
                // p0/p1 are the bottom/top of column i and p2/p3 of column i+1. Triangles
                // (p0,p3,p1) and (p3,p0,p2) are both counter-clockwise seen from +Z.
                indices[index + 0] = (short) p0;
                indices[index + 1] = (short) p3;
                indices[index + 2] = (short) p1;
                indices[index + 3] = (short) p3;
                indices[index + 4] = (short) p0;
                indices[index + 5] = (short) p2;
            }
        }

        Mesh plane = new Mesh(true, vertexCount, faceCount, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
        plane.setVertices(vertices);
        plane.setIndices(indices);

        // translate to center
        Matrix4 matrix = new Matrix4();
        // For example, width 2 and height 1 move x from 0..2 to -1..1 and y from 0..1 to
        // -0.5..0.5.
        matrix.translate(-width / 2.0f, -height / 2.0f, 0.0f);
        plane.transform(matrix);

        return plane;
    }

    /**
     * Corners must be given in order around the perimeter, because the indices form triangles
     * 0-1-2 and 2-3-0, whose winding follows that order. All four corners share the one normal.
     * Corner 0 gets uv (0,1) and corner 2 gets (1,0).
     */
    public static Mesh createRect(float x0, float y0, float z0,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  float x3, float y3, float z3,
                                  float nx, float ny, float nz) {
        float vertices[] = new float[4 * 8];
        addVertices(vertices, 0, x0, y0, z0, nx, ny, nz, 0.0f, 1.0f);
        addVertices(vertices, 8, x1, y1, z1, nx, ny, nz, 1.0f, 1.0f);
        addVertices(vertices, 16, x2, y2, z2, nx, ny, nz, 1.0f, 0.0f);
        addVertices(vertices, 24, x3, y3, z3, nx, ny, nz, 0.0f, 0.0f);

        Mesh rect = new Mesh(true, 4, 6, VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
        rect.setVertices(vertices);
        rect.setIndices(new short[]{0, 1, 2, 2, 3, 0});
        return rect;
    }

    /**
     * Builds an ellipsoid patch with half-extents width/2, height/2 and depth/2. Angles are in
     * degrees and are converted with 0.017453292 (pi/180). The outer loop steps polar rows up to
     * divisionsV, and the inner loop steps azimuth columns up to divisionsU, giving
     * (divisionsU+1)*(divisionsV+1) vertices of 8 floats. The first and last columns are separate
     * vertices, so the seam gets distinct u values.
     */
    public static Mesh createSphere(float width, float height, float depth, int divisionsU, int divisionsV, float azimuthFrom, float azimuthTo,
                                    float polarFrom, float polarTo) {
        int numVertices = (divisionsU + 1) * (divisionsV + 1) * 8;
        float[] vertices = new float[numVertices];
        ShortArray indices = new ShortArray();

        // A row lying on a pole collapses to one point, so cells touching it emit one triangle
        // instead of two.
        final boolean polarStartsAtPole = MathUtils.isEqual(polarFrom, 0.0f);
        final boolean polarEndsAtPole = MathUtils.isEqual(polarTo, 180.0f);
        final float hw = width * 0.5f;
        final float hh = height * 0.5f;
        final float hd = depth * 0.5f;
        final float azimuthOffset = azimuthFrom * 0.017453292f;
        final float azimuthInc = (azimuthTo - azimuthFrom) * 0.017453292f / divisionsU;
        final float polarOffset = polarFrom * 0.017453292f;
        final float polarInc = (polarTo - polarFrom) * 0.017453292f / divisionsV;
        final float divisionsUInv = (1.0f / (float) divisionsU);
        final float divisionsVInv = (1.0f / (float) divisionsV);

        int vi = 0;
        // Vertex index as a short: divisions of 180 by 180 gives 32761 vertices and fits, while
        // 182 by 182 gives 33124 and does not.
        short vi2 = 0;
        int circleVi = 0;
        // currentSliceIndices is a ring of divisionsU+3 slots holding recent vertex indices, with
        // circleVi as the write slot. Looking back 1 slot gives the left neighbour, divisionsU+1
        // slots the vertex above, and divisionsU+2 slots the vertex above-left.
        final int circleVertexCount = divisionsU + 3;
        ShortArray currentSliceIndices = new ShortArray();
        currentSliceIndices.clear();
        currentSliceIndices.ensureCapacity(divisionsU * 2);
        // Size is set directly so that set and get accept every ring slot from the start.
        currentSliceIndices.size = circleVertexCount;
        Vector3 englarged = new Vector3();
        Vector3 normal = new Vector3();
        for (int ui = 0; ui <= divisionsV; ++ui) {
            final float polar = polarOffset + ui * polarInc;
            final float v = ui * divisionsVInv;
            final float sinPolar = MathUtils.sin(polar);
            final float cosPolar = MathUtils.cos(polar);
            // Polar 0 gives y = +hh (top) and polar 180 gives y = -hh.
            final float y = hh * cosPolar;

            for (int vi1 = 0; vi1 <= divisionsU; ++vi1) {
                final float azimuth = azimuthOffset + vi1 * azimuthInc;

                // rows lying on a pole are shifted by half a step in u
                final float u = 1.0f - ((ui == 0 && polarStartsAtPole) || (ui == divisionsV && polarEndsAtPole)
                        ? (vi1 - 0.5f) * divisionsUInv : vi1 * divisionsUInv);

                // At a pole sinPolar is 0, so every vertex in that row lands at (0, y, 0).
                final float x = MathUtils.cos(azimuth) * hw * sinPolar;
                final float z = MathUtils.sin(azimuth) * hd * sinPolar;
                englarged.set(x, y, z);
                // The normal is the normalized position vector.
                normal.set(englarged).nor();
                vertices[vi + 0] = englarged.x;
                vertices[vi + 1] = englarged.y;
                vertices[vi + 2] = englarged.z;

                vertices[vi + 3] = normal.x;
                vertices[vi + 4] = normal.y;
                vertices[vi + 5] = normal.z;

                vertices[vi + 6] = u;
                vertices[vi + 7] = v;

                vi += 8;

                // index
                currentSliceIndices.set(circleVi, vi2);
                int endIndex = circleVi + circleVertexCount;
                ++vi2;
                // Each cell uses the previous row and column, so nothing is emitted for the first
                // row or the first column.
                if (ui > 0 && vi1 > 0) {
                    if (ui == 1 && polarStartsAtPole) {
                        indices.add(currentSliceIndices.get(circleVi));
                        indices.add(currentSliceIndices.get((endIndex - 1) % circleVertexCount));
                        indices.add(currentSliceIndices.get((endIndex - (divisionsU + 1)) % circleVertexCount));
                    } else if (ui == divisionsV && polarEndsAtPole) {
                        indices.add(currentSliceIndices.get(circleVi));
                        indices.add(currentSliceIndices.get((endIndex - (divisionsU + 2)) % circleVertexCount));
                        indices.add(currentSliceIndices.get((endIndex - (divisionsU + 1)) % circleVertexCount));
                    } else {
                        indices.add(currentSliceIndices.get(circleVi));
                        indices.add(currentSliceIndices.get((endIndex - 1) % circleVertexCount));
                        indices.add(currentSliceIndices.get((endIndex - (divisionsU + 2)) % circleVertexCount));

                        indices.add(currentSliceIndices.get((endIndex - (divisionsU + 2)) % circleVertexCount));
                        indices.add(currentSliceIndices.get((endIndex - (divisionsU + 1)) % circleVertexCount));
                        indices.add(currentSliceIndices.get(circleVi));
                    }
                }
                // Wraps the write slot so the ring always holds the last divisionsU+3 indices.
                circleVi = (circleVi + 1) % currentSliceIndices.size;
            }

        }

        // vertices.length / 8 equals the grid's vertex count.
        Mesh sphere = new Mesh(true, vertices.length / 8, indices.size, VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
        sphere.setVertices(vertices);
        sphere.setIndices(indices.items, 0, indices.size);
        return sphere;
    }

    public static Mesh createSphere(float width, float height, float depth, int divisionsU, int divisionsV) {
        // Full range: azimuth 0 to 360 and polar 0 to 180, so both poles take the single-triangle
        // path.
        return createSphere(width, height, depth, divisionsU, divisionsV, 0f, 360f, 0f, 180f);
    }


    /**
     * Turns an OBJ index into a zero-based one. Positive values are 1-based ("3" gives 2), and
     * negative values count back from offset, the number of entries read so far ("-1" with 10 read
     * gives 9). A null or empty value gives 0.
     */
    private static int getIndex(final String v, int offset) {
        if (v == null || v.length() == 0) {
            return 0;
        }
        final int idx = Integer.parseInt(v);
        if (idx < 0) {
            return offset + idx;
        } else {
            return idx - 1;
        }
    }

    public static void glDeleteBuffer(int buffer) {
        GLES20.glDeleteBuffers(1, new int[]{buffer}, 0);
    }

    public static int glGenBuffer() {
        int[] buffer = new int[1];
        GLES20.glGenBuffers(1, buffer, 0);
        return buffer[0];
    }

    /**
     * Loads a Wavefront OBJ asset as a non-indexed triangle mesh.
     */
    public static Mesh loadObjFromAssets(Context context, String assetName, boolean flipV) {
        // Returns null if the asset cannot be opened or reading fails, and throws when there are
        // no faces or too many indices. Every face corner becomes its own vertex, and the index
        // array is simply 0..n-1.
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (is == null) {
            return null;
        }
        // load object
        final FloatArray verts = new FloatArray(50 * 6);
        final FloatArray norms = new FloatArray(50 * 6);
        final FloatArray uvs = new FloatArray(50 * 4);
        final ShortArray inds = new ShortArray(50 * 40);

        boolean foundNormals = false;
        boolean foundUVs = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024 * 4);
        int numFaces = 0;
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String tokens[] = line.split("\\s+");
                // Splitting on whitespace leaves an empty first token for indented lines, so those
                // are skipped along with blank ones.
                if (tokens.length < 1 || tokens[0].length() == 0) {
                    continue;
                }
                // Only the first character is lowercased and tested. Any line whose token starts
                // with neither v nor f is ignored, as is a v token whose second character is
                // neither n nor t.
                final char token = tokens[0].toLowerCase().charAt(0);
                if (token == '#') {
                    continue;
                }
                if (token == 'v') {
                    if (tokens[0].length() == 1) {
                        verts.add(Float.parseFloat(tokens[1]));
                        verts.add(Float.parseFloat(tokens[2]));
                        verts.add(Float.parseFloat(tokens[3]));
                    } else if (tokens[0].charAt(1) == 'n') {
                        norms.add(Float.parseFloat(tokens[1]));
                        norms.add(Float.parseFloat(tokens[2]));
                        norms.add(Float.parseFloat(tokens[3]));
                    } else if (tokens[0].charAt(1) == 't') {
                        uvs.add(Float.parseFloat(tokens[1]));
                        // With flipV, v becomes 1 - v, so 0.25 becomes 0.75.
                        uvs.add(flipV ? 1.0f - Float.parseFloat(tokens[2]) : Float.parseFloat(tokens[2]));
                    }
                } else if (token == 'f') {
                    // Fan triangulation: a face with n corners yields n-2 triangles (1, i+1, i+2),
                    // so "f a b c d" gives (a,b,c) and (a,c,d). Each corner stores its position
                    // index, then its normal index, then its uv index, unlike OBJ's v/vt/vn order.
                    for (int i = 1; i < tokens.length - 2; ++i) {
                        String[] pntstr = tokens[1].split("/");
                        inds.add(getIndex(pntstr[0], verts.size / 3));
                        if (pntstr.length > 2) {
                            // The normal and uv flags are set from the first corner of a face; the
                            // expansion loop below assumes every corner has that same layout.
                            if (i == 1) {
                                foundNormals = true;
                            }
                            inds.add(getIndex(pntstr[2], norms.size / 3));
                        }

                        if (pntstr.length > 1 && pntstr[1].length() > 0) {
                            if (i == 1) {
                                foundUVs = true;
                            }
                            inds.add(getIndex(pntstr[1], uvs.size / 2));
                        }

                        pntstr = tokens[i + 1].split("/");
                        inds.add(getIndex(pntstr[0], verts.size / 3));
                        if (pntstr.length > 2) {
                            inds.add(getIndex(pntstr[2], norms.size / 3));
                        }

                        if (pntstr.length > 1 && pntstr[1].length() > 0) {
                            inds.add(getIndex(pntstr[1], uvs.size / 2));
                        }

                        pntstr = tokens[i + 2].split("/");
                        inds.add(getIndex(pntstr[0], verts.size / 3));
                        if (pntstr.length > 2) {
                            inds.add(getIndex(pntstr[2], norms.size / 3));
                        }

                        if (pntstr.length > 1 && pntstr[1].length() > 0) {
                            inds.add(getIndex(pntstr[1], uvs.size / 2));
                        }

                        ++numFaces;
                    }
                }
            }
        } catch (IOException e) {
            // A read error returns null; finally still closes the reader and with it the asset
            // stream.
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        if (numFaces == 0) {
            throw new OpenGLRuntimeException("face not found");
        }
        final int numIndices = numFaces * 3;
        // 10922 faces give 32766 indices and pass, while 10923 give 32769 and are rejected.
        if (numIndices >= Short.MAX_VALUE) {
            throw new OpenGLRuntimeException("numIndices is too large, numFaces=" + numFaces);
        }
        // For example, positions with normals and uvs give 8 floats per vertex, and positions only
        // give 3.
        final int stride = 3 + (foundNormals ? 3 : 0) + (foundUVs ? 2 : 0);
        float vertices[] = new float[stride * numIndices];
        // Reads inds back in the stored per-corner order, scaling each index by 3 or 2 to get a
        // float offset.
        for (int i = 0, j = 0; i < inds.size; ) {
            final int vi3 = inds.get(i++) * 3;
            // v
            vertices[j++] = verts.get(vi3);
            vertices[j++] = verts.get(vi3 + 1);
            vertices[j++] = verts.get(vi3 + 2);
            // vn
            if (foundNormals) {
                final int ni3 = inds.get(i++) * 3;
                vertices[j++] = norms.get(ni3);
                vertices[j++] = norms.get(ni3 + 1);
                vertices[j++] = norms.get(ni3 + 2);
            }
            // vt
            if (foundUVs) {
                final int ti3 = inds.get(i++) * 2;
                vertices[j++] = uvs.get(ti3);
                vertices[j++] = uvs.get(ti3 + 1);
            }
        }
        // Corners are already expanded, so the indices just count upward.
        short indices[] = new short[numIndices];
        for (int i = 0; i < numIndices; ++i) {
            indices[i] = (short) i;
        }

        // Mesh
        List<VertexAttribute> attributes = new ArrayList<VertexAttribute>();
        attributes.add(VertexAttribute.Position());
        if (foundNormals) {
            attributes.add(VertexAttribute.Normal());
        }
        if (foundUVs) {
            attributes.add(VertexAttribute.TexCoords(0));
        }
        VertexAttributes attributesArray = new VertexAttributes(attributes.toArray(new VertexAttribute[0]));
        Mesh mesh = new Mesh(true, vertices.length / attributesArray.getTotalNumComponents(), numIndices, attributesArray);
        mesh.setVertices(vertices);
        mesh.setIndices(indices);

        return mesh;
    }
}

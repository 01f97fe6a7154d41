/*
 * Final compositing pass that draws the filtered texture into the clip rectangle of the current
 * surface. It applies a texture transform, alpha, saturation, a color filter and optional rounded
 * corners. fire rebuilds the camera only when the surface size changes and rebuilds the quad mesh
 * only when the clip rectangle changes. The corner mask is regenerated only when the radius or the
 * area size calls for it. The setters only store values, which the next fire reads.
 */
package com.alnovia.renderfilter.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Trace;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.opengl.BitmapTexture;
import com.alnovia.renderfilter.opengl.GlUtils;
import com.alnovia.renderfilter.opengl.Texture;
import com.alnovia.renderfilter.opengl.glutils.ShaderProgram;
import com.alnovia.renderfilter.opengl.graphics.Camera;
import com.alnovia.renderfilter.opengl.graphics.Mesh;
import com.alnovia.renderfilter.opengl.graphics.OrthographicCamera;
import com.alnovia.renderfilter.opengl.math.Vector3;
import com.alnovia.renderfilter.utils.Utils;

public class DecorFilter extends LifeCycle {

    /**
     * Static scratch buffer shared by all instances for flattening the 3x3 transform; fire fills
     * it just before uploading it.
     */
    private static final float[] TEMP_MATRIX = new float[9];

    private int mColorFilter = Color.TRANSPARENT;
    private int mCornerRadius = 0;
    private int mAlpha = 255;
    private float mSaturation = 1.0f;

    /**
     * Starts at -1 so the first fire always sees a size change and builds the camera.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    private Camera mCamera;
    private final Rect mDrawArea = new Rect();

    private ShaderProgram mShaderProgram;
    private Mesh mMesh;

    private BitmapTexture mCornerBitmap = null;

    @Override
    protected String getDebugName() {
        return "DecorFilter";
    }

    @Override
    protected void onCreate() {
        mShaderProgram = Utils.createProgramFromAssets(
                RenderFilter.getInstance().getAppContext(),
                "renderfilter/decor/decor_vertex.glsl",
                "renderfilter/decor/decor_frag.glsl");
    }

    @Override
    protected void onDestroy() {
        Utils.dispose(mShaderProgram);
        Utils.dispose(mMesh);
        Utils.dispose(mCornerBitmap);
        mDrawArea.set(0, 0, 0, 0);
        mShaderProgram = null;
        mMesh = null;
        mCornerBitmap = null;
    }

    /**
     * Keeps an alpha mask the size of the draw area, holding a filled rounded rectangle, or no
     * mask when there are no corners to draw.
     */
    private void updateCornerBitmapIfNeed() {
        // A radius of zero or less, or an empty draw area, means no mask; any old mask is freed,
        // and the shader is later told to skip corners.
        if (mCornerRadius <= 0 || mDrawArea.width() <= 0 || mDrawArea.height() <= 0) {
            // 不需要圆角
            Utils.dispose(mCornerBitmap);
            mCornerBitmap = null;
            return;
        }

        // The radius is not compared here, so the mask is rebuilt only when the area's width or
        // height changes.
        if (mCornerBitmap != null && mCornerBitmap.getWidth() == mDrawArea.width() &&
                mCornerBitmap.getHeight() == mDrawArea.height()) {
            // 不需要更新
            return;
        }

        Trace.beginSection("updateCornerBitmap");

        // ALPHA_8 stores coverage only; the anti-aliased edge gives partial alpha where the corner
        // curve crosses a pixel.
        Bitmap cornerBitmap = Bitmap.createBitmap(mDrawArea.width(), mDrawArea.height(), Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(cornerBitmap);
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(0, 0, mDrawArea.width(), mDrawArea.height(), mCornerRadius, mCornerRadius, paint);

        Utils.dispose(mCornerBitmap);
        mCornerBitmap = BitmapTexture.create(cornerBitmap);

        Trace.endSection();
    }

    /**
     * Draws lastResult over the clip area using the current decor settings; must run on the render
     * thread with a valid GL context after onCreate.
     */
    @RenderThread
    public void fire(Texture lastResult, DrawGlInfo info, Matrix transformMatrix) {
        Trace.beginSection("DecorFilter");

        super.fire(lastResult, info);

        Trace.beginSection("decor");

        if (mSurfaceWidth != info.width || mSurfaceHeight != info.height) {
            mSurfaceWidth = info.width;
            mSurfaceHeight = info.height;

            mCamera = new OrthographicCamera(mSurfaceWidth, mSurfaceHeight);
            // Centring an orthographic camera of surface size on (w/2, h/2) makes world units
            // equal pixels, with the origin at the bottom-left.
            mCamera.position.set(info.width / 2f, info.height / 2f, 1f);
            mCamera.lookAt(new Vector3(info.width / 2f, info.height / 2f, 0));
            mCamera.near = 0f;
            mCamera.far = 2f;
            mCamera.update();
        }

        if (!mDrawArea.equals(new Rect(info.clipLeft, info.clipTop, info.clipRight, info.clipBottom))) {
            mDrawArea.set(info.clipLeft, info.clipTop, info.clipRight, info.clipBottom);

            Utils.dispose(mMesh);
            // Clip y values count down from the top, so each is flipped to height minus y; for
            // example, with height 1000, clipTop 100 maps to y 900.
            mMesh = GlUtils.createRect(info.clipLeft, info.height - info.clipTop, 0,
                    info.clipRight, info.height - info.clipTop, 0,
                    info.clipRight, info.height - info.clipBottom, 0,
                    info.clipLeft, info.height - info.clipBottom, 0,
                    0, 0, 1);
        }

        updateCornerBitmapIfNeed();

        mShaderProgram.begin();

        mShaderProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);

        // photo
        lastResult.bindTexture(1, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        mShaderProgram.setUniformi("u_texture", 1);

        // Android's Matrix gives values in row-major order, and they are uploaded with transpose
        // set to false.
        transformMatrix.getValues(TEMP_MATRIX);
        mShaderProgram.setUniformMatrix3fv("u_texture_transform", TEMP_MATRIX, false);

        // Texture unit 2 is bound only when a mask exists; u_has_corner tells the shader whether
        // to sample it.
        if (mCornerBitmap != null) {
            mCornerBitmap.bindTexture(2, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
            mShaderProgram.setUniformi("u_corner_texture", 2);
        }
        mShaderProgram.setUniformi("u_has_corner", mCornerBitmap == null ? 0 : 1);
        // Converts alpha from the 0–255 range to 0–1; for example, 128 becomes about 0.502.
        mShaderProgram.setUniformf("u_alpha", mAlpha / 255f);
        mShaderProgram.setUniformf("u_saturation", mSaturation);
        // Splits the packed ARGB int into normalized channels; the TRANSPARENT default gives all
        // zeros.
        mShaderProgram.setUniformf("u_colorFilter",
                Color.red(mColorFilter) / 255f,
                Color.green(mColorFilter) / 255f,
                Color.blue(mColorFilter) / 255f,
                Color.alpha(mColorFilter) / 255f);

        mMesh.render(mShaderProgram, GLES20.GL_TRIANGLES);

        mShaderProgram.end();

        Trace.endSection();

        Trace.endSection();
    }

    public void setColorFilter(int colorFilter) {
        mColorFilter = colorFilter;
    }

    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
    }
}

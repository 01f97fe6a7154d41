/*
 * Blurs an input texture with a multi-pass Kawase scheme on a reduced-size copy. filterInput first
 * draws the input into the ping frame buffer at the scaled size. It then runs the blur shader
 * repeatedly, alternating between the ping and pong buffers so each pass reads the previous pass's
 * output. When the image was scaled down and the radius is below the cross-fade limit, the result
 * is blended with the full-size input in a third buffer. Shader programs come from onCreate, while
 * the camera, mesh and buffers are rebuilt in onInputSizeChanged and have to exist before
 * filterInput draws.
 */
package com.alnovia.renderfilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.opengl.Format;
import com.alnovia.renderfilter.opengl.FrameBuffer;
import com.alnovia.renderfilter.opengl.GlUtils;
import com.alnovia.renderfilter.opengl.Texture;
import com.alnovia.renderfilter.opengl.glutils.ShaderProgram;
import com.alnovia.renderfilter.opengl.graphics.Camera;
import com.alnovia.renderfilter.opengl.graphics.Mesh;
import com.alnovia.renderfilter.opengl.graphics.OrthographicCamera;
import com.alnovia.renderfilter.opengl.math.Vector3;
import com.alnovia.renderfilter.utils.Utils;

public class KawaseBlurFilter extends Filter {

    /**
     * Requested blur radius; it sets the pass count, the mix weight, and (with the scale) whether
     * mixing happens.
     */
    private final float mBlurRadius;

    /**
     * Factor applied to the input width and height to size the ping and pong buffers; a value of 1
     * turns mixing off.
     */
    private final float mDownScale;

    /**
     * Number of blur passes per frame; it is stored as a float and compared against the int step
     * in the loop.
     */
    private final float mNumberOfPasses;

    /**
     * Offset per pass, multiplied by the step index in blur.
     */
    private final float mRadiusByPasses;

    private final Context mContext = RenderFilter.getInstance().getAppContext();

    private ShaderProgram mBlurProgram;

    private ShaderProgram mDownscalingProgram;

    private ShaderProgram mMixProgram;

    private Camera mCamera;

    private FrameBuffer mPingFrameBuffer;

    private FrameBuffer mPongFrameBuffer;

    private FrameBuffer mMixFrameBuffer;

    private Mesh mMesh;

    private static final float MAX_CROSS_FADE_RADIUS = 30f;

    public KawaseBlurFilter(float blurRadius, float downScale, int maxNumberOfPasses) {
        mBlurRadius = blurRadius;
        mDownScale = downScale;
        float targetRadius = blurRadius / 3;
        // A third of the radius is spread over the passes, capped at maxNumberOfPasses. Example:
        // radius 10 gives a target of 3.33, which rounds up to 4; with a cap of 5 that is 4 passes
        // of 0.83 each.
        mNumberOfPasses = Math.min(maxNumberOfPasses, (int) Math.ceil(targetRadius));
        // 每一遍的像素偏移
        mRadiusByPasses = targetRadius / mNumberOfPasses;
    }

    private void blur(Texture input, FrameBuffer output, int step) {
        output.begin();
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mBlurProgram.begin();
        mBlurProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);

        // Mirrored repeat reflects samples that land past the edge back into the image.
        input.bindTexture(1, GLES20.GL_LINEAR, GLES20.GL_MIRRORED_REPEAT);
        mBlurProgram.setUniformi("u_blur_texture", 1);

        // The offset grows with the pass index and becomes a texture coordinate by dividing by the
        // full input size; steps 0 and 1 both use one unit. Example: step 2 with 0.83 per pass and
        // width 1000 gives 0.00167.
        float widthOffSet = Math.max(1, step) * mRadiusByPasses / mInputWidth;
        float heightOffSet = Math.max(1, step) * mRadiusByPasses / mInputHeight;

        mBlurProgram.setUniformf("in_blurOffset", widthOffSet, heightOffSet);
        // draw call
        mMesh.render(mBlurProgram, GLES20.GL_TRIANGLES);
        mBlurProgram.end();
        output.end();
    }

    private void downscaling(Texture input, FrameBuffer output) {
        output.begin();
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mDownscalingProgram.begin();
        mDownscalingProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);

        input.bindTexture(1, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        mDownscalingProgram.setUniformi("u_photo", 1);
        // draw call
        mMesh.render(mDownscalingProgram, GLES20.GL_TRIANGLES);
        mDownscalingProgram.end();
        output.end();
    }

    /**
     * Draws the full-size original and the blurred buffer into frameBuffer in one pass, blending
     * them by the radius ratio.
     */
    private void mix(Texture originTexture, Texture blurTexture, FrameBuffer frameBuffer) {
        frameBuffer.begin();
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mMixProgram.begin();
        mMixProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);

        // 绑定纹理，和纹理采样
        originTexture.bindTexture(1, GLES20.GL_LINEAR, GLES20.GL_MIRRORED_REPEAT);
        blurTexture.bindTexture(2, GLES20.GL_LINEAR, GLES20.GL_MIRRORED_REPEAT);

        // Units 1 and 2 must match the bindTexture calls just above.
        mMixProgram.setUniformi("u_origin_texture", 1);
        mMixProgram.setUniformi("u_blur_texture", 2);

        // 混合系数
        mMixProgram.setUniformf("u_mixFactor", mBlurRadius / MAX_CROSS_FADE_RADIUS);

        // The blend weight set above is radius over 30, and mixing only happens below 30, so it
        // stays under 1; radius 15 gives 0.5.
        mMesh.render(mMixProgram, GLES20.GL_TRIANGLES);
        mMixProgram.end();
        frameBuffer.end();
    }

    // 有降采样且半径小于 MAX_CROSS_FADE_RADIUS 时才与原图混合
    private boolean shouldMix() {
        // Depends only on final fields, so it gives the same answer in onInputSizeChanged, which
        // creates the mix buffer and program, and in filterInput, which uses them.
        return Utils.isEqual(mDownScale, 1f) ? false : (mBlurRadius < MAX_CROSS_FADE_RADIUS);
    }

    @Override
    protected Texture filterInput(Texture input) {
        // 1.降采样到 ping
        downscaling(input, mPingFrameBuffer);
        // Current holds the latest result and target receives the next pass.
        FrameBuffer currentFrameBuffer = mPingFrameBuffer;
        FrameBuffer targetFrameBuffer = mPongFrameBuffer;
        // 1.1 ping pong
        for (int step = 0; step < mNumberOfPasses; step++) {

            blur(currentFrameBuffer, targetFrameBuffer, step);

            // Swap so that after each pass current points at what was just drawn; with zero passes
            // the downscaled image is returned as is.
            FrameBuffer temp = targetFrameBuffer;

            targetFrameBuffer = currentFrameBuffer;

            currentFrameBuffer = temp;
        }

        // ping pong 操作之后 当前的buff 是 currentFrameBuffer
        if (shouldMix()) {
            // 混合
            mix(input, currentFrameBuffer, mMixFrameBuffer);
            return mMixFrameBuffer;
        } else {
            // Returned at the scaled size, not the input size.
            return currentFrameBuffer;
        }

    }

    @Override
    protected String getDebugName() {
        return KawaseBlurFilter.class.getSimpleName();
    }

    @Override
    protected void onCreate() {
        // The mix program is not built here; onInputSizeChanged creates it only when mixing is
        // needed.
        mDownscalingProgram = Utils.createProgramFromAssets(mContext,
                "renderfilter/downscaling/downscaling_vertex.glsl",
                "renderfilter/downscaling/downscaling_frag.glsl");
        mBlurProgram = Utils.createProgramFromAssets(mContext,
                "renderfilter/blur/kawase/kawase_vertex.glsl",
                "renderfilter/blur/kawase/kawase_frag.glsl");
    }

    @Override
    public void onDestroy() {
        // 1. 释放 ShaderProgram
        Utils.dispose(mDownscalingProgram);
        Utils.dispose(mBlurProgram);
        Utils.dispose(mMixProgram);
        // 2. 释放 FrameBuff
        Utils.dispose(mPingFrameBuffer);
        Utils.dispose(mPongFrameBuffer);
        Utils.dispose(mMixFrameBuffer);
        // 3. Dispose Mesh
        Utils.dispose(mMesh);
        // 4. 资源清空
        mDownscalingProgram = null;
        mBlurProgram = null;
        mMixProgram = null;

        mPingFrameBuffer = null;
        mPongFrameBuffer = null;
        mMixFrameBuffer = null;

        mMesh = null;
    }

    @Override
    protected void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        // 初始化Camera，网格，FBO
        // 创建四个顶点
        int outputWidth = Math.max(1, (int) (width * mDownScale));
        // The scaled size is floored and kept at least 1; 1080 by 1920 at 0.25 becomes 270 by 480.
        int outPutHeight = Math.max(1, (int) (height * mDownScale));
        mCamera = new OrthographicCamera(outputWidth, outPutHeight);
        // The camera sits one unit in front of the z=0 plane looking at the origin, so near 0 and
        // far 2 enclose the mesh.
        mCamera.position.set(0f, 0f, 1f);
        mCamera.lookAt(new Vector3(0f, 0f, 0f));
        mCamera.near = 0f;
        mCamera.far = 2f;
        // 计算MVP
        mCamera.update();

        // 释放之前的
        Utils.dispose(mMesh);
        // The rectangle is centred on the origin and is the same size as the camera view, so it
        // covers the whole buffer.
        float left = -outputWidth / 2f;
        float right = outputWidth / 2f;
        float top = outPutHeight / 2f;
        float bottom = -outPutHeight / 2f;

        mMesh = GlUtils.createRect(
                left, top, 0f,
                right, top, 0f,
                right, bottom, 0f,
                left, bottom, 0f,
                0f, 0f, 1f);

        // 创建新的
        Utils.dispose(mPingFrameBuffer);
        // Both buffers use the scaled size; each old one is released before its replacement is
        // made.
        mPingFrameBuffer = new FrameBuffer(Format.RGB888, outputWidth, outPutHeight, false, false);
        Utils.dispose(mPongFrameBuffer);
        mPongFrameBuffer = new FrameBuffer(Format.RGB888, outputWidth, outPutHeight, false, false);

        if (shouldMix()) {
            Utils.dispose(mMixFrameBuffer);
            // The mix output uses the full input size, not the scaled one.
            mMixFrameBuffer = new FrameBuffer(Format.RGB888, width, height, false, false);

            Utils.dispose(mMixProgram);
            mMixProgram = Utils.createProgramFromAssets(mContext,
                    "renderfilter/blur/kawase/mix_vertex.glsl",
                    "renderfilter/blur/kawase/mix_frag.glsl");
        }
    }

}

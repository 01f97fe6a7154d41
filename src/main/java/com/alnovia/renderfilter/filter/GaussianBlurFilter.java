/*
 * Gaussian blur filter made of three passes. The input is first downscaled into one framebuffer.
 * It is then blurred horizontally into a second framebuffer and vertically back into the first.
 * The kernel is computed once at construction, and sigmas above a cap are handled by shrinking the
 * framebuffers instead. When the input size changes, the framebuffers, camera, quad and texel
 * steps are rebuilt at the scaled size.
 */
package com.alnovia.renderfilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.opengl.Format;
import com.alnovia.renderfilter.opengl.FrameBuffer;
import com.alnovia.renderfilter.opengl.GlUtils;
import com.alnovia.renderfilter.opengl.Texture;
import com.alnovia.renderfilter.opengl.glutils.ShaderProgram;
import com.alnovia.renderfilter.opengl.graphics.Camera;
import com.alnovia.renderfilter.opengl.graphics.Mesh;
import com.alnovia.renderfilter.opengl.graphics.OrthographicCamera;
import com.alnovia.renderfilter.opengl.math.Vector3;
import com.alnovia.renderfilter.opengl.utils.Disposable;
import com.alnovia.renderfilter.utils.Utils;

public class GaussianBlurFilter extends Filter implements Disposable {

    /**
     * Largest sigma applied in the kernel; any extra blur is obtained by downscaling.
     */
    private static final float MAX_SIGMA = 12f;

    private final Context mContext;

    private Camera mCamera;
    private Mesh mMesh;
    private ShaderProgram mDownscalingProgram;
    private ShaderProgram mBlurProgram;

    /**
     * 正常尺寸 / 缩小尺寸 = 缩小系数
     */
    private float mDownScale = 1f;

    private FrameBuffer mPingFrameBuffer;
    private FrameBuffer mPongFrameBuffer;

    /**
     * Paired kernel taps: the weight and the texel offset of each linear-filtered sample, with
     * index 0 being the centre.
     */
    private float[] mWeights;
    private float[] mOffsets;

    /**
     * One texel of the scaled framebuffer in normalized texture coordinates.
     */
    private float mStepX;
    private float mStepY;

    public GaussianBlurFilter(float radius) {
        mContext = RenderFilter.getInstance().getAppContext();
        // The radius is converted to sigma at 0.4×; for example, a radius of 10 gives a sigma of
        // 4.
        updateGaussianRadius(radius * 0.4f);
    }

    /**
     * 下采样，图片会被缩小
     */
    @RenderThread
    private void downscaling(Texture input, FrameBuffer fbo) {
        fbo.begin();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mDownscalingProgram.begin();

        mDownscalingProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);

        input.bindTexture(1, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        mDownscalingProgram.setUniformi("u_photo", 1);

        mMesh.render(mDownscalingProgram, GLES20.GL_TRIANGLES);

        mDownscalingProgram.end();

        fbo.end();
    }

    @RenderThread
    private void blur(Texture input, FrameBuffer fbo, float stepX, float stepY, boolean horizontal) {
        fbo.begin();
        GLES20.glClearColor(1f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mBlurProgram.begin();

        mBlurProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);

        // Mirrored repeat reflects samples that fall past an edge back into the image, so the
        // border does not wrap around.
        input.bindTexture(1, GLES20.GL_LINEAR, GLES20.GL_MIRRORED_REPEAT);
        mBlurProgram.setUniformi("u_blur_texture", 1);

        // The shader receives the number of paired taps, not the pixel radius.
        mBlurProgram.setUniformi("u_radius", mWeights.length);
        mBlurProgram.setUniformf("u_step", stepX, stepY);
        mBlurProgram.setUniform1fv("u_weights", mWeights, 0, mWeights.length);
        mBlurProgram.setUniform1fv("u_offsets", mOffsets, 0, mOffsets.length);
        mBlurProgram.setUniformi("u_horizontal", horizontal ? 1 : 0);

        mMesh.render(mBlurProgram, GLES20.GL_TRIANGLES);

        mBlurProgram.end();

        fbo.end();
    }

    @RenderThread
    @Override
    protected Texture filterInput(Texture input) {
        // Ping holds the downscaled input, pong the horizontal result, and ping the final result;
        // the returned buffer is overwritten by the next call.
        downscaling(input, mPingFrameBuffer);
        blur(mPingFrameBuffer, mPongFrameBuffer, mStepX, mStepY, true);
        blur(mPongFrameBuffer, mPingFrameBuffer, mStepX, mStepY, false);
        return mPingFrameBuffer;
    }

    // 计算0..r的高斯权重，并按对称总和归一化
    private float[] standardGaussianWeightsForRadius(int r, double sigma) {
        float[] w = new float[r + 1];
        float sum = 0;
        for (int i = 0; i <= r; i++) {
            double g1 = 1 / Math.sqrt(2 * Math.PI * Math.pow(sigma, 2));
            double g2 = Math.exp(-Math.pow(i, 2) / (2 * Math.pow(sigma, 2)));
            double g = g1 * g2;
            w[i] = (float) g;
            // Each nonzero offset occurs on both sides of the centre, so it counts twice; after
            // normalizing, the full symmetric kernel sums to 1.
            sum += i == 0 ? g : 2 * g;
        }
        for (int i = 0; i <= r; i++) {
            w[i] *= 1f / sum;
        }
        return w;
    }

    private void updateGaussianRadius(float gauss) {
        // Below sigma 2, a single tap of weight 1 is used, so the passes copy the image at full
        // size without blurring it.
        if(gauss < 2f) {
            mWeights = new float[] {1f};
            mOffsets = new float[] {0f};
            mDownScale = 1f;
            return;
        }

        float adjustedRadius = gauss;
        // Beyond the cap, sigma stays at 12 and the image shrinks instead; for example, a sigma of
        // 24 gives a downscale of 2.
        if (gauss > MAX_SIGMA) {
            adjustedRadius = MAX_SIGMA;
            mDownScale = gauss / MAX_SIGMA;
        } else
            mDownScale = 1f;

        double sigma = adjustedRadius;
        double weightCutOff = 1f / 256f;
        double maxValue = Math.sqrt(2f * Math.PI * Math.pow(sigma, 2f));
        // Finds the distance at which the normalized Gaussian falls to 1/256. For sigma 4,
        // maxValue is about 10.03, and sqrt(-32·ln 0.0392) ≈ 10.18, which floors to 10.
        double radius = Math.sqrt(-2f * Math.pow(sigma, 2f) * Math.log(weightCutOff * maxValue));
        int afterCutOffRadius = (int) Math.floor(radius);
        int roundedRadius = afterCutOffRadius;
        // The radius is made even so that taps 1..r pair up exactly; 10 stays 10, giving 6
        // weights.
        if ((roundedRadius % 2) == 1)
            roundedRadius += 1;

        float[] optimizedGaussianWeights = new float[roundedRadius / 2 + 1];
        float[] optimizedOffsets = new float[optimizedGaussianWeights.length];

        float[] standardGaussianWeights = standardGaussianWeightsForRadius(roundedRadius, sigma);
        optimizedGaussianWeights[0] = standardGaussianWeights[0];
        optimizedOffsets[0] = 0;
        int k = 1;
        // Merges taps i and i+1 into one bilinear fetch, placed at their weight-averaged offset,
        // so that one GPU sample reproduces both; the offset always lies between i and i+1.
        for (int i = 1; i < standardGaussianWeights.length - 1; i+=2) {
            optimizedGaussianWeights[k] = standardGaussianWeights[i] + standardGaussianWeights[i + 1];
            optimizedOffsets[k] = (i * standardGaussianWeights[i] + (i + 1) * standardGaussianWeights[i + 1]) / optimizedGaussianWeights[k];
            k++;
        }

        mWeights = optimizedGaussianWeights;
        mOffsets = optimizedOffsets;
    }

    @Override
    protected void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);

        // The size is divided by the downscale; for example, 1080 at scale 2 gives 540. The size
        // is clamped to at least 1 so that no zero-sized buffer is created.
        int scaledWidth = Math.max(1, (int) (1f / mDownScale * width));
        int scaledHeight = Math.max(1, (int) (1f / mDownScale * height));

        Utils.dispose(mPingFrameBuffer);
        mPingFrameBuffer = new FrameBuffer(Format.RGB888, scaledWidth, scaledHeight, false, false);
        Utils.dispose(mPongFrameBuffer);
        mPongFrameBuffer = new FrameBuffer(Format.RGB888, scaledWidth, scaledHeight, false, false);

        mCamera = new OrthographicCamera(scaledWidth, scaledHeight);
        // The camera sits at the origin, so the quad below spans ±half the scaled size and exactly
        // fills each framebuffer.
        mCamera.position.set(0, 0, 1f);
        mCamera.lookAt(new Vector3(0, 0, 0f));
        mCamera.near = 0;
        mCamera.far = 2f;
        mCamera.update();

        Utils.dispose(mMesh);
        mMesh = GlUtils.createRect(-scaledWidth / 2f, scaledHeight / 2f, 0,
                scaledWidth / 2f, scaledHeight / 2f, 0,
                scaledWidth / 2f, -scaledHeight / 2f, 0,
                -scaledWidth / 2f, -scaledHeight / 2f, 0,
                0, 0, 1);

        mStepX = 1f / scaledWidth;
        mStepY = 1f / scaledHeight;
    }

    @Override
    protected String getDebugName() {
        return "GaussianBlurFilter";
    }

    @Override
    protected void onCreate() {
        mDownscalingProgram = Utils.createProgramFromAssets(mContext,
                "renderfilter/downscaling/downscaling_vertex.glsl",
                "renderfilter/downscaling/downscaling_frag.glsl");
        mBlurProgram = Utils.createProgramFromAssets(mContext,
                "renderfilter/blur/gaussian/gaussian_vertex.glsl",
                "renderfilter/blur/gaussian/gaussian_frag.glsl");
    }

    @Override
    public void onDestroy() {
        Utils.dispose(mMesh);
        Utils.dispose(mDownscalingProgram);
        Utils.dispose(mBlurProgram);
        Utils.dispose(mPingFrameBuffer);
        Utils.dispose(mPongFrameBuffer);
        mMesh = null;
        mDownscalingProgram = null;
        mBlurProgram = null;
        mPingFrameBuffer = null;
        mPongFrameBuffer = null;
    }
}

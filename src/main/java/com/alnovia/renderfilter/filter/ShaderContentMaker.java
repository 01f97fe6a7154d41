/*
 * Renders a full-frame quad with a caller-supplied fragment shader into an off-screen buffer the
 * size of the draw area. The vertex shader is read from assets at construction, the program is
 * compiled in onCreate, and onDrawSizeChanged builds the buffer, camera and quad that makeContent
 * needs. Float uniforms set through setUniformValue are kept in a map and pushed to the program on
 * every draw.
 */
package com.alnovia.renderfilter.filter;

import android.opengl.GLES20;
import android.util.ArrayMap;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;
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

import java.util.Map;

public class ShaderContentMaker extends ContentMaker{

    private final String mVertexShader;

    private final String mFragmentShader;

    private ShaderProgram mShaderProgram;

    private Camera mCamera;

    private FrameBuffer mFrameBuffer;

    private Mesh mMesh;

    /**
     * Keyed by uniform name; setting a name again replaces its value.
     */
    private final Map<String, Float> mUniforms = new ArrayMap<>();

    /**
     * Only the source text is stored here; compiling waits for onCreate.
     */
    public ShaderContentMaker(String fragmentShader) {
        mVertexShader = Utils.loadAssetsString(
                RenderFilter.getInstance().getAppContext(),
                "renderfilter/runtimeshader/runtime_shader_vertex.glsl");
        mFragmentShader = fragmentShader;
    }
    @Override
    protected String getDebugName() {
        return ShaderContentMaker.class.getSimpleName();
    }

    @Override
    @RenderThread
    public Texture makeContent(DrawGlInfo drawGlInfo) {
        // Relies on onDrawSizeChanged having created the buffer, camera and mesh.
        mFrameBuffer.begin();
        mShaderProgram.begin();
        mShaderProgram.setUniformMatrix("u_projectionViewMatrix", mCamera.combined);
        // Every stored uniform is sent each frame, so a value holds until it is changed.
        for (Map.Entry<String, Float> entry : mUniforms.entrySet()) {
            mShaderProgram.setUniformf(entry.getKey(), entry.getValue());
        }
        mMesh.render(mShaderProgram, GLES20.GL_TRIANGLES);
        mShaderProgram.end();
        mFrameBuffer.end();
        // Returns the frame buffer itself, which the next draw overwrites.
        return mFrameBuffer;
    }

    @Override
    @RenderThread
    protected void onCreate() {
        mShaderProgram = new ShaderProgram(mVertexShader, mFragmentShader);
    }

    @Override
    public void onDestroy() {
        Utils.dispose(mShaderProgram);
        Utils.dispose(mFrameBuffer);
        Utils.dispose(mMesh);

        mShaderProgram = null;
        mFrameBuffer = null;
        mMesh = null;
    }

    @RenderThread
    @Override
    protected void onDrawSizeChanged(int width, int height) {
        Utils.dispose(mFrameBuffer);
        // The buffer matches the draw size; the old one is released first.
        mFrameBuffer = new FrameBuffer(Format.RGB888, width, height, false, false);

        mCamera = new OrthographicCamera(width, height);
        mCamera.position.set(0f, 0f, 1f);
        mCamera.lookAt(new Vector3(0f, 0f, 0f));
        mCamera.near = 0f;
        mCamera.far = 2f;

        Utils.dispose(mMesh);
        // The quad is centred on the origin and spans the camera view, so it fills the buffer.
        float left = -width / 2f;
        float right = width / 2f;
        float top = height / 2f;
        float bottom = -height / 2f;

        mMesh = GlUtils.createRect(
                left, top, 0f,
                right, top, 0f,
                right, bottom, 0f,
                left, bottom, 0f,
                0f, 0f, 1f);
    }

    // 正常使用的话，需要填充全部的uniform
    public void setUniformValue(String key, float value) {
        mUniforms.put(key, value);
    }
}

/*
 * Static helpers used across the renderer: RGB/YUV color conversion, loading shader sources from
 * assets with #include expansion, and a tolerant float comparison. Further helpers check GL errors
 * and framebuffer status, logging and throwing on failure. Others give screen size and dp
 * conversion, read GL pixels into a Bitmap and dispose objects while tolerating null. The GL
 * helpers act on whatever context and framebuffer are current on the calling thread.
 */
package com.alnovia.renderfilter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.exception.RenderFilterException;
import com.alnovia.renderfilter.opengl.glutils.ShaderProgram;
import com.alnovia.renderfilter.opengl.utils.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Matches #include <name> or #include "name"; group 2 captures the bracketed name and group 3
     * the quoted one.
     */
    private static final String INCLUDE_REGEX = "#include\\s+(<([^>]+)>|\"([^\"]+)\")";

    /**
     * Absolute tolerance for isEqual; it does not scale with the size of the values.
     */
    private static final float FLOAT_ROUNDING_ERROR = 0.000001f;

    // RGB to YUV ===== start ==============================================
    private static final float[] rgh2yuvMatrix = new float[]{
            0.299f, 0.587f, 0.114f,
            -0.16874f, -0.33126f, 0.5f,
            0.5f, -0.41869f, -0.08131f};

    /**
     * Applies the weight rows to the 0-255 channels and shifts U and V up by 127. For example,
     * white (255, 255, 255) gives [255, 127, 127], because the Y row's weights sum to 1 and the U
     * and V rows' weights sum to 0.
     */
    public static int[] rgb2yuv(int rgb) {
        int yuv[] = new int[3];
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        yuv[0] = Math.round(rgh2yuvMatrix[0] * r + rgh2yuvMatrix[1] * g + rgh2yuvMatrix[2] * b);
        yuv[1] = Math.round(rgh2yuvMatrix[3] * r + rgh2yuvMatrix[4] * g + rgh2yuvMatrix[5] * b) + 127;
        yuv[2] = Math.round(rgh2yuvMatrix[6] * r + rgh2yuvMatrix[7] * g + rgh2yuvMatrix[8] * b) + 127;

        return yuv;
    }

    private static final float[] yuv2rgbMatrix = new float[]{
            1.0f, 0.0f, 1.402f,
            1.0f, -0.34414f, -0.71414f,
            1.0f, 1.772f, 0.0f};

    /**
     * Inverse of rgb2yuv: removes the 127 offset from U and V, applies the rows and returns an
     * opaque color. For example, [255, 127, 127] gives u = v = 0 and so r = g = b = 255, opaque
     * white. rgb2yuv drops alpha, so a round trip always comes back with alpha 255.
     */
    public static int yuv2rgb(int[] yuv) {
        int y = yuv[0];
        int u = yuv[1] - 127;
        int v = yuv[2] - 127;
        int r = Math.round(yuv2rgbMatrix[0] * y + yuv2rgbMatrix[1] * u + yuv2rgbMatrix[2] * v);
        int g = Math.round(yuv2rgbMatrix[3] * y + yuv2rgbMatrix[4] * u + yuv2rgbMatrix[5] * v);
        int b = Math.round(yuv2rgbMatrix[6] * y + yuv2rgbMatrix[7] * u + yuv2rgbMatrix[8] * v);

        return Color.argb(255, r, g, b);
        // RGB to YUV ===== end ==============================================
    }

    /**
     * Replaces each include directive with the text of the named asset. The text is quoted so any
     * $ or \ in it is copied literally instead of being read as a group reference. Only the given
     * source is scanned, so include lines inside an included file are left as they are. A missing
     * or empty asset makes loadAssetsString throw and aborts the whole expansion.
     */
    public static String replaceIncludeFiles(Context context, String vertexSource) {
        Pattern pattern = Pattern.compile(INCLUDE_REGEX);
        Matcher matcher = pattern.matcher(vertexSource);

        StringBuffer stringBuffer = new StringBuffer(vertexSource.length());

        while (matcher.find()) {
            String filename = matcher.group(2);
            if (filename == null) {
                filename = matcher.group(3);
                if (filename == null) {
                    filename = "";
                }
            }

            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(loadAssetsString(context, filename)));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Reads the whole asset as UTF-8. An empty file and any read failure both end in a
     * RenderFilterException naming the path, and the stream is closed whenever it was opened.
     */
    public static String loadAssetsString(Context context, String path) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(path);
            String content = IOUtils.toString(inputStream, "UTF-8");
            if (TextUtils.isEmpty(content)) {
                throw new RenderFilterException("loadAssetsString failed, content=null, context=" + context + ", path=" + path);
            }
            return content;
        } catch (Exception e) {
            throw new RenderFilterException("loadAssetsString failed, context=" + context + ", path=" + path, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Both sources go through include expansion before they are passed to ShaderProgram.
     */
    public static ShaderProgram createProgramFromAssets(Context context, String vertexSourcePath, String fragmentSourcePath) {
        return new ShaderProgram(replaceIncludeFiles(context, loadAssetsString(context, vertexSourcePath)),
                replaceIncludeFiles(context, loadAssetsString(context, fragmentSourcePath)));
    }

    /**
     * For example, GpuBusyMonitor treats a total of 0.0000005 as zero, because its difference from
     * 0 is within 0.000001.
     */
    public static boolean isEqual(float value1, float value2) {
        return Math.abs(value1 - value2) <= FLOAT_ROUNDING_ERROR;
    }

    /**
     * Does nothing unless RenderFilter.ASSERT_NO_ERRORS is true, so the glGetError query happens
     * only when that flag is set.
     */
    public static void assertNoErrorsIfNeed() {
        if (!RenderFilter.ASSERT_NO_ERRORS) {
            return;
        }

        assertNoErrors();
    }

    /**
     * glGetError returns and clears one recorded error per call, so only the first pending error
     * is reported. It is logged with a stack trace and thrown as IllegalStateException, and
     * unknown codes appear in hex.
     */
    public static void assertNoErrors() {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String errorName;
            switch (error) {
                case GLES20.GL_INVALID_ENUM:
                    errorName = "GL_INVALID_ENUM";
                    break;
                case GLES20.GL_INVALID_VALUE:
                    errorName = "GL_INVALID_VALUE";
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    errorName = "GL_INVALID_OPERATION";
                    break;
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    errorName = "GL_INVALID_FRAMEBUFFER_OPERATION";
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    errorName = "GL_OUT_OF_MEMORY";
                    break;
                default:
                    errorName = Integer.toHexString(error);
                    break;
            }
            Log.e("RenderFilter", "glError: " + errorName, new Exception());
            throw new IllegalStateException("glError: " + errorName);
        }
    }

    /**
     * Runs only when RenderFilter.ASSERT_NO_ERRORS is set and checks the framebuffer bound to
     * GL_FRAMEBUFFER. If that framebuffer is not complete, it throws IllegalStateException with
     * the status name, or the status in hex when the name is unknown.
     */
    public static void checkFramebufferIfNeed() {
        if (!RenderFilter.ASSERT_NO_ERRORS) {
            return;
        }

        int error = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        String errorName;
        if (error != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            switch (error) {
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                    errorName = "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
                    break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                    errorName = "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
                    break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                    errorName = "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS";
                    break;
                case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                    errorName = "GL_FRAMEBUFFER_UNSUPPORTED";
                    break;
                default:
                    errorName = Integer.toHexString(error);
                    break;
            }
            String msg = "checkFramebufferStatus failed: " + errorName;
            Log.e("RenderFilter", msg, new Exception());
            throw new IllegalStateException(msg);
        }
    }

    /**
     * getRealMetrics reports the full display size, including areas used by system bars. Without a
     * WindowManager, the resource display metrics are used instead.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (windowManager == null) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (windowManager == null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * The result is truncated, not rounded: 10 dp at density 2.75 gives 27.5 and returns 27.
     */
    public static int dip2px(Context context, double dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads RGBA bytes from the lower-left origin of the current read framebuffer at 4 bytes per
     * pixel, so 1080 x 1920 needs 8,294,400 bytes. GL returns the bottom row first and
     * copyPixelsFromBuffer fills from the top, so row 0 of the Bitmap holds the framebuffer's
     * bottom row.
     */
    public static Bitmap dump(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        buffer.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        return bitmap;
    }

    /**
     * Ignores null, and logs and swallows any exception thrown by dispose so the caller carries
     * on.
     */
    public static void dispose(Disposable disposable) {
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (Exception e) {
                Log.d("RenderFilter", "dispose failed", e);
            }
        }
    }

}

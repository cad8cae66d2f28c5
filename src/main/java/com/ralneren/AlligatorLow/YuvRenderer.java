/*
 * Runs on the GLSurfaceView's GL thread, in the order the platform calls it. onSurfaceCreated
 * compiles and links the program and sets up one texture. onSurfaceChanged sizes the viewport.
 * onDrawFrame, called again and again, reads into frame, converts into rgba, uploads and then
 * draws the quad. frame and rgba are reused on every frame, and AppStart and MainActivityTest read
 * rgba and framesDrawn after drawing by hand.
 */
package com.ralneren.AlligatorLow;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the capture device's video over the whole view with GLES 2. Each frame that
 * MainActivity.deviceLib.readFrame returns, YUYV 4:2:2 with two bytes a pixel at the scaler size
 * that MainActivity sets, is turned into RGBA, uploaded as a texture and drawn on a full-screen
 * quad. Every 15th frame drawn blinks MainActivity's "working" text through blinkHandler.
 */
public class YuvRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n";

    // x, y, s, t of a strip over the whole view; the image's first row is at the top.
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    /**
     * framesDrawn is counted up before the modulo test, so with 15 the blink message goes out
     * after frames 15, 30, 45 and so on.
     */
    private static final int BLINK_FRAMES = 15;

    private final MainActivity activity;

    // As long as the library's frame buffer (1296 * 640), so that no frame it returns is dropped.
    private final byte[] frame = new byte[1296 * 640];

    // The last frame drawn, four bytes a pixel.
    final ByteBuffer rgba = ByteBuffer.allocateDirect(frame.length * 2);

    /**
     * A direct buffer in native order, because glVertexAttribPointer reads it from client memory;
     * put leaves its position at the end, so onDrawFrame sets the position before each pointer
     * call.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * Counts only frames that were read whole and uploaded, not draw calls.
     */
    int framesDrawn = 0;

    private int program;

    private int texture;

    // Looked up once the program is linked; they hold for as long as the program does.
    private int position;

    private int texCoord;

    private int textureUniform;

    public YuvRenderer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        position = GLES20.glGetAttribLocation(program, "aPosition");
        texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureUniform = GLES20.glGetUniformLocation(program, "uTexture");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // LINEAR smooths the stretch from capture size to view size. CLAMP_TO_EDGE and a min
        // filter without mipmaps are what GLES 2 requires for a texture whose sides are not powers
        // of two, such as 320x240.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glClearColor(0, 0, 0, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad spans clip space from -1 to 1, so the video fills whatever size the view has.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Read on every frame, so a new scaler size set by MainActivity takes effect on the next
        // draw.
        int width = activity.captureWidth;
        int height = activity.captureHeight;
        // A full frame is width * height * 2 bytes, 153600 at 320x240. A smaller result skips
        // conversion and upload, and the quad is drawn with the texture it already holds.
        if (MainActivity.deviceLib.readFrame(frame) >= width * height * 2) {
            yuyvToRgba(width, height);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
            if (++framesDrawn % BLINK_FRAMES == 0) {
                activity.blinkHandler.sendEmptyMessage(0);
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Each vertex is four floats, a 16-byte stride: x and y start at float 0, s and t at float
        // 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Unit 0 is the default active unit, where the texture was bound.
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** BT.601 studio-swing YUV to RGB; each Y0 U Y1 V group gives two pixels that share U and V. */
    private void yuyvToRgba(int width, int height) {
        // rgba holds twice frame's length because each two-byte YUYV pixel becomes four RGBA
        // bytes. clear opens the whole capacity from 0, and flip then limits it to what was
        // written, 307200 bytes at 320x240, with position 0 for glTexImage2D. The loop steps four
        // bytes, two pixels, at a time.
        rgba.clear();
        for (int i = 0; i < width * height * 2; i += 4) {
            int u = (frame[i + 1] & 0xff) - 128;
            int v = (frame[i + 3] & 0xff) - 128;
            putPixel(frame[i] & 0xff, u, v);
            putPixel(frame[i + 2] & 0xff, u, v);
        }
        rgba.flip();
    }

    private void putPixel(int y, int u, int v) {
        // Coefficients are scaled by 256, and the 128 rounds before the shift. For blue Y 41, U
        // 240, V 110: u is 112, v is -18 and c is 7578. R is (7578 - 7362) >> 8 = 0, G is (7578 -
        // 11200 + 3744) >> 8 = 0 and B is (7578 + 57792) >> 8 = 255.
        int c = 298 * (y - 16) + 128;
        rgba.put(clamp((c + 409 * v) >> 8)).put(clamp((c - 100 * u - 208 * v) >> 8))
                .put(clamp((c + 516 * u) >> 8)).put((byte) 0xff);
    }

    private static byte clamp(int value) {
        // Results outside 0..255 are held at the ends. Casting 128..255 to byte gives negative
        // values with the same bits, which is what the buffer stores.
        return (byte) Math.max(0, Math.min(255, value));
    }

    private static int loadShader(int type, String source) {
        // Returns the handle right after compiling, for onSurfaceCreated to attach.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

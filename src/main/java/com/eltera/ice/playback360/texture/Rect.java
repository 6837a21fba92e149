package com.eltera.ice.playback360.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.eltera.ice.playback360.process.GRect;
import com.eltera.ice.playback360.process.MatrixState;
import com.eltera.ice.playback360.process.ShaderUtil;
import com.eltera.ice.playback360.process.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Flat quad in the z = 0 plane textured from an external OES texture, for the normal (flat) video
 * view. It is built without a Context, so it carries the same shader sources as the assets
 * vertex_video.sh and frag_video.sh that Ball and Cylinder load.
 */
public class Rect {
    private static final String TAG = "360Player-Rect";

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec3 aPosition;\n" +
            "attribute vec2 aTexCoor;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
            "    vTextureCoord = (uSTMatrix * vec4(aTexCoor, 0.0, 1.0)).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Bottom-left, bottom-right, top-left, top-right, drawn as a triangle strip.
    private static final float[] TEXTURE_COORS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
    };
    /**
     * This is the number of corners in TEXTURE_COORS and in setVertexData's array.
     */
    private static final int VERTEX_COUNT = 4;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoorBuffer;

    private int mProgram;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int maPositionHandle;
    private int maTexCoorHandle;

    public Rect() {
        // GL reads outside the Java heap, so the buffer is direct and in native byte order. At 4
        // bytes a float, 8 floats take 32 bytes.
        mTexCoorBuffer = ByteBuffer.allocateDirect(TEXTURE_COORS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoorBuffer.put(TEXTURE_COORS);
        // The position is rewound to 0 so GL reads from the first value, not from the end left by
        // put.
        mTexCoorBuffer.position(0);

        // This needs the GL thread with a current context. If linking fails, mProgram is 0 and
        // every handle below is -1.
        mProgram = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTexCoorHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoor");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
    }

    /**
     * Sets the quad's corners to the rectangle, in the units of the orthographic projection.
     */
    public void setVertexData(GRect rect) {
        // The corner order matches TEXTURE_COORS, so each corner gets its texture corner.
        float[] vertices = {
                rect.left, rect.bottom, 0f,
                rect.right, rect.bottom, 0f,
                rect.left, rect.top, 0f,
                rect.right, rect.top, 0f
        };
        // Every call builds a new buffer, and drawSelf uses whichever is current.
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertices);
        buffer.position(0);
        mVertexBuffer = buffer;
    }

    /**
     * setVertexData must have run first, and release must not have run since, or the vertex buffer
     * is null.
     */
    public void drawSelf(int texId) {
        GLES20.glUseProgram(mProgram);
        Utils.checkGlError(TAG, "glUseProgram");

        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, MatrixState.getFinalMatrix(), 0);
        // The SurfaceTexture transform is expected to be filled for this frame before the draw.
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, MatrixState.getSTMatrix(), 0);
        Utils.checkGlError(TAG, "glUniformMatrix4fv");

        // Stride: 3 floats × 4 bytes = 12 for positions, 2 × 4 = 8 for texture coordinates.
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);
        GLES20.glVertexAttribPointer(maTexCoorHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        GLES20.glEnableVertexAttribArray(maTexCoorHandle);
        Utils.checkGlError(TAG, "glEnableVertexAttribArray");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // An external texture binds to GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D. sTexture is
        // never set, so it keeps the default 0 and samples unit 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        Utils.checkGlError(TAG, "glBindTexture");

        // Four vertices drawn as a strip make two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        Utils.checkGlError(TAG, "glDrawArrays");
        // The arrays are disabled again so other draws in the same context don't read them.
        GLES20.glDisableVertexAttribArray(maPositionHandle);
        GLES20.glDisableVertexAttribArray(maTexCoorHandle);
    }

    /**
     * Drops the vertex data. It is called from the UI thread when the surface goes away, so no GL
     * call is made here; the program goes with the GL context.
     */
    public void release() {
        mVertexBuffer = null;
        mTexCoorBuffer = null;
    }
}

/*
 * Builds an open cylinder side of radius RADIUS spanning y = -50 to 50 as a triangle list with
 * texture coordinates, then draws it from an external OES texture. The constructor fills the
 * arrays, copies them into direct float buffers, and then compiles the same asset shaders Ball
 * uses and looks up their locations. drawSelf reuses those handles each call with matrices read
 * from MatrixState. Construction and drawing call GLES20 and so need a current GL context on the
 * calling thread.
 */
package com.eltera.ice.playback360.texture;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.process.MatrixState;
import com.eltera.ice.playback360.process.ShaderUtil;
import com.eltera.ice.playback360.process.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Cylinder {

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoorBuffer;

    public static final float HEIGHT = 100;
    public static final float RADIUS = 49.39291f;

    /**
     * Sizes both arrays and is the vertex count passed to glDrawArrays.
     */
    private int vCount = 0;
    private int mProgram;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int maPositionHandle;
    private int maTexCoorHandle;

    private static final String TAG = "360Player-Cylinder";

    private float vertices[];
    private float textures[];

    public Cylinder(Context context) {
        initVertexData();
        // initVertexData must run first because these buffers are sized from its arrays; 4 bytes
        // per float.
        mVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);

        mTexCoorBuffer = ByteBuffer.allocateDirect(textures.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoorBuffer.put(textures);
        mTexCoorBuffer.position(0);

        initShader(context);
        LogProcess.d(TAG, "cylinder Init done");
    }

    /**
     * Draws with texId bound as GL_TEXTURE_EXTERNAL_OES on unit 0, matrices taken from MatrixState
     * at call time; glFinish blocks until the draw completes.
     */
    public void drawSelf(int texId) {
        GLES20.glUseProgram(mProgram);

        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, MatrixState.getFinalMatrix(), 0);
        Utils.checkGlError(TAG, "glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, MatrixState.getSTMatrix(), 0);
        Utils.checkGlError(TAG, "glUniformMatrix4fv");
        // 准备坐标数据
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);

        GLES20.glVertexAttribPointer(maTexCoorHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);

        GLES20.glEnableVertexAttribArray(maPositionHandle);

        GLES20.glEnableVertexAttribArray(maTexCoorHandle);

        // 启动纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);

        // 绘制三角形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vCount);

        GLES20.glDisableVertexAttribArray(maPositionHandle);
        GLES20.glFinish();
    }

    public void release() {

    }


    /**
     * Walks angdeg from 360 down to 9 in 9-degree steps, 40 steps in all, since the ceil test
     * stops once angdeg reaches 0; each step writes one side strip as two triangles.
     */
    private void initVertexData() {
        final float angdegSpan = 9f; // 每段9度，将圆分为40等分
        vCount = 48 * 10;// 顶点数量

        vertices = new float[vCount * 3];

        textures = new float[vCount * 2];

        int count = 0;
        int stCount = 0;
        float angdeg = 360;
        while (Math.ceil(angdeg) > 0.0) {
            double angrad = Math.toRadians(angdeg);//角度转弧度
            double angradNext = Math.toRadians(angdeg - angdegSpan);//角度转弧度

            // Points sit on a circle: x = -R·sin(a), z = -R·cos(a). Example: a = 360° gives x ≈ 0,
            // z ≈ -49.39; the next edge, 351°, gives x ≈ 7.73, z ≈ -48.79.
            vertices[count++] = (float) (-RADIUS * Math.sin(angrad  ));
            vertices[count++] = -50;
            vertices[count++] = (float) (-RADIUS * Math.cos(angrad ));

            // s = 1 - a/360°, so 360° maps to s = 0 and each step adds 0.025 until 0° gives s = 1;
            // t is 0 on the bottom edge and 1 on the top.
            textures[stCount++] = (float) (1 - angrad / (2 * Math.PI));
            textures[stCount++] = 0;

            // First triangle: bottom at a, top at the next angle, top at a.
            vertices[count++] = (float) (-RADIUS * Math.sin(angradNext  ));
            vertices[count++] = 50;
            vertices[count++] = (float) (-RADIUS * Math.cos(angradNext ));

            textures[stCount++] = (float) (1 - angradNext / (2 * Math.PI));
            textures[stCount++] = 1;

            vertices[count++] = (float) (-RADIUS * Math.sin(angrad  ));
            vertices[count++] = 50;
            vertices[count++] = (float) (-RADIUS * Math.cos(angrad ));

            textures[stCount++] = (float) (1 - angrad / (2 * Math.PI));
            textures[stCount++] = 1;

            // Second triangle: bottom at a, bottom at the next angle, top at the next angle.
            vertices[count++] = (float) (-RADIUS * Math.sin(angrad  ));
            vertices[count++] = -50;
            vertices[count++] = (float) (-RADIUS * Math.cos(angrad ));

            textures[stCount++] = (float) (1 - angrad / (2 * Math.PI));
            textures[stCount++] = 0;

            vertices[count++] = (float) (-RADIUS * Math.sin(angradNext  ));
            vertices[count++] = -50;
            vertices[count++] = (float) (-RADIUS * Math.cos(angradNext ));

            textures[stCount++] = (float) (1 - angradNext / (2 * Math.PI));
            textures[stCount++] = 0;

            vertices[count++] = (float) (-RADIUS * Math.sin(angradNext  ));
            vertices[count++] = 50;
            vertices[count++] = (float) (-RADIUS * Math.cos(angradNext ));

            textures[stCount++] = (float) (1 - angradNext / (2 * Math.PI));
            textures[stCount++] = 1;


            angdeg = angdeg - angdegSpan;
        }

    }

    private void initShader(Context ctx) {
        // The names looked up below must match the attribute and uniform names declared in these
        // asset shaders.
        String vertexShaderSource = Utils.loadFromAssetsFile("vertex_video.sh", ctx.getResources());
        String fragmentShaderSource = Utils.loadFromAssetsFile("frag_video.sh", ctx.getResources());
        mProgram = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        maPositionHandle   = GLES20.glGetAttribLocation(mProgram, "aPosition");

        maTexCoorHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoor");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");

    }


}

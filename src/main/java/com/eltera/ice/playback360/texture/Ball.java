/*
 * Builds a sphere of radius 100 as a plain triangle list with matching texture coordinates, then
 * draws it textured from an external OES texture. The constructor first generates the vertex and
 * texture-coordinate arrays, copies them into direct float buffers, and only then compiles the
 * program from vertex_video.sh and frag_video.sh and looks up its attribute and uniform locations.
 * drawSelf reuses those buffers and handles on every call and reads the current matrices from
 * MatrixState. Both construction and drawing call GLES20, so each needs a current GL context on
 * the calling thread.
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
import java.util.ArrayList;

public class Ball {
    /**
     * Direct, native-order buffers that GL reads positions (3 floats per vertex) and texture
     * coordinates (2 floats per vertex) from; filled once in the constructor.
     */
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoorBuffer;

    public static final float UNIT_SIZE = 100;
    /**
     * Number of vertices drawn; initVertexData sets it to 20 bands × 40 steps × 6 = 4800.
     */
    private int vCount = 0;
    private int mProgram;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int maPositionHandle;
    private int maTexCoorHandle;
    private String vertexShaderSource;
    private String fragmentShaderSource;

    private static final String TAG = "360Player-Ball";

    /**
     * Growable x,y,z list built by initVertexData and then copied into vertices.
     */
    private ArrayList<Float> alVertix;
    private float vertices[];
    private float textureCoors[];

    public Ball(Context context) {
        initVertexData();
        // initVertexData must already have run, since both buffers are sized from its arrays; each
        // float takes 4 bytes.
        mVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(vertices);
        // Rewinds after put so glVertexAttribPointer reads from the first float instead of the
        // end.
        mVertexBuffer.position(0);

        mTexCoorBuffer = ByteBuffer.allocateDirect(textureCoors.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoorBuffer.put(textureCoors);
        mTexCoorBuffer.position(0);

        initShader(context);
        LogProcess.d(TAG, "Sky Init done");
    }

    /**
     * Emits six s,t pairs per cell of a bw × bh grid, walking rows from the top (i = bh-1) and
     * columns from the right (j = bw-1) so cells come out in the same order as the quads
     * initVertexData builds from vAngle 90 and hAngle 360 downward. Example with bw = 40, bh = 20:
     * the first cell spans s 0.975 to 1 and t 0.95 to 1.
     */
    private float[] generateTexCoor(int bw, int bh) {
        float[] result = new float[bw * bh * 6 * 2];
        float sizew = 1.0f / bw;// 每列的寬度
        float sizeh = 1.0f / bh;// 每行的高度
        int c = 0;
        for (int i = bh - 1; i >= 0; i--) {
            for (int j = bw - 1; j >= 0; j--) {
                float s = j * sizew;// 計算出橫向起始座標
                float t = i * sizeh;// 計算出縱向起始座標
                // First triangle pairs with vertices 1, 4, 2: larger hAngle maps to larger s and
                // higher vAngle to larger t.
                result[c++] = s + sizew;
                result[c++] = t + sizeh;
                result[c++] = s;
                result[c++] = t + sizeh;
                result[c++] = s + sizew;
                result[c++] = t;

                // Second triangle pairs with vertices 2, 4, 3.
                result[c++] = s + sizew;
                result[c++] = t;
                result[c++] = s;
                result[c++] = t + sizeh;
                result[c++] = s;
                result[c++] = t;
            }
        }
        return result;
    }

    /**
     * Draws vCount vertices as GL_TRIANGLES with texId bound as GL_TEXTURE_EXTERNAL_OES on unit 0;
     * MatrixState must hold the wanted matrices before the call, and glFinish blocks until the GPU
     * has finished.
     */
    public void drawSelf(int texId) {
        GLES20.glUseProgram(mProgram);
        Utils.checkGlError("GLES20Ext", "glUseProgram");

        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, MatrixState.getFinalMatrix(), 0);
        Utils.checkGlError(TAG, "glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, MatrixState.getSTMatrix(), 0);
        Utils.checkGlError(TAG, "glUniformMatrix4fv");
        // 准备坐标数据
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);
        Utils.checkGlError("GLES20Ext", "glVertexAttribPointer");
        GLES20.glVertexAttribPointer(maTexCoorHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);
        Utils.checkGlError("GLES20Ext", "glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        Utils.checkGlError("GLES20Ext", "glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(maTexCoorHandle);
        Utils.checkGlError("GLES20Ext", "glEnableVertexAttribArray");
        // 启动纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        Utils.checkGlError("GLES20Ext", "glEnableVertexAttribArray");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        Utils.checkGlError("GLES20Ext", "glBindTexture");
        // 绘制三角形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vCount);
        Utils.checkGlError("GLES20Ext", "glDrawArrays");
        GLES20.glDisableVertexAttribArray(maPositionHandle);
        Utils.checkGlError("GLES20Ext", "glDisableVertexAttribArray");
        GLES20.glFinish();
    }

    public void release() {

    }

    /**
     * Steps latitude vAngle from 90 to -81 (20 bands) and longitude hAngle from 360 to 9 (40
     * steps) in 9-degree spans; each cell yields two triangles, six vertices, 18 floats.
     */
    private void initVertexData() {
        try {
            alVertix = new ArrayList<Float>();
            final float UNIT_SIZE = 100;

            final float ANGLE_SPAN = 9f;

            for (float vAngle = 90; vAngle > -90; vAngle = vAngle - ANGLE_SPAN) {
                for (float hAngle = 360; hAngle > 0; hAngle = hAngle - ANGLE_SPAN) {
                    // 左上角分
                    float x1 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle)) * Math.cos(Math.toRadians(hAngle)));
                    float z1 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle)) * Math.sin(Math.toRadians(hAngle)));
                    float y1 = (float) (UNIT_SIZE * Math.sin(Math.toRadians(vAngle)));
                    // 左下角分
                    float x2 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle - ANGLE_SPAN)) * Math.cos(Math.toRadians(hAngle)));
                    float z2 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle - ANGLE_SPAN)) * Math.sin(Math.toRadians(hAngle)));
                    float y2 = (float) (UNIT_SIZE * Math.sin(Math.toRadians(vAngle - ANGLE_SPAN)));
                    // 右下角分
                    float x3 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle - ANGLE_SPAN)) * Math.cos(Math.toRadians(hAngle - ANGLE_SPAN)));
                    float z3 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle - ANGLE_SPAN)) * Math.sin(Math.toRadians(hAngle - ANGLE_SPAN)));
                    float y3 = (float) (UNIT_SIZE * Math.sin(Math.toRadians(vAngle - ANGLE_SPAN)));
                    // 右上角分
                    float x4 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle)) * Math.cos(Math.toRadians(hAngle - ANGLE_SPAN)));
                    float z4 = (float) (UNIT_SIZE * Math.cos(Math.toRadians(vAngle)) * Math.sin(Math.toRadians(hAngle - ANGLE_SPAN)));
                    float y4 = (float) (UNIT_SIZE * Math.sin(Math.toRadians(vAngle)));
                    // 将计算出来的XYZ坐标加入存放顶点坐标的ArrayList
                    alVertix.add(x1);
                    alVertix.add(y1);
                    alVertix.add(z1);
                    alVertix.add(x4);
                    alVertix.add(y4);
                    alVertix.add(z4);
                    alVertix.add(x2);
                    alVertix.add(y2);
                    alVertix.add(z2);

                    alVertix.add(x2);
                    alVertix.add(y2);
                    alVertix.add(z2);
                    alVertix.add(x4);
                    alVertix.add(y4);
                    alVertix.add(z4);
                    alVertix.add(x3);
                    alVertix.add(y3);
                    alVertix.add(z3);
                }
            }
            vCount = alVertix.size() / 3;
            vertices = new float[vCount * 3];
            for (int i = 0; i < alVertix.size(); i++) {
                vertices[i] = alVertix.get(i);
            }
            // Grid size 40 × 20 comes from the same 9-degree span, giving 4800 coordinate pairs,
            // one per vertex.
            textureCoors = generateTexCoor(360 / (int) ANGLE_SPAN, 180 / (int) ANGLE_SPAN);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }


    private void initShader(Context ctx) {
        // The attribute and uniform names looked up below must match those declared in these asset
        // shaders.
        vertexShaderSource = Utils.loadFromAssetsFile("vertex_video.sh", ctx.getResources());
        fragmentShaderSource = Utils.loadFromAssetsFile("frag_video.sh", ctx.getResources());
        mProgram = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        maPositionHandle   = GLES20.glGetAttribLocation(mProgram, "aPosition");

        maTexCoorHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoor");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");

    }
}

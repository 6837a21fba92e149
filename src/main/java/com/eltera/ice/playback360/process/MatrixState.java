package com.eltera.ice.playback360.process;

import android.content.Context;
import android.opengl.Matrix;

import com.eltera.ice.playback360.ConstantsFor360;
import com.eltera.ice.playback360.dataprocess.DataProcess;

import java.util.ArrayDeque;

/**
 * Matrices shared by the GL renderers: projection, camera (view), a model matrix with a
 * push/pop stack, and the SurfaceTexture transform that the renderers fill each frame. All calls
 * come from the GL thread.
 */
public class MatrixState {
	private static float[] mProjMatrix = new float[16];
	private static float[] mVMatrix = new float[16];
	private static float[] mCurrMatrix = new float[16];
	/**
	 * Applied to the model before everything else: a 180 degree turn about the z axis for a
	 * camera whose picture is reversed, identity otherwise.
	 */
	private static float[] mReverseMatrix = new float[16];
	/**
	 * getSTMatrix hands out this array itself, because SurfaceTexture.getTransformMatrix writes
	 * into it.
	 */
	private static float[] mSTMatrix = new float[16];
	private static float[] mMVPMatrix = new float[16];
	private static float[] mTempMatrix = new float[16];
	private static float[] mModelMatrix = new float[16];
	private static ArrayDeque<float[]> mStack = new ArrayDeque<float[]>();

	static {
		// The matrices are identity before any renderer first uses them.
		resetData();
	}

	/**
	 * Starts a clean model matrix for the camera. With ConstantsFor360.isReverseViewByCamera the
	 * camera's reverse setting turns the picture by 180 degrees.
	 */
	public static void setInitStack(Context context, String cameraId) {
		// Clearing the stack drops any push that was never popped.
		Matrix.setIdentityM(mCurrMatrix, 0);
		mStack.clear();
		Matrix.setIdentityM(mReverseMatrix, 0);
		if (ConstantsFor360.isReverseViewByCamera && DataProcess.getReverse(context, cameraId)) {
			// A 180-degree turn about z maps (1, 0.5) to (-1, -0.5): both axes flip.
			Matrix.rotateM(mReverseMatrix, 0, 180, 0, 0, 1);
		}
	}

	public static void pushMatrix() {
		// The push stores a copy, so later translate and scale calls leave the saved matrix alone.
		mStack.push(mCurrMatrix.clone());
	}

	public static void popMatrix() {
		// A pop with no matching push throws NoSuchElementException, because ArrayDeque.pop does
		// on an empty deque.
		mCurrMatrix = mStack.pop();
	}

	public static void translate(float x, float y, float z) {
		Matrix.translateM(mCurrMatrix, 0, x, y, z);
	}

	public static void scaleXY(float scale) {
		Matrix.scaleM(mCurrMatrix, 0, scale, scale, 1);
	}

	public static void setCamera(float cx, float cy, float cz, float tx, float ty, float tz,
			float upx, float upy, float upz) {
		Matrix.setLookAtM(mVMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
	}

	public static void setProjectFrustum(float left, float right, float bottom, float top,
			float near, float far) {
		Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, near, far);
	}

	public static void setProjectOrtho(GRect rect, float near, float far) {
		Matrix.orthoM(mProjMatrix, 0, rect.left, rect.right, rect.bottom, rect.top, near, far);
	}

	/**
	 * Projection x view x model x reverse, for the vertex shader's uMVPMatrix.
	 */
	public static float[] getFinalMatrix() {
		// With column vectors the rightmost matrix applies first, so the reverse turn acts before
		// the model moves, then view, then projection.
		Matrix.multiplyMM(mModelMatrix, 0, mCurrMatrix, 0, mReverseMatrix, 0);
		Matrix.multiplyMM(mTempMatrix, 0, mVMatrix, 0, mModelMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mTempMatrix, 0);
		// This is the shared array, and the next call overwrites it. Hand it to GL before calling
		// again.
		return mMVPMatrix;
	}

	public static float[] getSTMatrix() {
		return mSTMatrix;
	}

	/**
	 * Back to identity matrices and an empty stack, as before the first surface.
	 */
	public static void resetData() {
		Matrix.setIdentityM(mProjMatrix, 0);
		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.setIdentityM(mCurrMatrix, 0);
		Matrix.setIdentityM(mReverseMatrix, 0);
		Matrix.setIdentityM(mSTMatrix, 0);
		mStack.clear();
	}
}

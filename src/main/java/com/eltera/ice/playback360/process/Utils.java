package com.eltera.ice.playback360.process;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * GL error logging and reading of shader sources from the app's assets.
 */
public class Utils {

	/**
	 * Logs every pending GL error under tag, naming the call op that preceded it.
	 */
	public static void checkGlError(String tag, String op) {
		int error;
		// Each glGetError call returns and clears one error flag, so this loops until GL_NO_ERROR
		// to drain them all. It must run on the GL thread with a current context.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(tag, op + ": glError " + error);
		}
	}

	/**
	 * Returns the whole asset as UTF-8 text, or null if it cannot be read.
	 */
	public static String loadFromAssetsFile(String fileName, Resources resources) {
		String result = null;
		try {
			InputStream in = resources.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// read can return fewer than 1024 bytes; only count bytes are copied each time.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			result = out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}

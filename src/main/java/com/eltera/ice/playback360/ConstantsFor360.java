/*
 * Shared settings for 360 playback: codes for choosing the player and the GL surface shape, a
 * fixed view position, scale and zoom limits, and one mutable volume field.
 */
package com.eltera.ice.playback360;

public class ConstantsFor360 {

	/**
	 * String names paired with the int codes below them: 0 and 1 for the player, 0 to 2 for the
	 * surface shape.
	 */
	public static final String PLAYER_TYPE = "PLAYER_TYPE";
	public static final int PLAYER_TYPE_RTSPLAYER = 0;
	public static final int PLAYER_TYPE_IJKPLAYER = 1;
	
	public static final String GL_SURFACEVIEW_TYPE = "GL_SURFACEVIEW_TYPE";
	public static final int GL_SURFACEVIEW_TYPE_NORMAL = 0;
	public static final int GL_SURFACEVIEW_TYPE_BALL = 1;
	public static final int GL_SURFACEVIEW_TYPE_CYLINDER = 2;
	
	public static final boolean isReverseViewByCamera = true;
	public static final long DEF_RUN_MOVE_ACTION_BUFF_TIME = 300L;

	public static final float TOUCH_SCALE_FACTOR = 0.75f;
	
	/** 設置裝置位置 */
	public static final float CAMERA_X = 0.0f;
	public static final float CAMERA_Y = 0.0f;
	public static final float CAMERA_Z = 0.0f;


	/** 螢幕方向為橫向 */
	public static final boolean SCREEN_ORIENTATION_IS_LANDSCAPE = true;

	/**影片跳動修正*/
	public static final int PLAYER_JITTER = 200;

	/**是否產生影片縮圖 */
	public static final boolean IS_CREATE_THUMBNAIL = true;

	public static final float DEFAULT_SCALE_FACTOR_MAX = 16f;
	public static final float DEFAULT_SCALE_FACTOR_MIN = 1f;

	/**自訂義調整播放器的音量 */
	public static int volumes = 0;
	public static final int miniVolumes = 0;
	
	public static final boolean PLAYER_SSL_SUPPORT = true;
	
	/**
	 * Same 1 to 16 range as the DEFAULT_SCALE_FACTOR pair above.
	 */
	public static final float ZOOM_MAX = 16f;
	public static final float ZOOM_MIN = 1f;
}

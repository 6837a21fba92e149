/*
 * Holds shared codes and tuning values: player kinds, touch actions and message types as int codes
 * in nested classes, time spans in milliseconds, and zoom scale limits.
 */
package com.eltera.ice.playback.util;

public class Constants {

    public class PlayeType {
        public static final int IJK_PLAYER = 0;
        public static final int RTSP_PLAYER = 1;
    }

    /**
     * Codes for the current touch gesture on a view.
     */
    public class ViewAction {
        public static final int NONE = 0;
        public static final int DRAG = 1;
        public static final int ZOOM = 2;
        public static final int CLICK = 3;
    }

    public class JsonApiMessage {
        public static final int URI = 1;
        public static final int CAMERA_STATUS = 2;
    }

    //Millisecond
    public static final long MSEC_TIME = 1000;
    //Show time
    public static final long SHOW_TIME = 5 * MSEC_TIME;
    //Delay time
    public static final long DELAY_TIME = 50;
    //No buffer time
    public static final long NO_BUFFER_TIME = 1500;

    public static final int CLICK = 7;

    //Zoom In and out range
    public static final float ZOOM_MAX = 16.0f;
    /**
     * The range from 0.95 to 16.0 includes the unscaled size STANDARD_SCALE, which is 1.0.
     */
    public static final float ZOOM_MIN = 0.95f;
    public static final float STANDARD_SCALE = 1.0f;
}

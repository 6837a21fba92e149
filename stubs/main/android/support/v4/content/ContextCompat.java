package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support-library ContextCompat; hands on to the platform {@link Context}.
 */
public class ContextCompat {

    /** Colour resource as ARGB, themed by the context (platform {@link Context#getColor}). */
    public static int getColor(Context context, int id) {
        // This stub has no fallback for levels below API 23, unlike the library.
        return context.getColor(id);
    }
}

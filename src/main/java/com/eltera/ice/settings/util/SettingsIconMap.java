/*
 * A lazily created singleton that maps a night-vision mode number, 0, 1 or 2, to its button
 * drawable resource.
 */
package com.eltera.ice.settings.util;

import com.eltera.ice.R;

import java.util.HashMap;
import java.util.Map;

public class SettingsIconMap {
    private static volatile SettingsIconMap mSettingsIconMap;
    private Map<Integer, Integer> mIconMap;

    private SettingsIconMap() {
        mIconMap = new HashMap<>();
        mIconMap.put(2, R.drawable.btn_night_vision_auto);
        mIconMap.put(1, R.drawable.btn_night_vision_p);
        mIconMap.put(0, R.drawable.btn_night_vision_n);
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock ensures that only one instance is created.
     */
    public static SettingsIconMap getInstance() {
        if (mSettingsIconMap == null) {
            synchronized (SettingsIconMap.class) {
                if (mSettingsIconMap == null) {
                    mSettingsIconMap = new SettingsIconMap();
                }
            }
        }
        return mSettingsIconMap;
    }

    public int getIcon(int type) {
        // Any type outside 0 to 2 finds no entry, and unboxing that null value throws a
        // NullPointerException.
        return mIconMap.get(type);
    }
}

package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 MapBuilder: collects a hit's fields under the Measurement
 * Protocol keys the real library uses ("&t" hit type, "&ec" category, "&ea" action, "&el" label,
 * "&ev" value).
 */
public class MapBuilder {

    private final Map<String, String> mMap = new LinkedHashMap<String, String>();

    public MapBuilder() {
    }

    /** An event hit; a null value is kept as a null field, as the real builder does. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    /** Sets one field; a null name is ignored. */
    public MapBuilder set(String paramName, String paramValue) {
        if (paramName != null) {
            mMap.put(paramName, paramValue);
        }
        return this;
    }

    /** A copy of the fields set so far. */
    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(mMap);
    }
}

package com.ixnenex.droidutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Chains key/value pairs into a map, e.g. for analytics event data. A repeated key keeps the last
 * value.
 */
public class MapBuilder {

    private final Map<String, Object> map = new HashMap<>();

    private MapBuilder() {
    }

    public static MapBuilder newInstance() {
        return new MapBuilder();
    }

    public MapBuilder add(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> build() {
        return map;
    }
}

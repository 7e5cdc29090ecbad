package com.syvono.utils;

import java.util.HashMap;
import java.util.Map;

public class UtilMap {

    /**
     * 按顺序组装 Map, keys 以逗号分隔, 如 map("a, b", 1, 2)
     */
    public static Map<String, Object> map(String keys, Object... values) {
        Map<String, Object> map = new HashMap<>();
        String[] names = keys.split(",");
        for (int i = 0; i < names.length; i++) {
            map.put(names[i].trim(), values[i]);
        }
        return map;
    }

    public static String getString(Map map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }
}

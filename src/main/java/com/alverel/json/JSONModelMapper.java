package com.alverel.json;

import org.json.JSONObject;

import java.util.Iterator;

public class JSONModelMapper {

    /**
     * Copies every key of src, nested objects and arrays included, into dest.
     */
    public static void mapObject(JSONObject src, JSONModel dest) {
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dest.set(key, src.opt(key));
        }
    }
}

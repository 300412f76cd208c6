package com.alverel.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON object read leniently: a missing or null value gives null (getInt gives 0), and numbers
 * and numeric strings convert into each other. Equality stays identity, as models serve as map
 * keys.
 */
public class JSONModel {
    private final JSONObject json = new JSONObject();

    public void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String key) {
        return convert(json.opt(key), String.class);
    }

    /**
     * A decimal is truncated; anything that is not a number gives 0.
     */
    public int getInt(String key) {
        Integer value = convert(json.opt(key), Integer.class);
        return value == null ? 0 : value;
    }

    /**
     * Descends through nested objects along a dotted path such as "cargo.consignor.avatar"; a
     * missing step gives null.
     */
    public <T> T getKeyPath(String keyPath, Class<T> type) {
        Object value = json;
        for (String key : keyPath.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return convert(value, type);
    }

    /**
     * The array under key, each object in it as a JSONModel; null when there is no array.
     */
    public <T> List<T> getList(String key, Class<T> type) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item instanceof JSONObject) {
                JSONModel model = new JSONModel();
                JSONModelMapper.mapObject((JSONObject) item, model);
                item = model;
            }
            list.add(convert(item, type));
        }
        return list;
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    private static <T> T convert(Object value, Class<T> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(value.toString());
        }
        try {
            BigDecimal number = new BigDecimal(value.toString());
            if (type == Integer.class) {
                return type.cast(number.intValue());
            }
            if (type == Long.class) {
                return type.cast(number.longValue());
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return null;
    }
}

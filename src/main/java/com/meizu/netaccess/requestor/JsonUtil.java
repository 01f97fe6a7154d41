/*
 * Static helpers that turn JSON text into objects with Gson, and objects or maps into JSON strings
 * or org.json objects. Two shared Gson instances serve them: gson keeps Gson's default HTML
 * escaping and gsonNoHtml has it disabled. Each helper catches and prints its own failures and
 * returns null, "" or a partial result instead of throwing.
 */
package com.meizu.netaccess.requestor;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson/JSONObject helpers.
 */
public final class JsonUtil {
    private static GsonBuilder gsonBuilder = new GsonBuilder();
    private static Gson gson = new Gson();
    /**
     * disableHtmlEscaping changes the shared builder itself, and gsonNoHtml is created from it.
     */
    private static Gson gsonNoHtml = gsonBuilder.disableHtmlEscaping().create();

    private JsonUtil() {
        gsonNoHtml = gsonBuilder.create();
        gsonBuilder.disableHtmlEscaping();
    }

    public static <T> T deSerializeString(String json, Class<T> clazz) {
        // Null or empty input returns null without parsing, and malformed JSON also ends as null.
        if(!TextUtils.isEmpty(json)) {
            try {
                return gsonNoHtml.fromJson(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static <T> T deSerializeString(String json, Type type) {
        if(!TextUtils.isEmpty(json)) {
            try {
                return gsonNoHtml.fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getJsonString(String key, String value) {
        JSONObject object = new JSONObject();

        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    public static String getJsonString(Map<String, String> map) {
        JSONObject object = new JSONObject();
        if(map != null) {
            // The map must be a HashMap. Empty keys are skipped and values go in unchanged, and a
            // null map gives "{}".
            for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) map).entrySet()) {
                if(!TextUtils.isEmpty((CharSequence)entry.getKey())) {
                    try {
                        object.put((String)entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return object.toString();
    }

    public static <T> String serializeObject(T obj, boolean... flags) {
        String result = "";
        if(obj != null) {
            Gson selected = gson;
            // an explicit false as first flag selects the non-escaping Gson
            if(flags != null && flags.length != 0 && (flags.length <= 0 || !flags[0])) {
                selected = gsonNoHtml;
            }

            try {
                // Objects whose class name ends in "String" are returned as they are, so
                // serializeObject("abc") gives abc without added quotes. A null obj yields "".
                if(obj.getClass().getName().endsWith("String")) {
                    result = (String)obj;
                } else {
                    result = selected.toJson(obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static <T> JSONObject serializeObjectJson(T obj) {
        if(obj != null) {
            try {
                // Anything that does not serialize to a JSON object, such as a list, fails in the
                // JSONObject constructor and gives null.
                String json = gsonNoHtml.toJson(obj);
                return new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static final String toJson(Object obj, boolean pretty) {
        GsonBuilder builder = new GsonBuilder();
        if(pretty) {
            builder.setPrettyPrinting();
        }

        return builder.disableHtmlEscaping().create().toJson(obj);
    }
}

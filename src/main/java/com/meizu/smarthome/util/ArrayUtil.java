package com.meizu.smarthome.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's array helpers. The general ones are shared with the mesh library's
 * {@link com.espressif.blemesh.utils.ArrayUtil}; this adds the forms the app calls on top.
 * <p>
 * The one-argument toString forms write JSON, because request bodies are built from them: a
 * collection or array becomes a JSON array, a map a JSON object; texts are quoted and escaped,
 * numbers and booleans stay bare, any other element is written by its own toString() (the beans
 * put into bodies render themselves as JSON). null gives "null".
 */
public class ArrayUtil extends com.espressif.blemesh.utils.ArrayUtil {

    public static boolean contains(int[] target, int flg) {
        return indexOf(target, flg) >= 0;
    }

    /**
     * The app's callers use the result directly (RoomManager streams it, SharedUtil asks isEmpty()),
     * so an empty or absent text gives an empty list here instead of the mesh library's null.
     */
    public static List<String> parseToStringList(String str, String separate) {
        List<String> list = com.espressif.blemesh.utils.ArrayUtil.parseToStringList(str, separate);
        return list != null ? list : new ArrayList<>();
    }

    public static String toString(Collection<?> a) {
        if (a == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (Iterator<?> it = a.iterator(); it.hasNext(); ) {
            appendJson(builder, it.next());
            if (it.hasNext()) {
                builder.append(',');
            }
        }
        return builder.append(']').toString();
    }

    public static String toString(Object[] a) {
        return a == null ? "null" : toString(Arrays.asList(a));
    }

    public static String toString(int[] a) {
        return a == null ? "null" : Arrays.toString(a).replace(" ", "");
    }

    public static String toString(long[] a) {
        return a == null ? "null" : Arrays.toString(a).replace(" ", "");
    }

    public static String toString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, ?> entry = it.next();
            appendQuoted(builder, String.valueOf(entry.getKey()));
            builder.append(':');
            appendJson(builder, entry.getValue());
            if (it.hasNext()) {
                builder.append(',');
            }
        }
        return builder.append('}').toString();
    }

    private static void appendJson(StringBuilder builder, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            builder.append(value);
        } else if (value instanceof CharSequence || value instanceof Character) {
            appendQuoted(builder, value.toString());
        } else if (value instanceof Map) {
            builder.append(toString((Map<?, ?>) value));
        } else if (value instanceof Collection) {
            builder.append(toString((Collection<?>) value));
        } else {
            builder.append(value);
        }
    }

    private static void appendQuoted(StringBuilder builder, String text) {
        builder.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        builder.append('"');
    }
}

/*
 * Wraps protobuf messages and Serializable objects in protobuf Any messages, and reads them back.
 * The type URL is a prefix, "/", and the class name. Unpacking picks a decoder from the prefix:
 * protobuf classes are parsed through their static parseFrom(ByteString), found by reflection;
 * serializable payloads are read with an ObjectInputStream that rejects class names outside a
 * fixed pattern. Failures are printed and turned into null rather than thrown.
 */
package com.meizu.mlink.sdk.protocol;

import android.text.TextUtils;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;
import com.meizu.mlink.sdk.protocol.serializable.SerializationUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import timber.log.Timber;

public class AnyUtils {
    private static final String TAG = "AnyUtils";

    /**
     * Mwear prefixes
     */
    public static final String TYPE_MEIZU_PREFIX = "type.meizu";
    /**
     * The prefixes come from String.hashCode of fixed strings, whose algorithm the language
     * defines, so the sender and the receiver compute the same prefix; the object prefix is only
     * recognized so that it can be rejected.
     */
    public static final String TYPE_OBJECT_PREIFIX = hexHashcode("type.mwear.object");
    public static final String TYPE_PROTO_PREFIX = hexHashcode("type.mwear.proto");
    public static final String TYPE_SERIALIZABLE_PRIFIX = hexHashcode("type.mwear.serializable");


    /**
     * Returns the first type argument of o's direct generic superclass when it is a plain class:
     * for an anonymous new Foo<String>(){} it returns String.class; raw, wildcard or nested
     * generic arguments give null.
     */
    private static Class<?> getGenericType(Object o) {
        Type successCallbackType = o.getClass().getGenericSuperclass();
        if (successCallbackType instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) successCallbackType).getActualTypeArguments();
            if (types.length > 0) {
                Type type = types[0];
                if (type instanceof Class) {
                    return (Class<?>) type;
                }
            }
        }
        return null;
    }

    public static String getTypeUrl(MessageLite message) {
        // getName yields the binary name, with $ for nested classes, which is the form
        // Class.forName accepts when unpacking.
        return TYPE_PROTO_PREFIX + "/" + message.getClass().getName();
    }

    public static String getTypeUrl(Serializable o) {
        return TYPE_SERIALIZABLE_PRIFIX + "/" + o.getClass().getName();
    }

    public static String hexHashcode(Object object) {
        return Hex.toString(object.hashCode());
    }


    /**
     * A null input gives a null Any, not an empty one.
     */
    public static Any pack(MessageLite message) {
        if (message == null) {
            return null;
        }
        return Any.newBuilder().setTypeUrl(getTypeUrl(message)).setValue(message.toByteString()).build();
    }

    public static Any pack(Serializable object) {
        if (object == null) {
            return null;
        }
        // The value holds the Java serialization bytes of the object, copied into a ByteString.
        return Any.newBuilder().setTypeUrl(getTypeUrl(object)).setValue(ByteString.copyFrom(SerializationUtils.serialize(object))).build();
    }

    /**
     * 仅仅适用于GeneratedMessageLite protobuf 解多layer enclosed message
     */
    public static <T extends GeneratedMessageLite<T, ?>> T unpack(Any any, Class<T> clazz) {
        try {
            // The type URL is not checked here; the caller's class decides the parser, and a
            // payload that fails to parse comes back as an InvocationTargetException and yields
            // null.
            Method method = clazz.getDeclaredMethod("parseFrom", ByteString.class);
            method.setAccessible(true);
            return (T) method.invoke(clazz, any.getValue());
        } catch (IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException
                | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 仅勇于解开一层的any message
     *
     * @param any
     * @param <T>
     * @return
     */
    public static <T> T unpack(Any any) {
        if(any == null){
            return null;
        }
        String typeUrl = any.getTypeUrl();
        // An empty URL is only logged; protobuf getters return "" rather than null, so none of the
        // prefix checks match and null is returned.
        if (TextUtils.isEmpty(typeUrl)) {
            Timber.tag(TAG)
                    .e("Empty type url found: " + any);
        }

        if (typeUrl.startsWith(TYPE_OBJECT_PREIFIX)) {
            Timber.tag(TAG)
                    .e("TYPE_OBJECT_PREFIX not supported yet");
            return null;
        } else if (typeUrl.startsWith(TYPE_SERIALIZABLE_PRIFIX)) {
            // Only the app's own classes and plain Java values (java.lang, java.util) are read back
            try (ObjectInputStream in = new ObjectInputStream(any.getValue().newInput()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Allows primitive arrays such as "[I", and classes or object arrays under
                    // java.lang, java.util or com.meizu: "java.util.HashMap" and
                    // "[Ljava.lang.String;" pass, while "org.x.Y" throws InvalidClassException,
                    // which is caught below and gives null.
                    if (!desc.getName().matches("\\[+[ZBCSIJFD]|\\[*L?(java\\.lang|java\\.util|com\\.meizu)\\..+")) {
                        throw new InvalidClassException(desc.getName(), "not allowed in a serializable payload");
                    }
                    return super.resolveClass(desc);
                }
            }) {
                // The cast is unchecked, so a type mismatch appears as a ClassCastException at the
                // caller's assignment, not here.
                return (T) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (typeUrl.startsWith(TYPE_PROTO_PREFIX)) {
            Class<?> clazz = null;
            try {
                // Takes the text after the first "/", which is the full class name written by
                // getTypeUrl, since class names contain no slash.
                clazz = Class.forName(any.getTypeUrl().split("/")[1]);
                Method method = clazz.getDeclaredMethod("parseFrom", ByteString.class);
                method.setAccessible(true);
                return (T) method.invoke(clazz, any.getValue());
            } catch (ClassNotFoundException
                    | IllegalAccessException
                    | InvocationTargetException
                    | NoSuchMethodException
                    | ClassCastException e) {
                e.printStackTrace();
            }
        }
        // Unknown prefixes, the object prefix and every caught failure end here with null.
        return null;
    }


}

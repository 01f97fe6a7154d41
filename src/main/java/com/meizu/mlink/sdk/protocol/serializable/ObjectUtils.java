/*
 * Round-trips an object through Java serialization: convertToBytes writes it into an in-memory
 * byte array and convertFromBytes reads one object back from such an array, so the two are
 * inverses for Serializable values.
 */
package com.meizu.mlink.sdk.protocol.serializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectUtils {
    public static Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            // Reads a single object, and a class that cannot be found surfaces as
            // ClassNotFoundException.
            return ois.readObject();
        }
    }

    public static byte[] convertToBytes(Object object) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(object);
            return bos.toByteArray();
        }
    }
}

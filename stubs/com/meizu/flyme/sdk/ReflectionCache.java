// Stand-in for the Flyme reflection helper (com.meizu.flyme.sdk.ReflectionCache), a vendor library that
// no registry serves: looks a method up in a class or its superclasses, makes it accessible and keeps it.
package com.meizu.flyme.sdk;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionCache {

    private static final ReflectionCache sInstance = new ReflectionCache();
    private final ConcurrentHashMap<String, Method> mMethods = new ConcurrentHashMap<>();

    private ReflectionCache() {
    }

    public static ReflectionCache build() {
        return sInstance;
    }

    /** The method, declared in clazz or a superclass, or null when there is none. */
    public Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        String key = clazz.getName() + '#' + name + Arrays.toString(parameterTypes);
        Method method = mMethods.get(key);
        if (method != null) {
            return method;
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                mMethods.put(key, method);
                return method;
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}

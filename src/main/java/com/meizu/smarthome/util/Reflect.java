/*
 * Wraps an object or a Class so its fields can be read and its methods called by name. Each lookup
 * walks from the wrapped type up through its superclasses and makes the member found accessible. A
 * call's result is wrapped in a new Reflect so calls can be chained. Lookup and invocation errors
 * come out as the unchecked ReflectException.
 */
package com.meizu.smarthome.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Small reflection helper: Reflect.on(obj or Class).call("method", args).get(), or .get("field").
 * Members are searched up the class hierarchy, private ones included. Failures throw
 * {@link ReflectException}.
 */
public class Reflect {
    /**
     * The receiver for instance members. It is null when wrapping through on(Class), but it is the
     * Class itself when the Class came through on(Object).
     */
    private final Object mObject;
    private final Class<?> mType;
    /**
     * True when the wrapped value is a Class; calls then use a null target.
     */
    private final boolean mIsClass;

    private Reflect(Object object, Class<?> type, boolean isClass) {
        mObject = object;
        mType = type;
        mIsClass = isClass;
    }

    public static Reflect on(Class<?> clazz) {
        return new Reflect(null, clazz, true);
    }

    public static Reflect on(Object object) {
        if (object instanceof Class) {
            return new Reflect(object, (Class<?>) object, true);
        }
        // A null object is typed as Object, so later lookups search only Object's members.
        return new Reflect(object, object == null ? Object.class : object.getClass(), false);
    }

    /** The wrapped value (the result of the last call), as the type the caller expects. */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) mObject;
    }

    /** Value of a field: a static one when wrapping a Class. */
    @SuppressWarnings("unchecked")
    public <T> T get(String fieldName) {
        try {
            Field field = findField(fieldName);
            // Static fields are read with a null receiver. Reading an instance field while
            // wrapping a Class fails and is rethrown as ReflectException.
            return (T) field.get(Modifier.isStatic(field.getModifiers()) ? null : mObject);
        } catch (Exception e) {
            throw new ReflectException("get field " + fieldName + " of " + mType.getName(), e);
        }
    }

    /** Calls a method; the result is wrapped for chaining. */
    public Reflect call(String methodName, Object... args) {
        // A null varargs array, as in call("m", (Object[]) null), is treated as no arguments.
        Object[] params = args == null ? new Object[0] : args;
        try {
            Method method = findMethod(methodName, params);
            // Static methods, and any call on a wrapped Class, use a null target; otherwise the
            // wrapped object is the receiver.
            Object target = Modifier.isStatic(method.getModifiers()) || mIsClass ? null : mObject;
            Object result = method.invoke(target, params);
            // A void method or a null return gives a Reflect around null, whose get() returns
            // null.
            return on(result);
        } catch (ReflectException e) {
            throw e;
        } catch (Exception e) {
            throw new ReflectException("call " + methodName + " of " + mType.getName(), e);
        }
    }

    private Field findField(String name) throws NoSuchFieldException {
        // Classes are tried subclass first, so a field hides a same-named one higher up;
        // interfaces are not visited.
        for (Class<?> c = mType; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Method findMethod(String name, Object[] args) throws NoSuchMethodException {
        for (Class<?> c = mType; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first declared method whose name and arguments fit wins. Reflection returns
                // declared methods in no particular order, so when two overloads both fit, which
                // one wins is not fixed.
                if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter. Other arguments must be instances of the
            // parameter's boxed type, so an Integer fits an int parameter but not a long one.
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a primitive to its box so isInstance can test boxed arguments; the only primitive left
     * after the checks is void.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    public static class ReflectException extends RuntimeException {
        public ReflectException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

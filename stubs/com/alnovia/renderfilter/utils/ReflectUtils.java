/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.utils;

import java.lang.reflect.Method;

/** Small reflection helper: from(class).method(name, types).invoke(target, args). */
public final class ReflectUtils {
    private final Class<?> mClass;

    private ReflectUtils(Class<?> clazz) {
        mClass = clazz;
    }

    public static ReflectUtils from(Class<?> clazz) {
        return new ReflectUtils(clazz);
    }

    public static ReflectUtils from(String className) throws ClassNotFoundException {
        return new ReflectUtils(Class.forName(className));
    }

    public static ReflectUtils from(ClassLoader loader, String className) throws ClassNotFoundException {
        return new ReflectUtils(Class.forName(className, true, loader));
    }

    /** The declared method of the class or, failing that, of a superclass; made accessible. */
    public MethodRef method(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = mClass; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return new MethodRef(m);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException(mClass.getName() + "." + name);
    }

    public static final class MethodRef {
        private final Method mMethod;

        MethodRef(Method method) {
            mMethod = method;
        }

        public Method method() {
            return mMethod;
        }

        @SuppressWarnings("unchecked")
        public <T> T invoke(Object target, Object... args) throws ReflectiveOperationException {
            return (T) mMethod.invoke(target, args);
        }
    }
}

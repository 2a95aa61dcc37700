package com.fenvalin.kore.util;

import lombok.SneakyThrows;

/**
 * Reflection utilities, not provided by NMS.
 */
public final class ReflectionUtil {
    /**
     * If a class is present or not
     * @param clazz clazz to test
     * @return if it is present.
     */
    public static boolean classPresent(String clazz) {
        try {
            Class.forName(clazz);

            return true;
        } catch (ClassNotFoundException exc) {
            return false;
        }
    }

    /**
     * Gets the outermost class of the caller of the method that called this one.
     * @return the caller class, or null if the stack is too shallow.
     */
    @SneakyThrows
    public static Class<?> getCallerClass() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if(traceElements.length < 4) return null;

        StackTraceElement callerElement = traceElements[3];
        try {
            String className = callerElement.getClassName();
            int innerIndex = className.indexOf('$');
            return Class.forName(innerIndex == -1 ? className : className.substring(0, innerIndex));
        } catch (Throwable exc) {
            throw exc;
        }
    }

    //Can't be instantiated.
    private ReflectionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

package com.tibco.ax.fw.cfg.api.rest.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each primitive type to its wrapper class, e.g. int to Integer.
 */
public class Primitive2WrapperUtils {

    private static final Map<Class<?>, Class<?>> sWrappers = new HashMap<Class<?>, Class<?>>();

    static {
        sWrappers.put(boolean.class, Boolean.class);
        sWrappers.put(byte.class, Byte.class);
        sWrappers.put(char.class, Character.class);
        sWrappers.put(short.class, Short.class);
        sWrappers.put(int.class, Integer.class);
        sWrappers.put(long.class, Long.class);
        sWrappers.put(float.class, Float.class);
        sWrappers.put(double.class, Double.class);
        sWrappers.put(void.class, Void.class);
    }

    /**
     * A type that is not primitive is returned as it is.
     */
    public static Class<?> getWrapper(Class<?> type) {
        Class<?> wrapper = sWrappers.get(type);
        return (wrapper == null) ? type : wrapper;
    }
}

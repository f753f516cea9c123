/*
 * Reads and writes system properties by loading the hidden android.os.SystemProperties class
 * through the caller's Context class loader and calling its static methods by reflection. Each
 * method looks up one overload by exact parameter types, fills an argument array and invokes it.
 * Reflection failures give an empty string, the caller's default, or for set nothing at all. The
 * methods keep no state, so they can be called in any order.
 */
package com.zenvarel.vsota.update;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PropertiesHelper {
    private static final boolean DEBUG = false;

    /**
     * Returns an empty string rather than null on failure, so a failed lookup looks the same as an
     * empty property; exceptions outside the four caught types, such as the NullPointerException
     * from a null context, still propagate.
     */
    public static String get(Context context, String key) throws IllegalArgumentException {
        String ret = "";
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            // getMethod needs the exact parameter list; one String selects the one-argument get
            // overload.
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            valueArgs[0] = key;
            // The class object is passed as receiver, but Method.invoke ignores the receiver for
            // static methods.
            ret = (String) get.invoke(SystemProperties, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            ret = "";
        }
        return ret;
    }

    public static String get(Context context, String key, String def) {
        // def is both handed to the platform call and returned when reflection fails, so the
        // caller gets def in either case.
        String ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = key;
            valueArgs[1] = def;
            ret = (String) get.invoke(SystemProperties, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            ret = def;
        }
        return ret;
    }

    public static Integer getInt(Context context, String key, int def) {
        Integer ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            // int.class, not Integer.class, is needed to match getInt(String, int); invoke unboxes
            // the Integer stored in valueArgs back to int.
            typeArgs[1] = int.class;
            Method getInt = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = key;
            valueArgs[1] = def;
            ret = (Integer) getInt.invoke(SystemProperties, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            // For example, def 5 with a missing class returns Integer 5 from here.
            ret = def;
        }
        return ret;
    }

    public static Long getLong(Context context, String key, long def) {
        Long ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            // long.class is needed for the same reason; the autoboxed Long in valueArgs is unboxed
            // by invoke.
            typeArgs[1] = long.class;
            Method getLong = SystemProperties.getMethod("getLong", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = key;
            valueArgs[1] = def;
            // The result comes back boxed, so the cast to Long keeps it without copying into a
            // primitive.
            ret = (Long) getLong.invoke(SystemProperties, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            ret = def;
        }
        return ret;
    }

    public static Boolean getBoolean(Context context, String key, boolean def) {
        Boolean ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            // boolean.class matches the primitive parameter; a Boolean.class lookup would fail
            // with NoSuchMethodException and return def.
            typeArgs[1] = boolean.class;
            Method getBoolean = SystemProperties.getMethod("getBoolean", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = key;
            valueArgs[1] = def;
            ret = (Boolean) getBoolean.invoke(SystemProperties, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            ret = def;
        }
        return ret;
    }

    /**
     * Every reflection failure, including errors from the platform call wrapped in
     * InvocationTargetException, is swallowed, so the caller gets no signal when the value was not
     * stored.
     */
    public static void set(Context context, String key, String val) {
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Method set = SystemProperties.getMethod("set", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = key;
            valueArgs[1] = val;
            set.invoke(SystemProperties, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }
}

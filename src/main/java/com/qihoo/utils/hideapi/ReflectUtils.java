package com.qihoo.utils.hideapi;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Reflection helpers for framework members that the SDK does not expose.
 */
public class ReflectUtils {

    /** The current process's Application, from ActivityThread.currentApplication(). */
    public static Context getApplicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value of a field declared by the object's class or one of its superclasses, or null. */
    public static Object getFieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}

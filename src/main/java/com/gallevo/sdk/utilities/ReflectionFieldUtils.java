package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.DataPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class ReflectionFieldUtils {

    /**
     * Static method to get all non transient fields (public/private)
     *
     * @param clazz the class whose fields, up to and including DataPoint, are collected
     * @return an array of non transient fields, or null on a security exception
     */
    public static Field[] getNonTransientFields(Class<? extends Object> clazz) {
        final List<Field> fields = new ArrayList<>();
        Class<?> current = clazz;
        try {
            for (; current != null; current = current.getSuperclass()) {
                Field[] declaredFields = current.getDeclaredFields();
                List<Field> nonTransientFields = new ArrayList<>();
                for (int i = 0; i < declaredFields.length; i++) {
                    if (!Modifier.isTransient(declaredFields[i].getModifiers()))
                        nonTransientFields.add(declaredFields[i]);
                }
                fields.addAll(nonTransientFields);

                // stop after the DataPoint base class
                if (current.getName().equals(DataPoint.class.getName())) {
                    break;
                }
            }
            return fields.toArray(new Field[fields.size()]);
        } catch (SecurityException e) {
            Logger.debug("Security Exception in " + clazz.getName());
            return null;
        }
    }
}

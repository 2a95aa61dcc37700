package com.fenvalin.nms.reflection;

import java.lang.reflect.Field;

/**
 * Reads and writes one (possibly private) field of a class.
 *
 * The field is looked up on first use, so a handle can be held in a static field even when the
 * field is only present on some server versions.
 *
 * @param <T> the type of the field.
 */
public class FieldHandle<T> {
    private final String fieldName;
    private final Class<?> owner;
    private Field field;

    FieldHandle(String fieldName, Class<?> owner) {
        this.fieldName = fieldName;
        this.owner = owner;
    }

    /**
     * Get the value of the field.
     *
     * @param target the object to read from, null for a static field.
     * @return the value.
     */
    @SuppressWarnings("unchecked")
    public T get(Object target) {
        try {
            return (T) getField().get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + fieldName + " of " + owner.getName(), e);
        }
    }

    /**
     * Set the value of the field.
     *
     * @param target the object to write to, null for a static field.
     * @param value  the new value.
     */
    public void set(Object target, Object value) {
        try {
            getField().set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field " + fieldName + " of " + owner.getName(), e);
        }
    }

    private Field getField() {
        if (field == null) {
            for (Class<?> clazz = owner; clazz != null && field == null; clazz = clazz.getSuperclass()) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (field == null)
                throw new IllegalStateException("No field " + fieldName + " in " + owner.getName());
            field.setAccessible(true);
        }
        return field;
    }
}

package com.fenvalin.nms.reflection;

/**
 * Gives out {@link FieldHandle}s.
 */
public final class FieldHandles {
    private FieldHandles() {
    }

    /**
     * Get a handle to a field of a class (or of one of its superclasses).
     *
     * @param fieldName the name of the field.
     * @param owner     the class that declares the field.
     * @return the handle.
     */
    public static FieldHandle<?> getHandle(String fieldName, Class<?> owner) {
        return new FieldHandle<>(fieldName, owner);
    }
}

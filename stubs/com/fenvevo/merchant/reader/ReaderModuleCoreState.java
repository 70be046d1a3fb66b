// Stand-in for the card-reader SDK's dependency graph: inject fills each null @Inject field of
// the object with a new instance of the field's type.
package com.fenvevo.merchant.reader;

import java.lang.reflect.Field;

import javax.inject.Inject;

public class ReaderModuleCoreState {
    private static final ReaderModuleCoreState INSTANCE = new ReaderModuleCoreState();

    public static ReaderModuleCoreState Instance() {
        return INSTANCE;
    }

    public void inject(Object target) {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    try {
                        field.setAccessible(true);
                        if (field.get(target) == null) {
                            field.set(target, field.getType().getDeclaredConstructor().newInstance());
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot inject " + field, e);
                    }
                }
            }
        }
    }
}

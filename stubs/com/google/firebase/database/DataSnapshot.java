// Stand-in for firebase-database's DataSnapshot: a key and the plain value under it (a Map for a
// node); getValue(Class) rebuilds a bean through its no-argument constructor and setters.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getValue(Class) fills a bean only through public one-argument setters and passes each stored
 * value uncast, where firebase-database also fills public fields and converts numbers to the
 * target type.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    // "DisplayName" (from getDisplayName/setDisplayName) -> "displayName"
    static String property(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        if (!(value instanceof Map)) {
            return type.cast(value);
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Method setter : type.getMethods()) {
                String name = setter.getName();
                if (name.startsWith("set") && name.length() > 3 && setter.getParameterTypes().length == 1) {
                    Object field = ((Map<?, ?>) value).get(property(name.substring(3)));
                    if (field != null) {
                        setter.setAccessible(true);
                        setter.invoke(bean, field);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public String getKey() {
        return key;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}

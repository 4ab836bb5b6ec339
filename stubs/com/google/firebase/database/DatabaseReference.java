// Stand-in for firebase-database's DatabaseReference: a path in the in-memory tree. setValue
// stores a bean as a Map of its getter properties and tells the listeners at, above or below it.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike firebase-database, setValue writes at once and returns nothing to wait on; beans are read
 * only through public get-prefixed getters, not is-getters or public fields, numbers keep their
 * own type rather than becoming Long, and a Map or List value is read through its getters like a
 * bean.
 */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(path.isEmpty() ? key : path + "/" + key);
    }

    private static Object toData(Object value) throws ReflectiveOperationException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")
                    && getter.getParameterTypes().length == 0 && !Modifier.isStatic(getter.getModifiers())) {
                getter.setAccessible(true);
                Object field = toData(getter.invoke(value));
                if (field != null) {
                    map.put(DataSnapshot.property(name.substring(3)), field);
                }
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        // {entry, child path or null, whether that child is new}, found before the write
        List<Object[]> calls = new ArrayList<>();
        for (Object[] entry : listeners) {
            String at = ((Query) entry[0]).path;
            if (entry[1] instanceof ChildEventListener) {
                if (under(path, at) && !path.equals(at)) {
                    String prefix = at.isEmpty() ? "" : at + "/";
                    String child = prefix + path.substring(prefix.length()).split("/")[0];
                    calls.add(new Object[]{entry, child, get(child) == null});
                }
            } else if (under(path, at) || under(at, path)) {
                calls.add(new Object[]{entry, null, false});
            }
        }
        Map<String, Object> node = root;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                node.put(keys[i], next = new TreeMap<String, Object>());
            }
            node = (Map<String, Object>) next;
        }
        try {
            Object data = toData(value);
            if (data == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], data);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Object[] call : calls) {
            post((Object[]) call[0], (String) call[1], (Boolean) call[2]);
        }
    }
}

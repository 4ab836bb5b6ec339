// Stand-in for firebase-database's Query. It holds the process's one in-memory tree and its
// listeners; callbacks are posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    static final Map<String, Object> root = new TreeMap<>();
    // Each entry is {Query, listener}; a pending callback runs only while its entry is here.
    static final List<Object[]> listeners = new ArrayList<>();

    final String path;
    private final String orderKey;
    private final Object equalValue;

    Query(String path, String orderKey, Object equalValue) {
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    static Object get(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    static DataSnapshot at(String path) {
        return new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), get(path));
    }

    // True when path a is b or lies below it.
    static boolean under(String a, String b) {
        return b.isEmpty() || a.equals(b) || a.startsWith(b + "/");
    }

    // With equalTo, the children whose orderKey child equals the value, or null when none does.
    DataSnapshot snapshot() {
        DataSnapshot snapshot = at(path);
        if (orderKey == null) {
            return snapshot;
        }
        Map<String, Object> matches = new TreeMap<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            Object value = child.getValue();
            if (value instanceof Map && equalValue.equals(((Map<?, ?>) value).get(orderKey))) {
                matches.put(child.getKey(), value);
            }
        }
        return new DataSnapshot(snapshot.getKey(), matches.isEmpty() ? null : matches);
    }

    // A null child means every current child (a child listener just added); else the one child.
    static void post(final Object[] entry, final String child, final boolean added) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(entry)) {
                    return;
                }
                Query query = (Query) entry[0];
                if (entry[1] instanceof ValueEventListener) {
                    ((ValueEventListener) entry[1]).onDataChange(query.snapshot());
                } else if (child == null) {
                    for (DataSnapshot snapshot : query.snapshot().getChildren()) {
                        ((ChildEventListener) entry[1]).onChildAdded(snapshot, null);
                    }
                } else if (added) {
                    ((ChildEventListener) entry[1]).onChildAdded(at(child), null);
                } else {
                    ((ChildEventListener) entry[1]).onChildChanged(at(child), null);
                }
            }
        });
    }

    private void add(Object listener) {
        Object[] entry = {this, listener};
        listeners.add(entry);
        post(entry, null, true);
    }

    public void addValueEventListener(ValueEventListener listener) {
        add(listener);
    }

    public void addChildEventListener(ChildEventListener listener) {
        add(listener);
    }

    // Takes either kind of listener off this path.
    public void removeEventListener(Object listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Object[] entry = listeners.get(i);
            if (entry[1] == listener && ((Query) entry[0]).path.equals(path)) {
                listeners.remove(i);
            }
        }
    }

    public Query orderByChild(String key) {
        return new Query(path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(path, orderKey, value);
    }

    public void keepSynced(boolean keepSynced) {
    }
}

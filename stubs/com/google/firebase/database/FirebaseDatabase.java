// Stand-in for Firebase Realtime Database: an in-memory tree shared by the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object lock = new Object();
    /**
     * The tree lives only in this process's memory, while real Firebase keeps it on a server.
     */
    static Object root;                                   // TreeMap<String,Object> or null
    static final List<Object[]> listeners = new ArrayList<>(); // {Query, ValueEventListener}

    public static FirebaseDatabase getInstance() { return INSTANCE; }
    public DatabaseReference getReference() { return new DatabaseReference(""); }
    public DatabaseReference getReference(String path) { return new DatabaseReference("").child(path); }

    static String[] segs(String path) { return path.isEmpty() ? new String[0] : path.split("/"); }

    static Object at(Object node, String[] p) {
        for (String s : p) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    // Deep copy; Integer-like numbers become Long, Float becomes Double, empty maps and nulls vanish.
    static Object copy(Object v) {
        if (v instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = copy(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] p, int i, Object v) {
        if (i == p.length) return v;
        TreeMap<String, Object> m = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
        Object c = put(m.get(p[i]), p, i + 1, v);
        if (c == null) m.remove(p[i]); else m.put(p[i], c);
        return m.isEmpty() ? null : m;
    }

    // Applies the writes (path -> value, null removes), then answers every listener at, above or below them.
    static void write(Map<String, Object> writes) {
        // Every write that overlaps a listener's path triggers that listener again, even when its
        // data stays the same; real Firebase raises a value event only when the data changed.
        synchronized (lock) {
            for (Map.Entry<String, Object> e : writes.entrySet())
                root = put(root, segs(e.getKey()), 0, copy(e.getValue()));
            for (Object[] l : listeners) {
                Query q = (Query) l[0];
                for (String w : writes.keySet())
                    if (w.isEmpty() || q.path.isEmpty() || w.equals(q.path)
                            || w.startsWith(q.path + "/") || q.path.startsWith(w + "/")) {
                        deliver(q, (ValueEventListener) l[1], l);
                        break;
                    }
            }
        }
    }

    // registration: the listener's entry in listeners, or null for a single read.
    static void deliver(Query q, final ValueEventListener l, final Object[] registration) {
        final DataSnapshot s = q.snapshot();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (registration != null && !listeners.contains(registration)) return;
                }
                l.onDataChange(s);
            }
        });
    }
}

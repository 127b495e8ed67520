// Stand-in for Firebase Realtime Database: a read of one path, optionally filtered by orderByChild/equalTo.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final String path;
    private final String orderKey, equal;

    Query(String path, String orderKey, String equal) {
        this.path = path;
        this.orderKey = orderKey;
        this.equal = equal;
    }

    public Query orderByChild(String key) { return new Query(path, key, equal); }
    public Query equalTo(String value) { return new Query(path, orderKey, value); }

    public void addListenerForSingleValueEvent(ValueEventListener l) {
        synchronized (FirebaseDatabase.lock) { FirebaseDatabase.deliver(this, l); }
    }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        synchronized (FirebaseDatabase.lock) {
            FirebaseDatabase.listeners.add(new Object[]{this, l});
            FirebaseDatabase.deliver(this, l);
        }
        return l;
    }

    // Called under the lock: a deep copy of the data here as it stands now.
    DataSnapshot snapshot() {
        String[] p = FirebaseDatabase.segs(path);
        Object v = FirebaseDatabase.copy(FirebaseDatabase.at(FirebaseDatabase.root, p));
        if (orderKey != null && equal != null && v instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = FirebaseDatabase.at(e.getValue(), FirebaseDatabase.segs(orderKey));
                if (c != null && String.valueOf(c).equals(equal)) m.put((String) e.getKey(), e.getValue());
            }
            v = m.isEmpty() ? null : m;
        }
        return new DataSnapshot(p.length == 0 ? null : p[p.length - 1], v);
    }
}

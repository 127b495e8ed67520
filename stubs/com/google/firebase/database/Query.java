// Stand-in for Firebase Realtime Database: a read of one path, optionally filtered by orderByChild/equalTo.
package com.google.firebase.database;

import java.util.Iterator;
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
        synchronized (FirebaseDatabase.lock) { FirebaseDatabase.deliver(this, l, null); }
    }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        synchronized (FirebaseDatabase.lock) {
            Object[] registration = {this, l};
            FirebaseDatabase.listeners.add(registration);
            FirebaseDatabase.deliver(this, l, registration);
        }
        return l;
    }

    // After this, the listener hears nothing more from this path, not even answers already on their way.
    public void removeEventListener(ValueEventListener l) {
        synchronized (FirebaseDatabase.lock) {
            for (Iterator<Object[]> i = FirebaseDatabase.listeners.iterator(); i.hasNext(); ) {
                Object[] r = i.next();
                if (r[1] == l && ((Query) r[0]).path.equals(path)) i.remove();
            }
        }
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

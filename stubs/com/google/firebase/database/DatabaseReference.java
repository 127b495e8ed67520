// Stand-in for Firebase Realtime Database: a path in the shared in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(String path) { super(path, null, null); }

    public DatabaseReference child(String p) {
        if (p.matches("(?s).*[.#$\\[\\]\\x00-\\x1f\\x7f].*"))
            throw new DatabaseException("Invalid Firebase Database path: " + p + ". Keys may not hold '.', '#', '$', '[', ']' or control characters");
        String c = p.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new DatabaseReference(path.isEmpty() ? c : c.isEmpty() ? path : path + "/" + c);
    }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    /**
     * Objects that are not maps are stored as they are, while real Firebase turns beans into maps
     * through their getters and rejects types it does not support.
     */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        Map<String, Object> w = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) w.put(child(e.getKey()).path, e.getValue());
        FirebaseDatabase.write(w);
        return Tasks.forResult(null);
    }
}

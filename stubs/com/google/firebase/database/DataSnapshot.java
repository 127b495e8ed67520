// Stand-in for Firebase Realtime Database: an immutable copy of one node.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // owned deep copy, never handed out

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() { return value != null; }
    public String getKey() { return key; }
    public Object getValue() { return FirebaseDatabase.copy(value); }

    public DataSnapshot child(String path) {
        DatabaseReference r = new DatabaseReference("").child(path);
        return new DataSnapshot(r.getKey(), FirebaseDatabase.at(value, FirebaseDatabase.segs(r.path)));
    }

    public boolean hasChild(String path) { return child(path).exists(); }

    /**
     * Children come in plain string order, while real Firebase puts keys that parse as integers
     * first, in numeric order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) l.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return l;
    }

    // Fills a bean through its setters: setCHILD_ID -> "child_ID", setIMAGE -> "image".
    public <T> T getValue(Class<T> cls) {
        // Fills the bean only through public setters, not public fields, and a value that does not
        // fit fails with ClassCastException or RuntimeException rather than DatabaseException.
        if (!(value instanceof Map)) return cls.cast(value);
        try {
            T bean = cls.getDeclaredConstructor().newInstance();
            for (Method m : cls.getMethods()) {
                String n = m.getName();
                if (!n.startsWith("set") || n.length() < 4 || m.getParameterTypes().length != 1) continue;
                char[] c = n.substring(3).toCharArray();
                for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
                Object v = ((Map<?, ?>) value).get(new String(c));
                if (v != null) m.invoke(bean, convert(v, m.getParameterTypes()[0]));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object convert(Object v, Class<?> t) {
        String s = String.valueOf(v);
        if (t == String.class) return s;
        if (t == boolean.class || t == Boolean.class) return Boolean.valueOf(s);
        if (t == double.class || t == Double.class) return Double.valueOf(s);
        if (t == float.class || t == Float.class) return Float.valueOf(s);
        boolean i = t == int.class || t == Integer.class;
        if (!i && t != long.class && t != Long.class) return v;
        long l = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
        return i ? (Object) (int) l : (Object) l;
    }
}

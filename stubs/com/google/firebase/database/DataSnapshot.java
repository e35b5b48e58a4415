/*
 * Stand-in for Firebase Realtime Database (not served here): the value at a location at one
 * moment. getValue() gives String, Boolean, Long, Double or a HashMap of children; getValue(Class)
 * fills an object through its setters and fields as the real mapper does (see ValueMapper).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** Null when nothing is stored here. */
    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(ValueMapper.convert(node, valueType));
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object child = node;
        for (String key : childRef.path.substring(ref.path.length()).split("/")) {
            if (!key.isEmpty()) {
                child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
            }
        }
        return new DataSnapshot(childRef, child);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}

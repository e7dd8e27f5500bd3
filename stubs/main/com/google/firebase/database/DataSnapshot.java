// Stands in for com.google.firebase.database.DataSnapshot: an unchanging copy of one node of the
// in-memory database.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Mapper.plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        // A type that doesn't fit the node throws ClassCastException or RuntimeException here, not
        // the SDK's DatabaseException.
        return (T) Mapper.fromTree(node, type);
    }

    public boolean hasChild(String path) {
        return MemoryStore.at(node, MemoryStore.split(path)) != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + node + " }";
    }
}

// Stands in for com.google.firebase.database.MutableData: the value a transaction reads and sets.
package com.google.firebase.database;

public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Mapper.plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Mapper.fromTree(node, type);
    }

    public void setValue(Object value) {
        node = Mapper.toTree(value, System.currentTimeMillis());
    }
}

// Stands in for com.google.firebase.database.Query: a path with an optional child to order by.
// Listeners are removed by path and listener, whatever order they were added with.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;
    final String orderBy;

    Query(List<String> path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String child) {
        return new Query(path, child);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // The query's child order is not passed on; Firebase lists value snapshot children in that
        // order.
        MemoryStore.addValueListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryStore.addValueListener(path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryStore.addChildListener(path, orderBy, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryStore.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryStore.removeListener(path, listener);
    }
}

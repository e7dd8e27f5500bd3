// Part of the com.google.firebase.database stand-in: the process-wide tree and its listeners. Writes
// replace the nodes along their path, so an older root stays whole for comparing; every event is
// posted to the main looper and dropped if its listener was removed in the meantime.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class MemoryStore {
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final List<String> path;
        final Object listener;
        final String orderBy;
        final boolean single;
        boolean active = true;

        Registration(List<String> path, Object listener, String orderBy, boolean single) {
            this.path = path;
            this.listener = listener;
            this.orderBy = orderBy;
            this.single = single;
        }
    }

    private MemoryStore() {
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) parts.add(part);
        return parts;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    static synchronized void addValueListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration r = new Registration(path, listener, null, single);
        registrations.add(r);
        postValue(r, at(root, path));
    }

    static synchronized void addChildListener(List<String> path, String orderBy, ChildEventListener listener) {
        Registration r = new Registration(path, listener, orderBy, false);
        registrations.add(r);
        postChildren(r, null, at(root, path));
    }

    static synchronized void removeListener(List<String> path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    static synchronized void write(List<String> path, Object tree, Runnable done) {
        replace(path, tree);
        post(done);
    }

    static void transaction(List<String> path, Transaction.Handler handler) {
        final Object committed;
        synchronized (MemoryStore.class) {
            // The handler runs once here, on the current value and under the lock, whereas the SDK
            // may call doTransaction again when the server's value differs.
            Transaction.Result result = handler.doTransaction(new MutableData(at(root, path)));
            replace(path, result.data.node);
            committed = at(root, path);
        }
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        // Committed is reported as true every time, whereas the SDK passes false when the handler
        // aborts.
        post(() -> handler.onComplete(null, true, new DataSnapshot(key, committed)));
    }

    /** Sets the node at path and raises the events of every listener at, above or below it. */
    private static void replace(List<String> path, Object tree) {
        Object oldRoot = root;
        root = with(root, path, 0, tree);
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.single || !related(r.path, path)) continue;
            Object before = at(oldRoot, r.path);
            Object after = at(root, r.path);
            if (Objects.equals(before, after)) continue;
            if (r.listener instanceof ValueEventListener) postValue(r, after);
            else postChildren(r, before, after);
        }
    }

    private static Object with(Object node, List<String> path, int depth, Object tree) {
        if (depth == path.size()) return tree;
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        String key = path.get(depth);
        Object child = with(copy.get(key), path, depth + 1, tree);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static void postValue(Registration r, Object node) {
        DataSnapshot snapshot = new DataSnapshot(r.path.isEmpty() ? null : r.path.get(r.path.size() - 1), node);
        post(() -> {
            if (!r.active) return;
            if (r.single) removeListener(r.path, r.listener);
            ((ValueEventListener) r.listener).onDataChange(snapshot);
        });
    }

    private static void postChildren(Registration r, Object before, Object after) {
        ChildEventListener listener = (ChildEventListener) r.listener;
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        for (Object key : old.keySet()) {
            if (!now.containsKey(key)) {
                DataSnapshot gone = new DataSnapshot((String) key, old.get(key));
                post(() -> { if (r.active) listener.onChildRemoved(gone); });
            }
        }
        String previous = null;
        for (String key : ordered(now, r.orderBy)) {
            DataSnapshot child = new DataSnapshot(key, now.get(key));
            String prev = previous;
            if (!old.containsKey(key)) post(() -> { if (r.active) listener.onChildAdded(child, prev); });
            else if (!now.get(key).equals(old.get(key))) post(() -> { if (r.active) listener.onChildChanged(child, prev); });
            previous = key;
        }
    }

    /** Children in the database's order: by the orderBy child's value if given (absent first), then by key. */
    private static List<String> ordered(Map<?, ?> children, String orderBy) {
        List<String> keys = new ArrayList<>();
        for (Object key : children.keySet()) keys.add((String) key);
        List<String> byPath = orderBy == null ? null : split(orderBy);
        Collections.sort(keys, (a, b) -> {
            int c = byPath == null ? 0 : compareValues(at(children.get(a), byPath), at(children.get(b), byPath));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Keys that are 32-bit integers come first, in numeric order; the rest follow as text. */
    private static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            Integer value = Integer.valueOf(key);
            return value.toString().equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}

// Part of the com.google.firebase.database stand-in: turns written values and model objects into the
// stored tree (maps of String, Long, Double and Boolean leaves) and back, by field name.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mapper {
    private Mapper() {
    }

    /** An empty map or object becomes null, as the database keeps no empty nodes. */
    static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> tree = new HashMap<>();
        if (value instanceof Map) {
            // The SDK resolves this placeholder to the server's time; here it becomes the device
            // clock value passed in as now.
            if (ServerValue.TIMESTAMP.equals(value)) return now;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(tree, String.valueOf(e.getKey()), toTree(e.getValue(), now));
        } else {
            try {
                for (Field f : fields(value.getClass())) put(tree, f.getName(), toTree(f.get(value), now));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return tree.isEmpty() ? null : Collections.unmodifiableMap(tree);
    }

    static Object fromTree(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class) return plain(node);
        if (type == String.class || type == Boolean.class || type == boolean.class) return node;
        if (type == Long.class || type == long.class) return ((Number) node).longValue();
        if (type == Integer.class || type == int.class) return ((Number) node).intValue();
        if (type == Double.class || type == double.class) return ((Number) node).doubleValue();
        if (type == Float.class || type == float.class) return ((Number) node).floatValue();
        Map<?, ?> tree = (Map<?, ?>) node;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object model = constructor.newInstance();
            for (Field f : fields(type)) {
                Object child = tree.get(f.getName());
                if (child != null) f.set(model, fromTree(child, f.getType()));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't read " + type.getName() + " from the database", e);
        }
    }

    /** A fresh, changeable copy of a stored node, as getValue() gives it. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), plain(e.getValue()));
        return copy;
    }

    private static void put(Map<String, Object> tree, String key, Object child) {
        if (child != null) tree.put(key, child);
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }
}

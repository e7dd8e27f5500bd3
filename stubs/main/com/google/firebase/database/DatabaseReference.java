// Stands in for com.google.firebase.database.DatabaseReference: a path in the in-memory database.
// Writes apply at once; completion listeners and tasks finish on the main looper afterwards.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCounter;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(MemoryStore.split(pathString));
        return new DatabaseReference(Collections.unmodifiableList(childPath));
    }

    /** A child under a new key made of the time and a per-millisecond counter, so keys sort by creation. */
    public DatabaseReference push() {
        return child(pushKey());
    }

    public Task<Void> setValue(Object value) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        MemoryStore.write(path, Mapper.toTree(value, System.currentTimeMillis()), () -> done.setResult(null));
        return done.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        MemoryStore.write(path, Mapper.toTree(value, System.currentTimeMillis()), () -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        MemoryStore.transaction(path, handler);
    }

    /**
     * Unlike the SDK's push ids, whose last twelve characters are random, these end in a counter
     * that restarts at zero each millisecond, so two processes can make the same key.
     */
    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        long count = pushCounter;
        for (int i = 19; i >= 8; i--, count /= 64) key[i] = PUSH_CHARS.charAt((int) (count % 64));
        return new String(key);
    }
}

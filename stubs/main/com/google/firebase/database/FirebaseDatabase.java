// Stands in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not served):
// one in-memory database per process, which a test or run can also write to as the customer app.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The database lives in memory only, so there is no disk copy to switch on. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}

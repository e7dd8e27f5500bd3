// Stands in for com.google.firebase.database.DatabaseError. The in-memory database has no rules and
// no network, so no read or write fails and none is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}

// Stand-in for Firebase Realtime Database: an error (never raised by the in-memory tree).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;
    DatabaseError(String message) { this.message = message; }
    public String getMessage() { return message; }
}

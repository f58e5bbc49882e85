/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid, the old firebase-iid whose
 * no-argument getToken() this app calls; no registry here serves a version that has it). The real
 * token is issued by Google's servers; this one hands out a random token, the same for the
 * process's life.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}

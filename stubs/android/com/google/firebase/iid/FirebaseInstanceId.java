/*
 * Stand-in for Firebase's FirebaseInstanceId (not served in this form, and it needs Google's
 * servers). The token is made here, once a process, as Firebase would hand out a new one.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}

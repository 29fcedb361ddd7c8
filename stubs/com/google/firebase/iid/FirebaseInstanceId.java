// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase, Google Play services). No
// Play services host issues tokens here: getToken() makes one random token per install and keeps
// it in the app's SharedPreferences ("firebase_iid_standin"). getInstance() takes no context, so
// the app is found through the platform's ActivityThread.currentApplication(); where that fails,
// the token is kept for this process only.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid_standin";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;
    private String processToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = preferences();
        String token = prefs != null ? prefs.getString(KEY_TOKEN, null) : processToken;
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            } else {
                processToken = token;
            }
        }
        return token;
    }

    private static SharedPreferences preferences() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app != null ? app.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}

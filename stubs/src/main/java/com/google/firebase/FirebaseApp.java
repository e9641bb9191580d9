// Stand-in for com.google.firebase.FirebaseApp (Firebase core): the default Firebase app, made once by
// initializeApp. It connects to nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}

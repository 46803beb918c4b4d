// Stand-in for Firebase, which no registry here serves: the default app, made from the app's
// Firebase config (the google_app_id string resource).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp defaultApp;

  private FirebaseApp() {
  }

  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) {
      throw new IllegalStateException("No default FirebaseApp: call FirebaseApp.initializeApp(Context) first.");
    }
    return defaultApp;
  }

  /** Returns null when the app has no Firebase config. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (defaultApp == null
      && context.getResources().getIdentifier("google_app_id", "string", context.getPackageName()) != 0) {
      defaultApp = new FirebaseApp();
    }
    return defaultApp;
  }
}

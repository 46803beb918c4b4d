// Stand-in for Firebase Crashlytics, which no registry here serves: writes to the log under the tag
// FirebaseCrashlytics in place of the Crashlytics server.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {
  }

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void log(String message) {
    Log.i(TAG, message);
  }

  public void recordException(Throwable error) {
    Log.e(TAG, "Non-fatal: " + error, error);
  }
}

// Stand-in for Firebase Analytics, which no registry here serves: each event goes to the log under
// the tag FirebaseAnalytics in place of the Analytics server, as name key=value ..., strings in
// quotes and longs with an L.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";

  private FirebaseAnalytics() {
  }

  public static FirebaseAnalytics getInstance(Context context) {
    return new FirebaseAnalytics();
  }

  public void logEvent(String name, Bundle params) {
    StringBuilder line = new StringBuilder(name);
    if (params != null) {
      for (String key : new TreeSet<>(params.keySet())) {
        Object value = params.get(key);
        line.append(' ').append(key).append('=');
        if (value instanceof String) {
          line.append('"').append(value).append('"');
        } else {
          line.append(value).append(value instanceof Long ? "L" : "");
        }
      }
    }
    Log.i(TAG, line.toString());
  }
}

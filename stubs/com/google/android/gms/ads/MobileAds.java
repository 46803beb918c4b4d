// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network and no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
  private static String loadFailureMessage;

  private MobileAds() {
  }

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    post(() -> listener.onInitializationComplete(new InitializationStatus() {
    }));
  }

  /** For a test's own call: while a message is set, every ad load fails with it; null ends that. */
  public static void setLoadFailureMessage(String message) {
    loadFailureMessage = message;
  }

  /** The error a load fails with now, or null when loads succeed. */
  static LoadAdError loadError() {
    return loadFailureMessage == null ? null : new LoadAdError(loadFailureMessage);
  }

  /** Callbacks come on the main thread, posted, never inside the call that caused them. */
  static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }
}

/*
 * Shows a splash image over a hidden WebView, loads the bundled game page, and fades the splash
 * away once the page finishes loading. onCreate starts Google Mobile Ads and Firebase. Their
 * callbacks store loaded ads and config flags in this activity's fields, and both the native code
 * and the two JavaScript bridges read those fields. Every ad outcome flows through notifyAdEvent,
 * which logs it to Analytics and then passes it to the page. Remote Config booleans switch each ad
 * format and event logging on or off, but only after its defaults have been applied; until then
 * everything counts as enabled.
 */
package com.telletia.game;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the game page in a WebView and connects it to ads and Firebase through two JavaScript
 * bridges. Ad and config state lives here, and the page learns of changes through
 * 'telleTiaAdEvent' window events.
 */
public class MainActivity extends Activity {

  /**
   * Log tag shared by the ad and Firebase warnings; WebView console output uses its own tag.
   */
  private static final String TAG = "TelleTiaAds";
  private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  private static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
  private static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";

  private WebView webView;
  private FrameLayout bannerContainer;
  /**
   * Null whenever no banner exists; refreshBannerAd and createAndLoadBannerAd check this so a
   * second banner is not added.
   */
  private AdView bannerAdView;
  private ImageView splashView;
  /**
   * Holds one loaded interstitial until a show attempt; null means not ready. The field is cleared
   * after each show attempt and a new load starts.
   */
  private InterstitialAd interstitialAd;
  /**
   * Same lifecycle as interstitialAd, for the rewarded format.
   */
  private RewardedAd rewardedAd;
  private FirebaseAnalytics firebaseAnalytics;
  private FirebaseCrashlytics firebaseCrashlytics;
  private FirebaseRemoteConfig firebaseRemoteConfig;
  /**
   * Becomes true when setDefaultsAsync completes. Before that, feature checks and bridge getters
   * ignore Remote Config and use "enabled" or the caller's fallback.
   */
  private boolean remoteConfigDefaultsApplied = false;
  /**
   * Set only after all three Firebase instances are obtained. It gates event logging and is what
   * the page sees through isEnabled.
   */
  private boolean firebaseEnabled = false;
  /**
   * Flipped by the Mobile Ads init callback; refreshBannerAd does nothing until it is true.
   */
  private boolean mobileAdsInitialized = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    hideSystemUi();

    // The root stacks the splash above a vertical column, and that column splits its height
    // between the WebView and the banner row.
    FrameLayout root = new FrameLayout(this);
    LinearLayout contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    root.addView(contentLayout, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));

    webView = new WebView(this);
    // Kept invisible until hideSplashWhenReady fades it in, so the page is not seen before the
    // fade.
    webView.setAlpha(0f);
    // Height 0 with weight 1 gives the WebView whatever height the banner container leaves free.
    // While the banner is GONE, the WebView fills the whole column.
    contentLayout.addView(webView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      0,
      1f
    ));

    bannerContainer = new FrameLayout(this);
    // Stays GONE, taking no height, until a banner actually loads.
    bannerContainer.setVisibility(View.GONE);
    contentLayout.addView(bannerContainer, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    splashView = new ImageView(this);
    splashView.setImageResource(R.drawable.splash);
    splashView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    splashView.setBackgroundColor(0xffffde12);
    // Added to the root after the column, so it draws on top of it.
    root.addView(splashView, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));

    setContentView(root);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);

    // Both bridges become globals on the page's window under these names. Their methods run off
    // the UI thread, which is why the show calls hop over with runOnUiThread.
    webView.addJavascriptInterface(new AdsBridge(), "TelleTiaAds");
    webView.addJavascriptInterface(new FirebaseBridge(), "TelleTiaFirebase");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Can fire again on later page loads, such as after goBack; hideSplashWhenReady returns
        // early once the splash has been removed.
        hideSplashWhenReady();
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("TelleTiaWebView",
          consoleMessage.message() + " -- " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
        // Only ERROR-level page messages are copied into the Crashlytics log, and only when
        // Firebase set up Crashlytics.
        if (firebaseCrashlytics != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          firebaseCrashlytics.log("WebView error: " + consoleMessage.message());
        }
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true;
      }
    });
    webView.loadUrl("file:///android_asset/index.html");

    // Runs before Mobile Ads starts, so the Remote Config instance already exists when the init
    // callback checks banner_enabled. If its defaults are not applied by then, isAdFeatureEnabled
    // treats every format as enabled.
    initializeFirebase();
    MobileAds.initialize(this, initializationStatus -> {
      // Set before the loads because refreshBannerAd, called just below, returns early while this
      // flag is false.
      mobileAdsInitialized = true;
      loadInterstitialAd();
      loadRewardedAd();
      // Also called when the Remote Config fetch completes. The first call after ads init creates
      // the banner; the other call finds bannerAdView set and stops, or removes the banner if
      // banner_enabled is now false.
      refreshBannerAd();
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    hideSystemUi();
    if (webView != null) {
      webView.onResume();
    }
    if (bannerAdView != null) {
      bannerAdView.resume();
    }
  }

  @Override
  protected void onPause() {
    // The banner is paused before the WebView and before super.onPause, the reverse of onResume,
    // which resumes both after super.
    if (bannerAdView != null) {
      bannerAdView.pause();
    }
    if (webView != null) {
      webView.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    destroyBannerAd();
    if (webView != null) {
      webView.destroy();
      // Nulled so the posted runnable in notifyAdEvent and later setGameMuted calls see no WebView
      // and skip their scripts.
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemUi();
    }
  }

  @Override
  public void onBackPressed() {
    // Back first walks the WebView's page history; only at the start of that history does the
    // activity handle back itself.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Reapplied in onResume, on focus gain and after full-screen ads or banner click-throughs end,
   * since those moments can bring the system bars back.
   */
  private void hideSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  /**
   * Fades the WebView in and the splash out, then detaches the splash. The null check at entry
   * turns repeat calls into no-ops after removal.
   */
  private void hideSplashWhenReady() {
    if (splashView == null) {
      return;
    }

    // A zero delay still posts the fade to a later turn of the main loop, instead of running it
    // inside onPageFinished.
    long splashDelayMs = 0L;
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        if (splashView == null) {
          return;
        }
        if (webView != null) {
          // The WebView fades in over 180 ms while the splash fades out over 250 ms, so the page
          // is fully shown before the splash is gone.
          webView.animate().alpha(1f).setDuration(180L).start();
        }
        splashView.animate().alpha(0f).setDuration(250L).withEndAction(new Runnable() {
          @Override
          public void run() {
            if (splashView != null) {
              ((FrameLayout) splashView.getParent()).removeView(splashView);
              splashView = null;
            }
          }
        }).start();
      }
    }, splashDelayMs);
  }

  /**
   * Called at ads init, when a show finds nothing loaded, and after each dismiss or failed show.
   * Each successful load replaces the field.
   */
  private void loadInterstitialAd() {
    AdRequest adRequest = new AdRequest.Builder().build();
    InterstitialAd.load(this, INTERSTITIAL_AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(InterstitialAd loadedAd) {
        interstitialAd = loadedAd;
        notifyAdEvent("interstitial", "loaded", null, null);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // With nothing ready, showInterstitialAd reports not_ready and starts another load on the
        // next request.
        interstitialAd = null;
        Log.w(TAG, "Interstitial failed to load: " + loadAdError.getMessage());
        notifyAdEvent("interstitial", "failed_to_load", "message", loadAdError.getMessage());
      }
    });
  }

  private void refreshBannerAd() {
    // Wrapped in runOnUiThread so the view checks and changes happen on the UI thread, whichever
    // thread the caller is on.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!mobileAdsInitialized) {
          return;
        }
        // When Remote Config turns the banner off, any existing banner is torn down and the page
        // gets a disabled event, even if no banner existed.
        if (!isAdFeatureEnabled("banner_enabled")) {
          destroyBannerAd();
          notifyAdEvent("banner", "disabled", null, null);
          return;
        }
        // An existing banner is kept rather than reloaded, so repeated refreshes do not stack
        // views.
        if (bannerAdView != null || bannerContainer == null) {
          return;
        }

        // Wait for layout so the container width is known
        bannerContainer.post(new Runnable() {
          @Override
          public void run() {
            createAndLoadBannerAd();
          }
        });
      }
    });
  }

  /**
   * Picks an anchored adaptive size from the container width, adds the AdView inside the
   * still-GONE container, and starts the load. The listener then shows or hides the container
   * depending on the result.
   */
  private void createAndLoadBannerAd() {
    if (bannerAdView != null || bannerContainer == null || isFinishing()) {
      return;
    }

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    int containerWidthPx = bannerContainer.getWidth();
    // An unmeasured container reports width 0, so the screen width is used instead. For example,
    // 1080 px at density 2.75 gives 392 dp (392.7 truncated), and Math.max keeps the width at
    // least 1 dp.
    int adWidthPx = containerWidthPx > 0 ? containerWidthPx : displayMetrics.widthPixels;
    int adWidthDp = Math.max(1, (int) (adWidthPx / displayMetrics.density));
    AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);

    AdView adView = new AdView(this);
    adView.setAdUnitId(BANNER_AD_UNIT_ID);
    adView.setAdSize(adSize);
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        if (bannerContainer != null) {
          bannerContainer.setVisibility(View.VISIBLE);
        }
        notifyAdEvent("banner", "loaded", null, null);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (bannerContainer != null) {
          bannerContainer.setVisibility(View.GONE);
        }
        Log.w(TAG, "Banner failed to load: " + loadAdError.getMessage());
        notifyAdEvent("banner", "failed_to_load", "message", loadAdError.getMessage());
      }

      @Override
      public void onAdImpression() {
        notifyAdEvent("banner", "impression", null, null);
      }

      @Override
      public void onAdClicked() {
        notifyAdEvent("banner", "clicked", null, null);
      }

      @Override
      public void onAdOpened() {
        notifyAdEvent("banner", "opened", null, null);
      }

      @Override
      public void onAdClosed() {
        // The banner's closed callback comes when the user returns from what a click opened, so
        // immersive mode is restored here.
        hideSystemUi();
        notifyAdEvent("banner", "closed", null, null);
      }
    });

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    bannerContainer.addView(adView, layoutParams);
    // Stored before loadAd so a refresh that arrives during loading sees a banner and does not
    // create another.
    bannerAdView = adView;
    adView.loadAd(new AdRequest.Builder().build());
  }

  /**
   * With no banner present, this only hides the container; it runs from onDestroy and when
   * banner_enabled turns false.
   */
  private void destroyBannerAd() {
    if (bannerAdView != null) {
      if (bannerContainer != null) {
        bannerContainer.removeView(bannerAdView);
      }
      bannerAdView.destroy();
      bannerAdView = null;
    }
    if (bannerContainer != null) {
      bannerContainer.setVisibility(View.GONE);
    }
  }

  private void showInterstitialAd() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The Remote Config check happens at show time, so turning a format off stops showing an
        // ad that is already loaded without discarding it.
        if (!isAdFeatureEnabled("interstitial_enabled")) {
          notifyAdEvent("interstitial", "disabled", null, null);
          return;
        }
        if (interstitialAd == null) {
          notifyAdEvent("interstitial", "not_ready", null, null);
          loadInterstitialAd();
          return;
        }

        // Page audio is muted just before showing and unmuted in both the dismiss and the
        // failed-show callbacks, so sound returns however the show ends.
        setGameMuted(true);
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            // Both end callbacks clear the used ad, then start a replacement load.
            interstitialAd = null;
            setGameMuted(false);
            hideSystemUi();
            notifyAdEvent("interstitial", "dismissed", null, null);
            loadInterstitialAd();
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;
            setGameMuted(false);
            hideSystemUi();
            Log.w(TAG, "Interstitial failed to show: " + adError.getMessage());
            notifyAdEvent("interstitial", "failed_to_show", "message", adError.getMessage());
            loadInterstitialAd();
          }

          @Override
          public void onAdShowedFullScreenContent() {
            notifyAdEvent("interstitial", "shown", null, null);
          }
        });
        interstitialAd.show(MainActivity.this);
      }
    });
  }

  private void loadRewardedAd() {
    AdRequest adRequest = new AdRequest.Builder().build();
    RewardedAd.load(this, REWARDED_AD_UNIT_ID, adRequest, new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd loadedAd) {
        rewardedAd = loadedAd;
        notifyAdEvent("rewarded", "loaded", null, null);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        rewardedAd = null;
        Log.w(TAG, "Rewarded failed to load: " + loadAdError.getMessage());
        notifyAdEvent("rewarded", "failed_to_load", "message", loadAdError.getMessage());
      }
    });
  }

  /**
   * Follows the same flow as showInterstitialAd, plus a reward callback that reports the earned
   * item to the page.
   */
  private void showRewardedAd() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isAdFeatureEnabled("rewarded_enabled")) {
          notifyAdEvent("rewarded", "disabled", null, null);
          return;
        }
        if (rewardedAd == null) {
          notifyAdEvent("rewarded", "not_ready", null, null);
          loadRewardedAd();
          return;
        }

        setGameMuted(true);
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            rewardedAd = null;
            setGameMuted(false);
            hideSystemUi();
            notifyAdEvent("rewarded", "dismissed", null, null);
            loadRewardedAd();
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            rewardedAd = null;
            setGameMuted(false);
            hideSystemUi();
            Log.w(TAG, "Rewarded failed to show: " + adError.getMessage());
            notifyAdEvent("rewarded", "failed_to_show", "message", adError.getMessage());
            loadRewardedAd();
          }

          @Override
          public void onAdShowedFullScreenContent() {
            notifyAdEvent("rewarded", "shown", null, null);
          }
        });
        rewardedAd.show(MainActivity.this, rewardItem -> {
          // The reward reaches the page as one string; for example, amount 10 and type coins give
          // "10 coins".
          notifyAdEvent("rewarded", "earned", "reward", rewardItem.getAmount() + " " + rewardItem.getType());
        });
      }
    });
  }

  /**
   * Runs a page script that prefers a page-side setMuted hook and otherwise calls enable or
   * disable on a page sound object. The script's try/catch keeps a missing or throwing page API
   * from raising an error.
   */
  private void setGameMuted(boolean muted) {
    if (webView == null) {
      return;
    }
    String script = muted
      ? "try{if(window.PuffyCatAds&&window.PuffyCatAds.setMuted){window.PuffyCatAds.setMuted(true);}else if(window.compl&&window.compl.sounds){window.compl.sounds.disable();}}catch(e){}"
      : "try{if(window.PuffyCatAds&&window.PuffyCatAds.setMuted){window.PuffyCatAds.setMuted(false);}else if(window.compl&&window.compl.sounds){window.compl.sounds.enable();}}catch(e){}";
    webView.evaluateJavascript(script, null);
  }

  // Ad features stay enabled until Remote Config defaults have been applied
  private boolean isAdFeatureEnabled(String featureKey) {
    // Example: with Remote Config set up and defaults applied, a fetched banner_enabled of false
    // makes this false. Without Firebase, or before defaults apply, it always returns true.
    return firebaseRemoteConfig == null || !remoteConfigDefaultsApplied || firebaseRemoteConfig.getBoolean(featureKey);
  }

  private void initializeFirebase() {
    try {
      FirebaseApp app;
      try {
        // getInstance throws IllegalStateException when no default app exists yet, which leads to
        // explicit initialization.
        app = FirebaseApp.getInstance();
      } catch (IllegalStateException ignored) {
        app = FirebaseApp.initializeApp(this);
      }
      // initializeApp returns null when the app has no Firebase configuration. In that case every
      // Firebase field stays null and firebaseEnabled stays false.
      if (app == null) {
        Log.i(TAG, "Firebase config not found; Firebase services are disabled.");
        return;
      }

      firebaseAnalytics = FirebaseAnalytics.getInstance(this);
      firebaseCrashlytics = FirebaseCrashlytics.getInstance();
      firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

      // These defaults switch each ad format and event logging on. The completion of
      // setDefaultsAsync, whether it succeeded or not, is what opens the Remote Config gate.
      Map<String, Object> defaults = new HashMap<>();
      defaults.put("firebase_events_enabled", true);
      defaults.put("interstitial_enabled", true);
      defaults.put("rewarded_enabled", true);
      defaults.put("banner_enabled", true);
      firebaseRemoteConfig.setDefaultsAsync(defaults).addOnCompleteListener(task -> remoteConfigDefaultsApplied = true);
      // Once the fetch ends, whether activated or failed, refreshBannerAd checks banner_enabled
      // again, which can add or remove the banner.
      firebaseRemoteConfig.fetchAndActivate()
        .addOnCompleteListener(task -> refreshBannerAd())
        .addOnFailureListener(error -> Log.w(TAG, "Remote Config fetch failed", error));

      // Set last, so a throw in any earlier step leaves Firebase logging off.
      firebaseEnabled = true;
      // If the defaults have not finished applying yet, firebase_events_enabled is not consulted
      // for this event.
      logFirebaseEvent("game_open", null);
    } catch (RuntimeException error) {
      Log.w(TAG, "Firebase initialization skipped", error);
    }
  }

  /**
   * Sends each ad outcome to Analytics as one ad_event carrying the format and status. The
   * optional key is sanitized and its value cut to 100 characters.
   */
  private void logFirebaseAdEvent(String format, String status, String key, String value) {
    Bundle params = new Bundle();
    params.putString("ad_format", format);
    params.putString("ad_status", status);
    if (key != null && value != null) {
      params.putString(sanitizeAnalyticsName(key), truncateAnalyticsValue(value));
    }
    logFirebaseEvent("ad_event", params);
    if (firebaseCrashlytics != null) {
      firebaseCrashlytics.log("Ad event: " + format + " " + status);
    }
  }

  private void logFirebaseEvent(String eventName, Bundle params) {
    if (!firebaseEnabled || firebaseAnalytics == null) {
      return;
    }
    // Once defaults are applied, a firebase_events_enabled of false silences every Analytics
    // event, both ad events and events from the page.
    if (firebaseRemoteConfig != null
      && remoteConfigDefaultsApplied
      && !firebaseRemoteConfig.getBoolean("firebase_events_enabled")) {
      return;
    }
    firebaseAnalytics.logEvent(sanitizeAnalyticsName(eventName), params);
  }

  /**
   * Turns the page's JSON object into Analytics parameters. Null, empty or blank input yields an
   * empty Bundle, and malformed JSON throws JSONException back to the bridge method.
   */
  private Bundle jsonToAnalyticsBundle(String paramsJson) throws JSONException {
    Bundle params = new Bundle();
    if (paramsJson == null || paramsJson.trim().isEmpty()) {
      return params;
    }

    JSONObject json = new JSONObject(paramsJson);
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = json.get(key);
      // Keys are cleaned before use, so two keys that clean to the same name, such as "a-b" and
      // "a_b", share one Bundle entry and the later put wins.
      String cleanKey = sanitizeAnalyticsName(key);
      // JSON nulls are skipped rather than stored.
      if (value == JSONObject.NULL) {
        continue;
      }
      // Integral JSON numbers arrive as Integer or Long and decimals as Double. Booleans become
      // the strings "true" or "false". Strings, arrays and nested objects become text cut to 100
      // characters.
      if (value instanceof Integer) {
        params.putInt(cleanKey, (Integer) value);
      } else if (value instanceof Long) {
        params.putLong(cleanKey, (Long) value);
      } else if (value instanceof Double) {
        params.putDouble(cleanKey, (Double) value);
      } else if (value instanceof Boolean) {
        params.putString(cleanKey, value.toString());
      } else {
        params.putString(cleanKey, truncateAnalyticsValue(value.toString()));
      }
    }
    return params;
  }

  // Analytics names must start with a letter and be at most 40 characters
  private String sanitizeAnalyticsName(String value) {
    // Example: "2x-score" becomes "2x_score", then "bn_2x_score" because it starts with a digit.
    // Null or empty input becomes "event".
    String clean = value == null ? "event" : value.replaceAll("[^A-Za-z0-9_]", "_");
    if (clean.isEmpty()) {
      clean = "event";
    }
    if (!Character.isLetter(clean.charAt(0))) {
      clean = "bn_" + clean;
    }
    // The 40-character cut applies after the prefix, so a prefixed long name keeps only its first
    // 37 original characters.
    return clean.length() > 40 ? clean.substring(0, 40) : clean;
  }

  private String truncateAnalyticsValue(String value) {
    if (value == null) {
      return "";
    }
    // Null becomes an empty string, and longer values keep their first 100 characters.
    return value.length() > 100 ? value.substring(0, 100) : value;
  }

  private void notifyAdEvent(String format, String status, String key, String value) {
    // Analytics logging comes first and does not depend on the WebView, so events are still logged
    // after onDestroy has cleared it.
    logFirebaseAdEvent(format, status, key, value);
    if (webView == null) {
      return;
    }
    try {
      JSONObject json = new JSONObject();
      json.put("format", format);
      json.put("status", status);
      if (key != null && value != null) {
        // The page event gets the raw key, while Analytics gets the sanitized one.
        json.put(key, value);
      }
      // JSONObject.toString escapes the strings, so the detail is a valid object literal, for
      // example {"format":"banner","status":"loaded"}.
      String script = "window.dispatchEvent(new CustomEvent('telleTiaAdEvent',{detail:" + json.toString() + "}));";
      // Posted to the WebView because ad callbacks and bridge calls can arrive on other threads.
      // The null check inside covers a WebView destroyed before the post runs.
      webView.post(new Runnable() {
        @Override
        public void run() {
          if (webView != null) {
            webView.evaluateJavascript(script, null);
          }
        }
      });
    } catch (JSONException error) {
      Log.w(TAG, "Failed to build ad event", error);
    }
  }

  /**
   * The show methods only schedule work on the UI thread; the outcome reaches the page later as ad
   * events.
   */
  private final class AdsBridge {
    @JavascriptInterface
    public void showInterstitial() {
      showInterstitialAd();
    }

    @JavascriptInterface
    public void showRewarded() {
      showRewardedAd();
    }

    @JavascriptInterface
    public boolean isInterstitialReady() {
      // Ready means the format is enabled and a loaded ad is held in the field.
      return isAdFeatureEnabled("interstitial_enabled") && interstitialAd != null;
    }

    @JavascriptInterface
    public boolean isRewardedReady() {
      return isAdFeatureEnabled("rewarded_enabled") && rewardedAd != null;
    }
  }

  private final class FirebaseBridge {
    @JavascriptInterface
    public boolean isEnabled() {
      // Reports whether Firebase setup finished, regardless of the firebase_events_enabled flag.
      return firebaseEnabled;
    }

    @JavascriptInterface
    public void logEvent(String eventName, String paramsJson) {
      try {
        // Parse errors are logged and, when Crashlytics exists, recorded there; in that case no
        // event is sent.
        logFirebaseEvent(eventName, jsonToAnalyticsBundle(paramsJson));
      } catch (JSONException error) {
        Log.w(TAG, "Invalid Firebase event params", error);
        if (firebaseCrashlytics != null) {
          firebaseCrashlytics.recordException(error);
        }
      }
    }

    @JavascriptInterface
    public boolean getRemoteBoolean(String key, boolean fallbackValue) {
      // The page's fallback is used only while Remote Config is absent or its defaults are not
      // applied. After that, a key with no value returns Remote Config's own static default, such
      // as false, not the fallback.
      if (firebaseRemoteConfig == null || !remoteConfigDefaultsApplied) {
        return fallbackValue;
      }
      return firebaseRemoteConfig.getBoolean(key);
    }

    @JavascriptInterface
    public long getRemoteLong(String key, long fallbackValue) {
      if (firebaseRemoteConfig == null || !remoteConfigDefaultsApplied) {
        return fallbackValue;
      }
      return firebaseRemoteConfig.getLong(key);
    }

    @JavascriptInterface
    public String getRemoteString(String key, String fallbackValue) {
      if (firebaseRemoteConfig == null || !remoteConfigDefaultsApplied) {
        return fallbackValue;
      }
      String value = firebaseRemoteConfig.getString(key);
      // Unlike the boolean and long getters, an empty string here counts as unset, so the fallback
      // is returned.
      return value == null || value.isEmpty() ? fallbackValue : value;
    }
  }
}

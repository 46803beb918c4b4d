package com.telletia.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. Robolectric is the host: this does the host's part for MainActivity and prints what a
 * person would see. Run it alone with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() {
    ShadowLog.stream = System.out;
    MainActivity activity = launch().get();
    WebView webView = webView(activity);
    System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("Bridges: TelleTiaAds " + (shadowOf(webView).getJavascriptInterface("TelleTiaAds") != null)
      + ", TelleTiaFirebase " + (shadowOf(webView).getJavascriptInterface("TelleTiaFirebase") != null));
    System.out.println("Splash gone: " + (root(activity).getChildCount() == 1) + ", WebView shown: " + (webView.getAlpha() == 1f));
    System.out.println("Banner shown: " + (bannerContainer(activity).getVisibility() == View.VISIBLE));
  }

  /**
   * Creates, starts and resumes MainActivity, has the WebView report index.html as loaded, and runs
   * what that set off.
   */
  static ActivityController<MainActivity> launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    finishPageLoad(webView(controller.get()));
    idle();
    return controller;
  }

  /** What a device's WebView does once the page has loaded. */
  static void finishPageLoad(WebView webView) {
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
  }

  /** Runs the main looper's posted work, animations and stand-in callbacks included. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static ViewGroup root(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0);
  }

  static ViewGroup bannerContainer(Activity activity) {
    return (ViewGroup) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(1);
  }
}

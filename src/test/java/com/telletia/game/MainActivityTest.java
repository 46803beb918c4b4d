/*
 * Drives MainActivity under Robolectric and checks what the page, the screen and the log receive.
 * Each test launches the activity, either fully through Launcher or partway through its own
 * controller chain. It calls the activity's JavaScript bridges by reflection through page(), and
 * decodes what was sent back to the page through pageSaw(), which reads the scripts kept by
 * ScriptRecordingWebView. Analytics and Crashlytics output is read back from ShadowLog by tag. Ad
 * and config callbacks arrive as posted main-looper work, so assertions about them come after
 * idle().
 */
package com.telletia.game;

import static com.telletia.game.Launcher.bannerContainer;
import static com.telletia.game.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow here makes every WebView in these tests a ScriptRecordingWebView, which
 * lets pageSaw cast the extracted shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScriptRecordingWebView.class)
public class MainActivityTest {
  /**
   * Tests compare systemUi() masked with these flags, so any extra flags the activity sets do not
   * affect the check.
   */
  private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
  /**
   * A whole event script looks like the prefix, then {"format":"banner","status":"loaded"}, then
   * the suffix; stripping both leaves the JSON detail.
   */
  private static final String EVENT_PREFIX = "window.dispatchEvent(new CustomEvent('telleTiaAdEvent',{detail:";
  private static final String EVENT_SUFFIX = "}));";

  /**
   * Kept so the lifecycle test can drive pause, stop and destroy on the same activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;

  /** Keeps every script the activity passes to the page, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class ScriptRecordingWebView extends ShadowWebView {
    /**
     * Scripts are held per WebView shadow in the order they were evaluated; pageSaw empties the
     * list.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Passing the call on keeps Robolectric's own last-script record and callback handling
      // intact.
      super.evaluateJavascript(script, callback);
    }
  }

  /**
   * MobileAds and FirebaseRemoteConfig keep static settings that some tests change before start(),
   * so both are put back after every test.
   */
  @After
  public void resetStandIns() {
    MobileAds.setLoadFailureMessage(null);
    FirebaseRemoteConfig.setServerValues(Collections.emptyMap());
  }

  /**
   * Runs setup, reports the page as loaded and idles, so launch-time ad loads and remote config
   * have already completed.
   */
  private void start() {
    use(Launcher.launch());
  }

  /**
   * Must run before page() or pageSaw(), since both read the WebView found here in the activity's
   * view tree.
   */
  private void use(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    webView = Launcher.webView(activity);
  }

  /** Calls a bridge method as the page does. */
  private Object page(String bridge, String method, Object... args) throws Exception {
    // A bridge that was never registered gives null here, and the next line then throws
    // NullPointerException.
    Object target = shadowOf(webView).getJavascriptInterface(bridge);
    // Methods are matched by name alone, so the first declared method with that name is used and
    // the arguments must fit it; return values come back boxed, hence comparisons like
    // assertEquals(false, ...).
    for (Method candidate : target.getClass().getDeclaredMethods()) {
      if (candidate.getName().equals(method)) {
        candidate.setAccessible(true);
        return candidate.invoke(target, args);
      }
    }
    // Only methods declared on the bridge's own class are searched; inherited ones are not.
    throw new NoSuchMethodException(method);
  }

  /** What reached the page since the last call: "muted", "unmuted" and events as "format status [key=value]". */
  private List<String> pageSaw() throws Exception {
    List<String> scripts = ((ScriptRecordingWebView) Shadow.extract(webView)).scripts;
    List<String> seen = new ArrayList<>();
    for (String script : scripts) {
      if (script.startsWith(EVENT_PREFIX)) {
        JSONObject detail = new JSONObject(script.substring(EVENT_PREFIX.length(), script.length() - EVENT_SUFFIX.length()));
        String event = detail.getString("format") + " " + detail.getString("status");
        // At most one extra key is reported: names() index 2, using the key order the JSONObject
        // keeps, e.g. message=no fill.
        if (detail.length() > 2) {
          String key = detail.names().getString(2);
          event += " " + key + "=" + detail.getString(key);
        }
        seen.add(event);
      } else {
        // Every non-event script is taken as a mute call: containing setMuted(true) gives "muted",
        // anything else gives "unmuted".
        seen.add(script.contains("setMuted(true)") ? "muted" : "unmuted");
      }
    }
    // Clearing the list means each call returns only what arrived since the previous call.
    scripts.clear();
    return seen;
  }

  private static List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  private static String lastAnalyticsEvent() {
    List<String> events = logs("FirebaseAnalytics");
    // Throws IndexOutOfBoundsException when nothing has been logged under the tag.
    return events.get(events.size() - 1);
  }

  private int systemUi() {
    return activity.getWindow().getDecorView().getSystemUiVisibility();
  }

  // Jobs

  @Test
  public void startBuildsTheScreenAndLoadsThePageWithBothBridges() {
    // Without page-finished or idle, this shows the state before load: the page is transparent,
    // the splash is still a second child, and the banner is hidden.
    use(Robolectric.buildActivity(MainActivity.class).create().start().resume());
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(shadowOf(webView).getJavascriptInterface("TelleTiaAds"));
    assertNotNull(shadowOf(webView).getJavascriptInterface("TelleTiaFirebase"));
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertEquals(0f, webView.getAlpha(), 0f);
    assertEquals(2, Launcher.root(activity).getChildCount());
    assertEquals(View.GONE, bannerContainer(activity).getVisibility());
    assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);
  }

  @Test
  public void pageFinishedFadesThePageInAndRemovesTheSplashOnce() {
    // setup() without Launcher.launch, so the test controls how many page-finished reports arrive
    // before and after idling.
    use(Robolectric.buildActivity(MainActivity.class).setup());
    Launcher.finishPageLoad(webView);
    Launcher.finishPageLoad(webView);
    idle();
    assertEquals(1, Launcher.root(activity).getChildCount());
    assertEquals(1f, webView.getAlpha(), 0f);
    Launcher.finishPageLoad(webView);
    idle();
    // A third report after the splash is gone still leaves exactly one child.
    assertEquals(1, Launcher.root(activity).getChildCount());
  }

  @Test
  public void bannerShowsWhenLoadedAndReportsItsEvents() throws Exception {
    start();
    assertEquals(View.VISIBLE, bannerContainer(activity).getVisibility());
    assertEquals(1, bannerContainer(activity).getChildCount());
    // Launch idled, so the banner's posted loaded and impression events have already arrived.
    List<String> seen = pageSaw();
    assertTrue(seen.toString(), seen.containsAll(List.of("banner loaded", "banner impression")));
    // The flags are cleared first, so the final assertion shows that the activity set immersive
    // mode again after the ad closed.
    activity.getWindow().getDecorView().setSystemUiVisibility(0);
    bannerContainer(activity).getChildAt(0).performClick();
    // Clicked and opened come inside the click, but closed is posted, so the looper must run.
    idle();
    assertEquals(List.of("banner clicked", "banner opened", "banner closed"), pageSaw());
    assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);
  }

  @Test
  public void interstitialMutesShowsUnmutesAndLoadsTheNext() throws Exception {
    start();
    // Drops the launch events so that only the show sequence is compared.
    pageSaw();
    page("TelleTiaAds", "showInterstitial");
    // Muting happens inside the show call itself; the ad callbacks wait for idle().
    assertEquals(List.of("muted"), pageSaw());
    activity.getWindow().getDecorView().setSystemUiVisibility(0);
    idle();
    assertEquals(List.of("interstitial shown", "unmuted", "interstitial dismissed", "interstitial loaded"), pageSaw());
    assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);
    // After dismissal a new load completes and reaches Analytics; string params are quoted in the
    // log line.
    assertEquals("ad_event ad_format=\"interstitial\" ad_status=\"loaded\"", lastAnalyticsEvent());
  }

  @Test
  public void rewardedReportsTheRewardAsAmountAndType() throws Exception {
    start();
    pageSaw();
    page("TelleTiaAds", "showRewarded");
    idle();
    // The reward is reported between shown and unmute as amount then type, e.g. 10 and coins.
    assertEquals(List.of("muted", "rewarded shown", "rewarded earned reward=10 coins", "unmuted", "rewarded dismissed",
      "rewarded loaded"), pageSaw());
  }

  @Test
  public void adsAreReadyOnlyOnceLoaded() throws Exception {
    use(Robolectric.buildActivity(MainActivity.class).create().start().resume());
    // Before idle() the posted load callbacks have not run, so neither ad is ready.
    assertEquals(false, page("TelleTiaAds", "isInterstitialReady"));
    assertEquals(false, page("TelleTiaAds", "isRewardedReady"));
    idle();
    assertEquals(true, page("TelleTiaAds", "isInterstitialReady"));
    assertEquals(true, page("TelleTiaAds", "isRewardedReady"));
  }

  @Test
  public void firebaseStartsWithGameOpen() throws Exception {
    start();
    assertEquals(true, page("TelleTiaFirebase", "isEnabled"));
    assertEquals("game_open", logs("FirebaseAnalytics").get(0));
  }

  @Test
  public void remoteSwitchesTurnOffAdsAndEvents() throws Exception {
    // The values become the strings "false", and the getters parse them as booleans.
    FirebaseRemoteConfig.setServerValues(Map.of("banner_enabled", false, "interstitial_enabled", false,
      "rewarded_enabled", false, "firebase_events_enabled", false));
    start();
    assertEquals(View.GONE, bannerContainer(activity).getVisibility());
    assertEquals(0, bannerContainer(activity).getChildCount());
    assertTrue(pageSaw().contains("banner disabled"));
    page("TelleTiaAds", "showInterstitial");
    page("TelleTiaAds", "showRewarded");
    idle();
    assertEquals(List.of("interstitial disabled", "rewarded disabled"), pageSaw());
    assertEquals(false, page("TelleTiaAds", "isInterstitialReady"));
    assertEquals(false, page("TelleTiaAds", "isRewardedReady"));
    page("TelleTiaFirebase", "logEvent", "menu", null);
    // The page's menu event is dropped, so game_open from launch stays the last analytics line.
    assertEquals("game_open", lastAnalyticsEvent());
  }

  @Test
  public void consoleMessagesAreLoggedAndErrorsReachCrashlytics() {
    start();
    // Clearing the log leaves only the two console lines for the assertions.
    ShadowLog.clear();
    shadowOf(webView).getWebChromeClient().onConsoleMessage(
      new ConsoleMessage("hello", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
    shadowOf(webView).getWebChromeClient().onConsoleMessage(
      new ConsoleMessage("boom", "index.html", 7, ConsoleMessage.MessageLevel.ERROR));
    assertEquals(List.of("hello -- index.html:3", "boom -- index.html:7"), logs("TelleTiaWebView"));
    // Only the ERROR-level message is passed to Crashlytics.
    assertEquals(List.of("WebView error: boom"), logs("FirebaseCrashlytics"));
  }

  @Test
  public void lifecycleReachesTheWebViewAndBackWalksItsHistory() {
    start();
    activity.getWindow().getDecorView().setSystemUiVisibility(0);
    // Regaining window focus must apply the immersive flags again.
    activity.onWindowFocusChanged(true);
    assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);

    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    // When history exists, back goes back in the WebView and the activity does not finish.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    controller.pause();
    assertTrue(shadowOf(webView).wasOnPauseCalled());
    controller.stop().destroy();
    assertTrue(shadowOf(webView).wasDestroyCalled());
    // Destroy empties and hides the banner container.
    assertEquals(0, bannerContainer(activity).getChildCount());
    assertEquals(View.GONE, bannerContainer(activity).getVisibility());
  }

  // The rules the jobs rest on

  @Test
  public void pageEventsReachAnalyticsWithTypedParams() throws Exception {
    start();
    // 120 characters long, so it shows the 100-character cut on string values.
    String nested = "{\"text\":\"" + "x".repeat(120) + "\"}";
    page("TelleTiaFirebase", "logEvent", "score",
      "{\"int\":5,\"long\":5000000000,\"double\":1.5,\"won\":true,\"none\":null,\"nested\":" + nested + "}");
    // Keys come sorted. The nested object arrives as its JSON text cut to 100 characters, null is
    // dropped, true becomes the string "true", and 5000000000 exceeds int so it is logged as a
    // long.
    assertEquals("score double=1.5 int=5 long=5000000000L nested=\"" + nested.substring(0, 100) + "\" won=\"true\"",
      lastAnalyticsEvent());
    page("TelleTiaFirebase", "logEvent", "menu", "  ");
    // Whitespace-only params log the bare name.
    assertEquals("menu", lastAnalyticsEvent());

    page("TelleTiaFirebase", "logEvent", "broken", "{not json");
    // Unparsable params log no event; the JSONException goes to Crashlytics as a non-fatal.
    assertEquals("menu", lastAnalyticsEvent());
    assertTrue(logs("TelleTiaAds").contains("Invalid Firebase event params"));
    List<String> crashlytics = logs("FirebaseCrashlytics");
    assertTrue(crashlytics.get(crashlytics.size() - 1).startsWith("Non-fatal: org.json.JSONException"));
  }

  @Test
  public void eventNamesAreCleanedForAnalytics() throws Exception {
    start();
    page("TelleTiaFirebase", "logEvent", "1st-level", "{\"2nd key\":1}");
    // A name starting with a digit gets bn_, and non-word characters become underscores: 1st-level
    // becomes bn_1st_level.
    assertEquals("bn_1st_level bn_2nd_key=1", lastAnalyticsEvent());
    page("TelleTiaFirebase", "logEvent", "9".repeat(45), null);
    // 45 nines become bn_ plus 37 nines, which is 40 characters in all.
    assertEquals("bn_" + "9".repeat(37), lastAnalyticsEvent());
    page("TelleTiaFirebase", "logEvent", null, null);
    assertEquals("event", lastAnalyticsEvent());
    page("TelleTiaFirebase", "logEvent", "", null);
    // Both null and empty names are logged as event, giving two such lines.
    assertEquals(2, Collections.frequency(logs("FirebaseAnalytics"), "event"));
  }

  @Test
  public void remoteValuesFallBackUntilDefaultsAreAppliedThenComeFromTheServer() throws Exception {
    FirebaseRemoteConfig.setServerValues(Map.of("hard_mode", true, "level_count", 12, "greeting", "hi"));
    // create() alone, with no idle, so defaults and fetched values are not in place yet and each
    // getter returns its fallback.
    use(Robolectric.buildActivity(MainActivity.class).create());
    assertEquals(false, page("TelleTiaFirebase", "getRemoteBoolean", "hard_mode", false));
    assertEquals(7L, page("TelleTiaFirebase", "getRemoteLong", "level_count", 7L));
    assertEquals("fallback", page("TelleTiaFirebase", "getRemoteString", "greeting", "fallback"));
    idle();
    assertEquals(true, page("TelleTiaFirebase", "getRemoteBoolean", "hard_mode", false));
    assertEquals(12L, page("TelleTiaFirebase", "getRemoteLong", "level_count", 7L));
    assertEquals("hi", page("TelleTiaFirebase", "getRemoteString", "greeting", "fallback"));
    // banner_enabled is not on the server but reads true, so it comes from the defaults.
    assertEquals(true, page("TelleTiaFirebase", "getRemoteBoolean", "banner_enabled", false));
    assertEquals(false, page("TelleTiaFirebase", "getRemoteBoolean", "unknown", true));
    // Once config is in place, a missing key reads as "": that parses to false and makes
    // Long.parseLong fail, giving 0, while strings still use the fallback.
    assertEquals(0L, page("TelleTiaFirebase", "getRemoteLong", "unknown", 7L));
    assertEquals("fallback", page("TelleTiaFirebase", "getRemoteString", "unknown", "fallback"));
  }

  @Test
  public void failedLoadsHideTheBannerAndShowingThenStartsANewLoad() throws Exception {
    // Set before start(), so the banner, interstitial and rewarded loads all fail with this
    // message.
    MobileAds.setLoadFailureMessage("no fill");
    start();
    assertEquals(View.GONE, bannerContainer(activity).getVisibility());
    assertTrue(pageSaw().containsAll(List.of("banner failed_to_load message=no fill",
      "interstitial failed_to_load message=no fill", "rewarded failed_to_load message=no fill")));
    MobileAds.setLoadFailureMessage(null);
    page("TelleTiaAds", "showInterstitial");
    idle();
    // Showing with no ad reports not_ready and starts a new load, which now succeeds.
    assertEquals(List.of("interstitial not_ready", "interstitial loaded"), pageSaw());
  }

  @Test
  public void anAdShownTwiceFailsToShowAndUnmutes() throws Exception {
    start();
    pageSaw();
    page("TelleTiaAds", "showInterstitial");
    // The second call shows the same ad again, which fails with "The ad has already been shown.";
    // the expected list fixes the order of mutes, callbacks and both reloads.
    page("TelleTiaAds", "showInterstitial");
    idle();
    assertEquals(List.of("muted", "muted", "unmuted", "interstitial shown", "unmuted",
      "interstitial failed_to_show message=The ad has already been shown.", "interstitial dismissed",
      "interstitial loaded", "interstitial loaded"), pageSaw());
  }
}

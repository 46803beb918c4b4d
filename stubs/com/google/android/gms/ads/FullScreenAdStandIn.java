// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network and no real ads.
package com.google.android.gms.ads;

/** What the interstitial and rewarded stand-ins share: an ad shows once, then the user closes it. */
public abstract class FullScreenAdStandIn {
  private FullScreenContentCallback callback;
  private boolean shown;

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  /** Reports shown, then the reward (if any), then dismissed; an ad shown before fails to show. */
  protected void present(Runnable reward) {
    FullScreenContentCallback target = callback;
    boolean shownBefore = shown;
    shown = true;
    MobileAds.post(() -> {
      if (target == null) {
        return;
      }
      if (shownBefore) {
        target.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
        return;
      }
      target.onAdShowedFullScreenContent();
      if (reward != null) {
        reward.run();
      }
      // The user closes the ad after it has been seen.
      MobileAds.post(target::onAdDismissedFullScreenContent);
    });
  }
}

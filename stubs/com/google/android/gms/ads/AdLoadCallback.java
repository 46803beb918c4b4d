// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network and no real ads.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
  public void onAdLoaded(AdT ad) {
  }

  public void onAdFailedToLoad(LoadAdError loadAdError) {
  }

  /** Stand-in only: delivers the ad later, or the failure that a test switched on. */
  public final void deliver(AdT ad) {
    MobileAds.post(() -> {
      LoadAdError error = MobileAds.loadError();
      if (error != null) {
        onAdFailedToLoad(error);
      } else {
        onAdLoaded(ad);
      }
    });
  }
}

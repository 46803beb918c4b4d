// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network and no real ads.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Every rewarded ad gives the same reward: 10 coins. */
public class RewardedAd extends FullScreenAdStandIn {
  private static final RewardItem REWARD = new RewardItem() {
    @Override
    public int getAmount() {
      return 10;
    }

    @Override
    public String getType() {
      return "coins";
    }
  };

  public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
    callback.deliver(new RewardedAd());
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    present(() -> listener.onUserEarnedReward(REWARD));
  }
}

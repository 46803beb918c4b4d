// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network and no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A banner: a plain solid bar of its size's height with the word "Ad". */
public class AdView extends View {
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private AdSize adSize;
  private AdListener adListener = new AdListener() {
  };
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
    textPaint.setColor(0xffffffff);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    // A tap opens the ad; the user comes back from it later.
    setOnClickListener(view -> {
      adListener.onAdClicked();
      adListener.onAdOpened();
      MobileAds.post(() -> adListener.onAdClosed());
    });
  }

  public void setAdUnitId(String adUnitId) {
    // The stand-in serves every ad unit alike.
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest adRequest) {
    MobileAds.post(() -> {
      if (destroyed) {
        return;
      }
      LoadAdError error = MobileAds.loadError();
      if (error != null) {
        adListener.onAdFailedToLoad(error);
        return;
      }
      adListener.onAdLoaded();
      adListener.onAdImpression();
    });
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
    destroyed = true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension(
      resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
      resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(0xff2e7d32);
    canvas.drawText("Ad", getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
  }
}

/*
 * Stand-in for the Start.io ad SDK's Banner: a plain placeholder strip. Once it is shown in a
 * window it tells its listener that an ad was received; showBanner and hideBanner show and hide
 * it.
 */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class Banner extends TextView {
  private final BannerListener listener;

  public Banner(Context context, BannerListener listener) {
    super(context);
    this.listener = listener;
    setText("Advertisement");
    setGravity(Gravity.CENTER);
    setTextColor(0xff203a32);
    setBackgroundColor(0xffe8e2c8);
    setMinimumHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    setMinimumWidth(Math.round(320 * context.getResources().getDisplayMetrics().density));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    post(() -> listener.onReceiveAd(this));
  }

  public void showBanner() {
    setVisibility(VISIBLE);
  }

  public void hideBanner() {
    setVisibility(GONE);
  }
}

/*
 * Stand-in for the Start.io ad SDK's StartAppSDK: only the members MainActivity calls. Ad services
 * are not rebuilt here; init just runs the callback so the app's ad path can go on.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
  private StartAppSDK() {}

  public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {}

  public static void setTestAdsEnabled(boolean enabled) {}

  public static InitParams initParams(Context context, String appId) {
    return new InitParams();
  }

  public static final class InitParams {
    private Runnable callback;

    public InitParams setReturnAdsEnabled(boolean enabled) {
      return this;
    }

    public InitParams setCallback(Runnable value) {
      callback = value;
      return this;
    }

    public void init() {
      if (callback != null) callback.run();
    }
  }
}

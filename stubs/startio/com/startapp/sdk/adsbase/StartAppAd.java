/*
 * Stand-in for the Start.io ad SDK's interstitial, StartAppAd: only the members MainActivity
 * calls. loadAd reports the ad received and makes it ready; showAd reports it displayed and then
 * hidden, and it is not ready again until the next load.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
  public enum AdMode { FULLPAGE }

  private boolean ready;

  public StartAppAd(Context context) {}

  public static void disableSplash() {}

  public static void disableAutoInterstitial() {}

  public void loadAd(AdMode mode, AdEventListener listener) {
    ready = true;
    listener.onReceiveAd(this);
  }

  public boolean isReady() {
    return ready;
  }

  public boolean showAd(AdDisplayListener listener) {
    if (!ready) {
      listener.adNotDisplayed(this);
      return false;
    }
    ready = false;
    listener.adDisplayed(this);
    listener.adHidden(this);
    return true;
  }
}

/*
 * Covers ad consent, ad config reads and interstitial pacing in MainActivity. Each test can set
 * the ad config that LibraryServer serves and the stored consent before Screen.start, so the first
 * launch already sees them. Later config reads are made to happen by moving the main looper's
 * clock past a minute and settling the network and thumbs pools. The assertions read
 * MainActivity's own fields (sdkReady, adEnabled, ads, downloadCredits, lastAd, interstitial) as
 * well as the texts and dialogs on screen. The @After method restores the config from disk,
 * because LibraryServer.FILES is static and outlives a test.
 */
package com.renvador.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.DownloadService;
import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
  static final String CONFIG = "/app-assets/native-config.json";

  /** Serves this ad config from the server stand-in's data. */
  static void config(String json) throws Exception {
    LibraryServer.start();
    // A null config deletes the entry, so the next read finds nothing to load;
    // disabledOrFailedConfigTurnsAdsOff relies on this for its failed read.
    if (json == null) LibraryServer.FILES.remove(CONFIG);
    else LibraryServer.FILES.put(CONFIG, json.getBytes(StandardCharsets.UTF_8));
  }

  static void consent(String value) {
    // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the value is stored before the
    // activity that reads it is launched.
    RuntimeEnvironment.getApplication().getSharedPreferences("native_library_v2", 0).edit().putString("adConsent", value).commit();
  }

  /** Lets the clock run past the config read throttle, then reads the config as the minute tick does. */
  static void nextConfigRead(MainActivity activity) throws Exception {
    // Sixty-one seconds is one second past a minute. idleFor advances the looper clock and runs
    // whatever falls due in that span; settle then waits for the pool work the read started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    Start.settle(activity.network, activity.thumbs);
  }

  @After
  public void servedConfigBack() throws Exception {
    // Re-reads the config from the served folder so that a config removed or replaced by one test
    // is not what the next test sees.
    LibraryServer.FILES.put(CONFIG, Files.readAllBytes(new File(LibraryServer.FOLDER, "app-assets/native-config.json").toPath()));
  }

  @Test
  public void consentStartsAdsWithBannerOffTheBox() throws Exception {
    config("{\"enabled\": true, \"banner\": true}");
    MainActivity activity = Screen.start();
    // With no stored consent, the launch shows the consent dialog, and Screen.click looks in shown
    // dialogs before the window.
    Screen.click(activity, "I am 18+; allow ads");
    assertTrue(activity.sdkReady);
    assertEquals(View.VISIBLE, activity.ads.getVisibility());
    assertTrue(Screen.texts(activity).contains("Advertisement"));
    // The banner is hidden on the Box screen and shown again on Home.
    Screen.click(activity, "Box");
    assertEquals(View.GONE, activity.ads.getVisibility());
    Screen.click(activity, "Home");
    assertEquals(View.VISIBLE, activity.ads.getVisibility());
  }

  @Test
  public void refusalIsStoredAndNotAskedAgain() throws Exception {
    config("{\"enabled\": true, \"banner\": true}");
    MainActivity activity = Screen.start();
    Screen.click(activity, "Continue without ads");
    // After a refusal, a later config read must not raise a second dialog, so only the first one
    // is ever counted.
    nextConfigRead(activity);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertFalse(activity.sdkReady);
    assertEquals(View.GONE, activity.ads.getVisibility());
  }

  @Test
  public void disabledOrFailedConfigTurnsAdsOff() throws Exception {
    // A stored "limited" consent skips the dialog, which is why no dialog is shown anywhere in
    // this test.
    consent("limited");
    config("{\"enabled\": true, \"banner\": true}");
    MainActivity activity = Screen.start();
    assertEquals(View.VISIBLE, activity.ads.getVisibility());
    config(null);
    nextConfigRead(activity);
    assertFalse(activity.adEnabled);
    assertEquals(View.GONE, activity.ads.getVisibility());
    config("{\"enabled\": false, \"banner\": true}");
    nextConfigRead(activity);
    assertEquals(View.GONE, activity.ads.getVisibility());
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }

  /** Downloads these resources through MainActivity and lets the download service finish them. */
  static void download(MainActivity activity, String... slugs) throws Exception {
    for (String slug : slugs) {
      // The minimal resource JSON that startDownload is given here: a slug, a title and a file
      // whose extension is pdf.
      activity.startDownload(new JSONObject().put("slug", slug).put("title", slug).put("file", new JSONObject().put("extension", "pdf")));
    }
    // Runs the queued downloads; settle then lets the activity finish handling their completion.
    DownloadService.run();
    Start.settle(activity.network, activity.thumbs);
  }

  @Test
  public void interstitialNeedsThreeDownloadsAndTwoMinutes() throws Exception {
    consent("limited");
    // The config asks for an ad after every download, 10 seconds apart. The assertions below
    // expect at least three downloads and two minutes between ads, so the served values are not
    // what decides the pacing.
    config("{\"enabled\": true, \"interstitialEveryDownloads\": 1, \"minimumIntervalSeconds\": 10}");
    MainActivity activity = Screen.start();
    // One hundred twenty-one seconds from launch, so the two-minute gap is already over before the
    // first download.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
    Start.settle(activity.network, activity.thumbs);
    download(activity, "p7-science-notes-term-one");
    assertEquals("never fewer than three downloads", 1, activity.downloadCredits);
    download(activity, "s4-mathematics-notes-term-1-2025", "ple-english-revision-paper-2025");
    assertEquals(0, activity.downloadCredits);
    // Three downloads use up the credits and show an ad, so lastAd becomes the current clock and
    // the credit count resets to 0.
    assertEquals(SystemClock.elapsedRealtime(), activity.lastAd);
    assertTrue("the next ad is loaded", activity.interstitial.isReady());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    Start.settle(activity.network, activity.thumbs);
    // Only 61 seconds have passed since the last ad, so all three of these downloads stay as
    // credits and no ad is shown.
    download(activity, "introduction-to-statistics", "p7-holiday-mathematics-practice", "p6-integrated-science-notes-term-2-2024");
    assertEquals("never within two minutes of the last ad", 3, activity.downloadCredits);
  }
}

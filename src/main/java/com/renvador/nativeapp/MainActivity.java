/*
 * Builds a native client for a remote learning-resource library, drawing every screen in code into
 * one scrolling column that sits between a header and a bottom tab bar. Each screen method calls
 * page(), which bumps a generation counter. Async callbacks compare the generation they captured
 * with the current one and drop results for screens the user has already left. Requests go through
 * LibraryApi on a three-thread pool and return on the UI thread, while thumbnails use a second
 * pool and an in-memory LRU cache. Downloads go to DownloadBox and are polled by a 2.5-second
 * heartbeat and the system download-complete broadcast; completed downloads earn credits toward a
 * full-page ad, gated by remote config and stored consent.
 */
package com.renvador.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes: onActivityResult tells the PDF preview (OPEN_PDF) from the document picker
     * (PICK_PDF), and onRequestPermissionsResult matches the storage request by STORAGE.
     */
    static final int OPEN_PDF = 701, PICK_PDF = 702, STORAGE = 703;
    /**
     * Theme colours are plain mutable fields because applyUi overwrites them from the remote UI
     * file; views already built keep the old colours until their screen is rebuilt.
     */
    int GREEN = 0xff1c5744, INK = 0xff203a32, MUTED = 0xff606e65;
    int BG = 0xfffbfaf6, WHITE = 0xffffffff, BORDER = 0xffe0e5dc, SOFT = 0xffedf2e9, HERO = 0xfff1f3e9;
    /**
     * root stacks header, main, ads and nav vertically; content is the scrolling column that
     * page() replaces, while results and downloadRows are inner lists that search and the Box fill
     * incrementally.
     */
    LinearLayout root, header, nav, content, results, downloadRows, ads, body;
    FrameLayout main;
    ScrollView scroll;
    SharedPreferences prefs;
    LibraryApi api;
    DownloadBox box;
    /**
     * home caches the last /api/home payload so showHome can draw at once; taxonomy supplies
     * levels, classes, subjects, types, terms and years for selectors; pendingDownload holds an
     * item waiting on the storage permission answer.
     */
    JSONObject home, taxonomy, ui, currentResource, pendingDownload;
    /**
     * Key of the visible view; buildNav highlights the tab whose key matches, and back(),
     * eligibleScreen and the Box refresh paths all branch on it.
     */
    String screen = "home";
    /**
     * generation rises on every page() call; resultPage and totalPages track search paging;
     * downloadCredits counts completed downloads since the last interstitial, compared against
     * adEvery.
     */
    int generation = 0, resultPage = 0, totalPages = 0, downloadCredits = 0, adEvery = 3;
    int adSeconds = 120;
    /**
     * lastAd starts at creation time, so no interstitial can appear until adSeconds have passed
     * after launch; adReadAt of 0 means the ad config has never been read.
     */
    long adReadAt = 0, lastAd = SystemClock.elapsedRealtime();
    /**
     * The busy flags keep a second refresh from starting while one is still running; foreground
     * follows onResume/onPause, and dead is set in onDestroy and checked by timers and async
     * callbacks.
     */
    boolean boxRefreshBusy = false, downloadRefreshBusy = false, foreground = false, dead = false;
    boolean adEnabled = false, bannerRequested = false, sdkReady = false, sdkStarting = false, bannerLoaded = false, adConsentPrompt = false;
    View more;
    Banner banner;
    StartAppAd interstitial;
    boolean showingSaved = false, detailHeader = false;
    EditText searchInput;
    TextView resultCount;
    /**
     * Current search filter; showSearch stores a copy of the requested filter here, so dialogs and
     * closures that edit their own copies do not change what the visible list was loaded with.
     */
    Filter filter = new Filter();
    /**
     * Two separate fixed pools of three threads, so slow thumbnail downloads cannot queue ahead of
     * page data requests.
     */
    final ExecutorService network = Executors.newFixedThreadPool(3), thumbs = Executors.newFixedThreadPool(3);
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The cache is bounded by bitmap bytes rather than entry count, because sizeOf returns each
     * bitmap's allocation size; about 12 MiB of decoded images fit before the least recently used
     * ones are evicted.
     */
    final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12 * 1024 * 1024) { protected int sizeOf(String k, Bitmap v) { return v.getAllocationByteCount(); } };
    /**
     * Reposts itself every 2.5 seconds until dead; while the activity is in front it polls
     * download completion and, on the Downloads tab of the Box, refreshes the status labels in
     * place.
     */
    final Runnable heartbeat = new Runnable() { public void run() {
        if (dead) return;
        if (foreground) { refreshDownloads(); if ("box".equals(screen) && !showingSaved) updateBoxStatuses(); }
        handler.postDelayed(this, 2500);
    } };
    /**
     * Runs every minute; readAdSettings applies its own 50-second throttle, so each tick usually
     * triggers one config read while in the foreground.
     */
    final Runnable adTick = new Runnable() { public void run() {
        if (dead) return;
        if (foreground) readAdSettings();
        handler.postDelayed(this, 60000);
    } };
    /**
     * Rebuilds the screen that opened a detail view; back() runs it once and clears it, and it is
     * set only by the detail, diagram and article screens.
     */
    Runnable detailBack;
    /**
     * Does the same work as the heartbeat when the system reports a finished download, so Box
     * statuses update without waiting for the next poll.
     */
    final BroadcastReceiver downloadReceiver = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())) { refreshDownloads(); if ("box".equals(screen) && !showingSaved) updateBoxStatuses(); } } };
    /**
     * Task may throw; async routes any exception to the failure callback on the UI thread.
     */
    interface Result<T> { void accept(T value); }
    interface Task<T> { T run() throws Exception; }
    interface Selection { void selected(String slug); }
    /**
     * Maps download ids to the status TextViews of the current Box list, letting updateBoxStatuses
     * change text in place without rebuilding rows; cleared whenever the list is rebuilt.
     */
    Map<Long, TextView> statusLabels = new HashMap<>();

    /**
     * Converts density-independent pixels to pixels and rounds, for example 16dp at density 2.75
     * gives 44 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Returns the value unchanged because TextView.setTextSize(float) already treats its argument
     * as sp.
     */
    int sp(int value) { return value; }
    LinearLayout col() { LinearLayout o = new LinearLayout(this); o.setOrientation(LinearLayout.VERTICAL); return o; }
    LinearLayout row() { LinearLayout o = new LinearLayout(this); o.setOrientation(LinearLayout.HORIZONTAL); o.setGravity(Gravity.CENTER_VERTICAL); return o; }
    /**
     * Non-negative sizes are converted from dp, while negative values pass through unchanged, so
     * -1 and -2 keep their meaning as MATCH_PARENT and WRAP_CONTENT, as in lp(-1, 64) for a
     * full-width 64dp bar.
     */
    LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w >= 0 ? dp(w) : w, h >= 0 ? dp(h) : h); }
    LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); }
    /**
     * Rounded rectangle background; a stroke colour of 0 means no border, and a fill of 0 is fully
     * transparent, which the nav pill relies on for inactive tabs.
     */
    GradientDrawable shape(int fill, int radius, int stroke) { GradientDrawable s = new GradientDrawable(); s.setColor(fill); s.setCornerRadius(dp(radius)); if (stroke != 0) s.setStroke(dp(1), stroke); return s; }
    TextView text(String value, int size, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp(size)); t.setTextColor(color); t.setIncludeFontPadding(false); t.setLineSpacing(dp(2), 1f); if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return t; }
    TextView muted(String value, int size) { return text(value, size, MUTED, false); }
    TextView title(String value, int size) { return text(value, size, INK, true); }
    void gap(LinearLayout parent, int height) { parent.addView(new View(this), lp(1, height)); }
    void pad(View view, int value) { view.setPadding(dp(value), dp(value), dp(value), dp(value)); }
    void line(LinearLayout parent) { View v = new View(this); v.setBackgroundColor(BORDER); parent.addView(v, new LinearLayout.LayoutParams(-1, dp(1))); }
    void add(LinearLayout parent, View child) { parent.addView(child, lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT)); }
    void block(LinearLayout parent, View child, int topDp) { LinearLayout.LayoutParams p = lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(topDp); parent.addView(child, p); }

    /**
     * Clickable text used as a button: primary is filled with GREEN and has white text, secondary
     * is white with GREEN text and a border; the 46dp minimum height keeps it an easy touch
     * target.
     */
    TextView action(String label, boolean primary, Runnable code) {
        TextView t = text(label, 14, primary ? WHITE : GREEN, true);
        t.setGravity(Gravity.CENTER); t.setMinHeight(dp(46)); t.setPadding(dp(13), dp(10), dp(13), dp(10));
        t.setBackground(shape(primary ? GREEN : WHITE, 10, primary ? 0 : BORDER));
        t.setClickable(true); t.setFocusable(true); t.setOnClickListener(view -> code.run()); return t;
    }

    /**
     * Icon-only button whose label goes into the content description so accessibility services can
     * announce it.
     */
    LinearLayout iconButton(String icon, String label, Runnable code) {
        LinearLayout o = row(); o.setGravity(Gravity.CENTER); o.setMinimumWidth(dp(46)); o.setMinimumHeight(dp(46));
        o.setContentDescription(label); o.setFocusable(true); o.setClickable(true); o.addView(new NativeIcon(this, icon, GREEN), lp(23, 23));
        o.setOnClickListener(v -> code.run()); return o;
    }

    LinearLayout card() { LinearLayout o = col(); o.setBackground(shape(WHITE, 14, BORDER)); return o; }

    /**
     * Never returns null: a null source or a missing key gives a fresh empty array, so callers can
     * loop over the result without checks.
     */
    JSONArray arr(JSONObject source, String key) { JSONArray a = source == null ? null : source.optJSONArray(key); return a == null ? new JSONArray() : a; }
    String name(JSONObject source, String key) { return LibraryApi.name(source, key); }
    /**
     * Skips entries that are not JSON objects, so a malformed array item is silently left out
     * instead of failing the render.
     */
    List<JSONObject> objects(JSONArray source) { ArrayList<JSONObject> out = new ArrayList<>(); for (int i = 0; i < source.length(); i++) { JSONObject o = source.optJSONObject(i); if (o != null) out.add(o); } return out; }
    String str(JSONObject source, String key) { return LibraryApi.text(source, key); }
    /**
     * Drops null and empty parts before joining, for example join("P7", "", "Science") gives "P7
     * ·  Science", and all-empty input gives "".
     */
    String join(String... parts) { ArrayList<String> out = new ArrayList<>(); for (String p : parts) if (p != null && !p.isEmpty()) out.add(p); return TextUtils.join("  ·  ", out); }
    /**
     * Zero or negative sizes give an empty string that join then drops; 1536 bytes gives "2 KB",
     * and 3,145,728 bytes gives "3.0 MB".
     */
    String size(long bytes) { if (bytes <= 0) return ""; if (bytes < 1024) return bytes + " B"; if (bytes < 1024*1024) return String.format(Locale.US, "%.0f KB", bytes / 1024d); return String.format(Locale.US, "%.1f MB", bytes / 1048576d); }

    void alert(String message) { new AlertDialog.Builder(this).setTitle("StudyShelf").setMessage(message).setPositiveButton("OK", null).show(); }
    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    <T> void async(Task<T> task, Result<T> success, Result<Exception> failure) {
        // Runs the task on the network pool and posts the result or exception back to the UI
        // thread; the dead check only stops callbacks after destruction, so each caller still
        // compares its own generation.
        network.execute(() -> {
            try { T result = task.run(); runOnUiThread(() -> { if (!dead) success.accept(result); }); }
            catch (Exception e) { runOnUiThread(() -> { if (!dead) failure.accept(e); }); }
        });
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // prefs keeps the saved-resources JSON under "saved" and the ad choice under "adConsent".
        prefs = getSharedPreferences("native_library_v2", MODE_PRIVATE); api = new LibraryApi(this); box = new DownloadBox(this);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = col(); root.setBackgroundColor(BG); setContentView(root);
        // Pads the root by the system bars, display cutout and keyboard so the header, nav and
        // inputs are not drawn under them; API 30 and later use typed insets, older versions use
        // the system window insets.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets inset = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        header = row(); header.setBackgroundColor(0xfffffefa); header.setPadding(dp(8), dp(6), dp(8), dp(6));
        // The header is fixed at 64dp, and main takes weight 1, so it fills whatever height the
        // header, divider, ad row and nav leave.
        root.addView(header, lp(-1, 64)); line(root);
        main = new FrameLayout(this); root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1));
        // The ad row starts hidden; only updateBanner makes it visible.
        ads = row(); ads.setGravity(Gravity.CENTER); ads.setBackgroundColor(WHITE); ads.setVisibility(View.GONE);
        root.addView(ads, lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT)); line(root);
        nav = row(); nav.setBackgroundColor(0xfffffefa); root.addView(nav, lp(-1, 64));
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // API 33 and later require an explicit export flag when registering; the receiver is
        // exported because the completion broadcast comes from the system download service, not
        // from this app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(downloadReceiver, filter);
        // Both timers fire at once and then reschedule themselves; onDestroy removes them through
        // removeCallbacksAndMessages.
        handler.post(heartbeat); handler.post(adTick);
        showHome();
    }

    /**
     * Rebuilds the header; in detail mode the left button becomes Back, otherwise it opens the
     * menu, and tapping the brand always returns home.
     */
    void header(boolean detail) {
        header.removeAllViews();
        header.addView(iconButton(detail ? "back" : "menu", detail ? "Back" : "Open menu", detail ? this::back : this::menu), lp(46, 46));
        LinearLayout brand = row(); LinearLayout seal = row(); seal.setGravity(Gravity.CENTER); seal.setBackground(shape(GREEN, 11, 0));
        seal.addView(new NativeIcon(this, "book", WHITE), lp(23, 23)); brand.addView(seal, lp(39, 41));
        LinearLayout words = col(); words.setPadding(dp(9), 0, 0, 0); TextView brandTitle = title("StudyShelf", 23); brandTitle.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); add(words, brandTitle);
        TextView brandSub = muted("LEARNING HUB", 9); brandSub.setLetterSpacing(0.12f); brandSub.setTypeface(null, Typeface.BOLD); block(words, brandSub, 3);
        brand.addView(words, lp(-2, -2)); brand.setOnClickListener(v -> showHome()); header.addView(brand, weight());
        header.addView(iconButton("search", "Search resources", () -> showSearch(new Filter(), true)), lp(46, 46));
    }

    /**
     * Each tab row is {icon, label, screen key}; a tab is active only when screen equals its key,
     * so diagrams, news and detail screens highlight no tab.
     */
    void buildNav() {
        nav.removeAllViews();
        String[][] tabs = {{"home", "Home", "home"}, {"classes", "Classes", "classes"}, {"paper", "Papers", "paper"}, {"book", "Notes", "notes"}, {"search", "Search", "search"}, {"folder", "Box", "box"}};
        for (int i = 0; i < tabs.length; i++) {
            String[] item = tabs[i]; boolean active = screen.equals(item[2]); LinearLayout cell = col(); cell.setGravity(Gravity.CENTER);
            cell.setContentDescription(item[1]); cell.setFocusable(true); cell.setClickable(true); int color = active ? GREEN : MUTED;
            View pill = new View(this); pill.setBackground(shape(active ? GREEN : 0, 3, 0)); cell.addView(pill, lp(25, 3)); gap(cell, 8);
            cell.addView(new NativeIcon(this, item[0], color), lp(21, 21)); gap(cell, 5);
            cell.addView(text(item[1], 10, color, active), lp(-2, -2));
            // The Papers and Notes tabs open type-filtered searches; listScreen maps those filters
            // to "paper" and "notes" so the matching tab lights up.
            cell.setOnClickListener(v -> { switch(item[2]) { case "home": showHome(); break; case "classes": showClasses(false); break; case "paper": type("past-papers"); break; case "notes": type("notes"); break; case "search": showSearch(new Filter(), true); break; case "box": showBox(false); break; } });
            nav.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    // Each new page bumps the generation so late async results for older pages are ignored.
    int page(String name, boolean detail) {
        // Replaces the whole main area with a fresh scroll view and content column, so views from
        // the previous page stop receiving updates once detached.
        int g = ++generation; screen = name; detailHeader = detail; main.removeAllViews(); body = col();
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        content = col(); content.setPadding(dp(16), dp(14), dp(16), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        main.addView(body, new FrameLayout.LayoutParams(-1, -1));
        // Header, nav and banner are rebuilt on every page so the back button, active tab and ad
        // visibility follow the new screen.
        header(detail); buildNav(); updateBanner(); return g;
    }

    void loading(LinearLayout parent, String message) { LinearLayout r = row(); r.setGravity(Gravity.CENTER); pad(r, 18); r.addView(new ProgressBar(this), lp(24, 24)); TextView t = muted(message, 13); t.setPadding(dp(10), 0, 0, 0); r.addView(t, lp(-2, -2)); add(parent, r); }
    /**
     * Clears the parent first, removing any loading spinner, then offers a retry and a route to
     * the downloads that work without a network.
     */
    void fail(LinearLayout parent, String message, Runnable retry) { parent.removeAllViews(); add(parent, title("Unable to load resources", 18)); block(parent, muted(message, 14), 10); block(parent, action("Try again", true, retry), 16); block(parent, action("Open my downloads", false, () -> showBox(false)), 8); }
    /**
     * Adds a notice only when the payload carries "_offline" set to true.
     */
    void offline(JSONObject data, LinearLayout parent) { if (data.optBoolean("_offline")) { TextView t = text("Offline copy · showing previously loaded resources", 12, GREEN, true); pad(t, 10); t.setBackground(shape(SOFT, 8, 0)); block(parent, t, 8); } }

    void section(LinearLayout parent, String heading, String linkText, Runnable link) {
        LinearLayout r = row(); r.addView(title(heading, 21), weight()); if (linkText != null && link != null) { TextView linkLabel = text(linkText, 12, GREEN, true); linkLabel.setPadding(dp(10), dp(12), 0, dp(12)); linkLabel.setOnClickListener(v -> link.run()); r.addView(linkLabel, lp(-2, -2)); } block(parent, r, 20); gap(parent, 10);
    }

    /**
     * Submission fires from the button or the keyboard; the text is trimmed before being passed
     * on, and the EditText is returned so showSearch can focus it.
     */
    EditText searchBox(LinearLayout parent, String initialText, Result<String> submitCode) {
        LinearLayout bar = row(); bar.setBackground(shape(WHITE, 12, BORDER)); bar.setPadding(dp(12), dp(3), dp(4), dp(3));
        bar.addView(new NativeIcon(this, "search", GREEN), lp(20, 20)); EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(sp(15)); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setBackgroundColor(0); input.setPadding(dp(10), 0, dp(6), 0); input.setHint("Try P7 science or S4 mathematics"); input.setText(initialText); input.setSelectAllOnFocus(false); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(input, new LinearLayout.LayoutParams(0, dp(50), 1));
        Runnable submit = () -> { hideKeyboard(input); submitCode.accept(input.getText().toString().trim()); };
        bar.addView(action("Search", true, submit), lp(-2, 44));
        // Enter counts only on key-up, so one hardware key press does not submit twice for its
        // down and up events.
        input.setOnEditorActionListener((v, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) { submit.run(); return true; } return false; });
        add(parent, bar); return input;
    }
    void hideKeyboard(View view) { InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); if (m != null) m.hideSoftInputFromWindow(view.getWindowToken(), 0); view.clearFocus(); }

    /**
     * Draws the cached home payload at once when one exists, then always refetches; the UI file is
     * fetched inside the same task, and its failure is swallowed so home still loads without
     * remote styling.
     */
    void showHome() {
        int g = page("home", false);
        if (home != null) renderHome(home); else loading(content, "Loading the learning library...");
        async(() -> { JSONObject data = api.get("/api/home", true); try { data.put("_ui", api.get("/app-assets/native-ui-v2.json", true)); } catch (Exception ignored) {} return data; }, data -> {
            // The cached payloads and theme update even if the user has moved on, so later screens
            // use fresh data; only the re-render is limited to the current generation.
            home = data; taxonomy = data.optJSONObject("taxonomy"); ui = data.optJSONObject("_ui"); applyUi(); if (g == generation) renderHome(data);
        }, e -> { if (g == generation && home == null) fail(content, "Check your internet connection.", this::showHome); });
    }
    /**
     * Empty texts or texts longer than 500 characters fall back to the built-in wording.
     */
    String uiText(String key, String fallback) { String v = str(ui, key); return v.isEmpty() || v.length() > 500 ? fallback : v; }
    /**
     * Accepts only "#" followed by six hex digits, so "#1c5744" parses as an opaque colour, while
     * short or alpha forms such as "#fff" fall back to the default.
     */
    int uiColor(String key, int fallback) { String v = str(ui == null ? null : ui.optJSONObject("colors"), key); if (!v.matches("#[0-9a-fA-F]{6}")) return fallback; try { return Color.parseColor(v); } catch (Exception e) { return fallback; } }
    /**
     * Every colour is reassigned, each falling back to its default, so dropping a key from the
     * remote file restores that colour; header and nav are rebuilt at once, and content picks up
     * the colours on its next render.
     */
    void applyUi() { GREEN = uiColor("primary", 0xff1c5744); BG = uiColor("background", 0xfffbfaf6); INK = uiColor("foreground", 0xff203a32); MUTED = uiColor("muted", 0xff606e65); BORDER = uiColor("border", 0xffe0e5dc); HERO = uiColor("hero", 0xfff1f3e9); SOFT = uiColor("soft", 0xffedf2e9); root.setBackgroundColor(BG); getWindow().setStatusBarColor(BG); header(detailHeader); buildNav(); }

    void renderHome(JSONObject data) {
        content.removeAllViews(); LinearLayout hero = col(); hero.setBackground(shape(HERO, 16, BORDER)); pad(hero, 18);
        TextView eyebrow = text("STUDYSHELF LEARNING LIBRARY", 10, GREEN, true); eyebrow.setLetterSpacing(0.13f); add(hero, eyebrow);
        block(hero, title(uiText("heroTitle", "Find educational resources"), 30), 12);
        block(hero, muted(uiText("heroDescription", "Free notes, past papers and teaching resources for every step from Nursery to university. Find what you need. Get back to learning."), 14), 10);
        gap(hero, 18); searchBox(hero, "", q -> { Filter next = new Filter(); next.q = q; next.sort = "relevance"; showSearch(next, false); });
        block(hero, text("✓ Free to download     ✓ No account needed", 12, GREEN, true), 14);
        LinearLayout quick = row(); String[] labels = {"Holiday work", "PLE revision", "Science diagrams"};
        // Chips branch by index: 0 opens holiday packages, 1 searches PLE in the p7 class by
        // relevance, and 2 opens the diagrams list.
        for (int i = 0; i < labels.length; i++) { TextView chip = text(labels[i], 11, GREEN, true); chip.setGravity(Gravity.CENTER); chip.setMinHeight(dp(42)); int index = i; chip.setOnClickListener(v -> { if (index == 0) type("holiday-packages"); else if (index == 1) { Filter next = new Filter(); next.cls = "p7"; next.q = "PLE"; next.sort = "relevance"; showSearch(next, false); } else showDiagrams(1); }); quick.addView(chip, weight()); }
        block(hero, quick, 8); add(content, hero); offline(data, content);

        // The finder works on a local Filter that the selectors mutate; the button passes a copy
        // so later selector changes cannot alter a search already started.
        section(content, "Find the right resource", null, null); Filter finderFilter = new Filter(); LinearLayout finder = card(); pad(finder, 14); LinearLayout chooseRow = row();
        TextView classChoice = selector("Class", finderFilter.cls, allClasses(), v -> finderFilter.cls = v); TextView subjectChoice = selector("Subject", finderFilter.subject, arr(taxonomy, "subjects"), v -> finderFilter.subject = v); chooseRow.addView(classChoice, weight()); chooseRow.addView(new View(this), lp(8, 1)); chooseRow.addView(subjectChoice, weight()); add(finder, chooseRow);
        block(finder, selector("Resource type", finderFilter.type, arr(taxonomy, "types"), v -> finderFilter.type = v), 8); block(finder, action("Find resources", true, () -> showSearch(finderFilter.copy(), false)), 10); add(content, finder);

        section(content, "Browse resource types", null, null);
        String[][] typeItems = {{"Higher institutions textbooks", "Books for your course and qualification.", "classes", "higher-institutions"}, {"Past papers", "Practise. Prepare. Progress.", "paper", "past-papers"}, {"Study notes", "Make every topic clearer.", "book", "notes"}, {"Schemes of work", "A head start on your term.", "paper", "schemes-of-work"}, {"Lesson plans", "Plan a lesson that connects.", "classes", "lesson-plans"}, {"Holiday work", "Revision for the holidays.", "folder", "holiday-packages"}};
        // Cards are laid out two per row, and the second card gets a left margin; the
        // higher-institutions card searches by level plus textbooks type instead of by resource
        // type alone.
        for (int i = 0; i < typeItems.length; i += 2) { LinearLayout pair = row(); for (int j = i; j < Math.min(i + 2, typeItems.length); j++) { String[] item = typeItems[j]; LinearLayout o = card(); pad(o, 13); LinearLayout dot = row(); dot.setGravity(Gravity.CENTER); dot.setBackground(shape(SOFT, 10, 0)); dot.addView(new NativeIcon(this, item[2], GREEN), lp(23, 23)); o.addView(dot, lp(42, 42)); block(o, title(item[0], 14), 12); block(o, muted(item[1], 11), 6); o.setOnClickListener(v -> { if (item[3].equals("higher-institutions")) { Filter next = new Filter(); next.level = item[3]; next.type = "textbooks"; showSearch(next, false); } else type(item[3]); }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(148), 1); if (j > i) p.leftMargin = dp(8); pair.addView(o, p); } block(content, pair, 8); }

        section(content, "A place for every class", "View all", () -> showClasses(false)); renderLevels(content, true);
        // Sections with no items are skipped; in See all, the key "popular" sorts by downloads,
        // "featured" opens a collection, "recent" uses the default filter, and any other key is
        // treated as a type slug.
        for (JSONObject section : objects(arr(data, "sections"))) { List<JSONObject> items = objects(arr(section, "items")); if (items.isEmpty()) continue; String key = str(section, "key");
            section(content, str(section, "title"), "See all", () -> { Filter next = new Filter(); if (key.equals("popular")) next.sort = "downloads"; else if (key.equals("featured")) next.collection = "renvador-approved-resources"; else if (!key.equals("recent")) next.type = key; showSearch(next, false); });
            // Cards per section come from the UI file's cardsPerSection clamped to 1..8 (default
            // 4), for example 12 becomes 8 and 0 becomes 1, and never more than the section holds.
            for (int i = 0; i < Math.min(ui == null ? 4 : Math.max(1, Math.min(8, ui.optInt("cardsPerSection", 4))), items.size()); i++) block(content, resourceCard(items.get(i), this::showHome), 8); }
        JSONArray collections = arr(data, "collections"); if (collections.length() > 0) { section(content, "A little more, all in one place", "Collections", this::showCollections); for (JSONObject collection : objects(collections)) block(content, collectionTile(collection), 8); }
        // Extras load asynchronously into an empty column that is already placed, so they appear
        // in position when they arrive.
        LinearLayout extra = col(); add(content, extra); loadHomeExtras(extra, generation);

        section(content, "For the people behind every lesson", null, null); LinearLayout teacher = card(); pad(teacher, 16); add(teacher, title("Less time searching.\nMore time teaching.", 21)); block(teacher, muted("Find schemes, lesson plans and classroom materials for the term ahead.", 13), 10); block(teacher, action("Explore teaching resources", true, () -> type("schemes-of-work")), 14); add(content, teacher); gap(content, 16); add(content, muted("StudyShelf · Free educational resources", 12));
    }

    /**
     * Flattens the classes of every level into one array, in level order, for the class selectors.
     */
    JSONArray allClasses() { JSONArray output = new JSONArray(); for (JSONObject level : objects(arr(taxonomy, "levels"))) for (JSONObject item : objects(arr(level, "classes"))) output.put(item); return output; }
    /**
     * Label fallback goes name, then title, then year, since year options may carry only a year.
     */
    String optionLabel(JSONObject option) { String value = str(option, "name"); if (value.isEmpty()) value = str(option, "title"); if (value.isEmpty()) value = str(option, "year"); return value; }
    String optionValue(JSONObject option) { String value = str(option, "slug"); if (value.isEmpty()) value = str(option, "year"); return value; }
    /**
     * An empty value shows "All", and a value that matches no option is shown raw, for example a
     * slug kept from before the taxonomy loaded.
     */
    String display(String value, JSONArray options) { if (value.isEmpty()) return "All"; for (JSONObject option : objects(options)) if (value.equals(optionValue(option))) return optionLabel(option); return value; }

    /**
     * The button text shows the current choice, is refreshed on each pick, and then forwards the
     * value to the caller's setter.
     */
    TextView selector(final String label, String selectedValue, final JSONArray choices, final Selection selected) { TextView t = action(label + ": " + display(selectedValue, choices) + "  ▾", false, () -> {}); t.setTextSize(sp(12)); t.setGravity(Gravity.CENTER_VERTICAL); t.setOnClickListener(v -> choose(label, choices, value -> { t.setText(label + ": " + display(value, choices) + "  ▾"); selected.selected(value); })); return t; }
    /**
     * Entry 0 is the empty "All" value, and options missing a slug or a label are dropped; map
     * links each visible row to its index in values so a tap still picks the right slug after
     * case-insensitive filtering narrows the list.
     */
    void choose(String label, JSONArray choices, Selection selected) { final ArrayList<JSONObject> options = new ArrayList<>(objects(choices)); final ArrayList<String> values = new ArrayList<>(), labels = new ArrayList<>(); values.add(""); labels.add("All " + label.toLowerCase(Locale.US)); for (JSONObject option : options) { String labelValue = optionLabel(option), slug = optionValue(option); if (!slug.isEmpty() && !labelValue.isEmpty()) { values.add(slug); labels.add(labelValue); } } LinearLayout wrap = col(); pad(wrap, 12); EditText input = new EditText(this); input.setSingleLine(true); input.setHint("Search " + label.toLowerCase(Locale.US)); input.setTextSize(sp(16)); add(wrap, input); ListView list = new ListView(this); final ArrayList<String> show = new ArrayList<>(labels); final ArrayList<Integer> map = new ArrayList<>(); for (int i = 0; i < labels.size(); i++) map.add(i); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, show); list.setAdapter(adapter); wrap.addView(list, lp(-1, 340)); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Choose " + label.toLowerCase(Locale.US)).setView(wrap).setNegativeButton("Cancel", null).create(); input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { String needle = s.toString().toLowerCase(Locale.US); show.clear(); map.clear(); for (int i = 0; i < labels.size(); i++) if (labels.get(i).toLowerCase(Locale.US).contains(needle)) { show.add(labels.get(i)); map.add(i); } adapter.notifyDataSetChanged(); } public void afterTextChanged(Editable s) {} }); list.setOnItemClickListener((parent, v, pos, id) -> { String value = values.get(map.get(pos)); dialog.dismiss(); selected.selected(value); }); dialog.show(); }

    /**
     * Preview mode shows at most 8 classes per level in rows of three, padding the last row with
     * empty weighted views so buttons keep equal widths; for example 8 classes give rows of 3, 3
     * and 2 plus one spacer.
     */
    void renderLevels(LinearLayout parent, boolean preview) { for (JSONObject level : objects(arr(taxonomy, "levels"))) { LinearLayout o = card(); pad(o, 12); LinearLayout head = row(); head.addView(title(str(level, "name"), 16), weight()); head.addView(new NativeIcon(this, "arrow", GREEN), lp(18,18)); head.setOnClickListener(v -> { Filter next = new Filter(); next.level = str(level, "slug"); showSearch(next, false); }); add(o, head); gap(o, 8); List<JSONObject> classes = objects(arr(level, "classes")); int end = preview ? Math.min(classes.size(), 8) : classes.size(); for (int i = 0; i < end; i += 3) { LinearLayout grid = row(); for (int j = i; j < Math.min(i + 3, end); j++) { JSONObject item = classes.get(j); String label = str(item, "shortName"); if (label.isEmpty()) label = str(item, "name"); TextView classButton = action(label, false, () -> { Filter next = new Filter(); next.cls = str(item, "slug"); showSearch(next, false); }); classButton.setTextSize(sp(12)); LinearLayout.LayoutParams p = weight(); p.rightMargin = dp(5); grid.addView(classButton, p); } for (int k = Math.min(i + 3, end); k < i + 3; k++) grid.addView(new View(this), weight()); block(o, grid, 5); } block(parent, o, 8); } }

    void showClasses(boolean subjectsOnly) {
        int g = page("classes", false); add(content, title(subjectsOnly ? "Browse subjects" : "A place for every class", 27)); block(content, muted("Choose your level, class or subject to find learning resources.", 14), 8);
        LinearLayout tabs = row(); tabs.addView(action("Classes", !subjectsOnly, () -> showClasses(false)), weight()); tabs.addView(action("Subjects", subjectsOnly, () -> showClasses(true)), weight()); block(content, tabs, 14); LinearLayout listBox = col(); add(content, listBox);
        Runnable render = () -> { listBox.removeAllViews(); if (subjectsOnly) for (JSONObject item : objects(arr(taxonomy, "subjects"))) { TextView subjectButton = action(optionLabel(item) + "  ·  " + item.optInt("count"), false, () -> { Filter next = new Filter(); next.subject = str(item, "slug"); showSearch(next, false); }); subjectButton.setGravity(Gravity.CENTER_VERTICAL); block(listBox, subjectButton, 6); } else renderLevels(listBox, false); };
        // Uses the cached taxonomy when present; otherwise the fetched one is cached even if the
        // user leaves, and only rendering is limited to the current generation.
        if (taxonomy != null) render.run(); else { loading(listBox, "Loading categories..."); async(() -> api.get("/api/taxonomy", true), data -> { taxonomy = data; if (g == generation) render.run(); }, e -> { if (g == generation) fail(listBox, "Could not load the class list.", () -> showClasses(subjectsOnly)); }); }
    }

    LinearLayout collectionTile(JSONObject item) { LinearLayout o = card(); pad(o, 14); add(o, title(str(item, "title"), 16)); block(o, muted(str(item, "description"), 12), 7); block(o, text(item.optInt("resourceCount") + " resources  →", 12, GREEN, true), 8); o.setOnClickListener(v -> { Filter next = new Filter(); next.collection = str(item, "slug"); showSearch(next, false); }); return o; }
    /**
     * Uses the "classes" screen key so the Classes tab stays highlighted; since the key is not
     * "detail", back() from here returns home.
     */
    void showCollections() { int g = page("classes", true); add(content, title("Collections", 27)); loading(content, "Loading collections..."); async(() -> api.get("/api/collections", true), data -> { if (g == generation) { content.removeAllViews(); add(content, title("Collections", 27)); for (JSONObject item : objects(arr(data, "items"))) block(content, collectionTile(item), 10); } }, e -> { if (g == generation) fail(content, "Could not load collections.", this::showCollections); }); }

    void loadHomeExtras(final LinearLayout extra, final int g) {
        // The two requests run independently; the diagrams section is inserted at index 0 so it
        // sits above news whatever order they finish in, and the parent check drops results once
        // home has been rebuilt.
        async(() -> api.get("/api/illustrations?page=1&pageSize=3", true), data -> { if (g != generation || extra.getParent() == null) return; List<JSONObject> items = objects(arr(data, "items")); if (items.isEmpty()) return; LinearLayout section = col(); section(section, "Bring science into focus", "See all", () -> showDiagrams(1)); add(section, muted("Clear, printable diagrams for Primary Seven Integrated Science.", 13)); for (JSONObject item : items) block(section, diagramTile(item, () -> showDiagram(item, this::showHome)), 8); extra.addView(section, 0); }, e -> {});
        async(() -> api.get("/api/news?page=1", true), data -> { if (g == generation && extra.getParent() != null) { List<JSONObject> items = objects(arr(data, "items")); if (items.isEmpty()) return; LinearLayout section = col(); section(section, "Around the classroom", "News", () -> showNews(1)); for (int i = 0; i < Math.min(items.size(), 3); i++) {
            final JSONObject item = items.get(i);
            block(section, newsTile(item, () -> showArticle(item, this::showHome)), 8);
        } add(extra, section); } }, e -> {});
    }

    /**
     * Only ids made of exactly 36 hex digits and hyphens produce an image path; anything else
     * returns "" and no image is requested.
     */
    String diagramPath(JSONObject item) { String id = str(item, "id"); return id.matches("[a-fA-F0-9-]{36}") ? "/api/illustrations/" + id + "/image" : ""; }

    LinearLayout diagramTile(final JSONObject item, final Runnable code) {
        LinearLayout o = card(); pad(o, 12); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(WHITE); o.addView(image, lp(-1, 160)); final String path = diagramPath(item); if (!path.isEmpty()) thumbnail(path, image); block(o, text(str(item, "concept"), 11, GREEN, true), 9); block(o, title(str(item, "title"), 16), 5); o.setOnClickListener(v -> code.run()); return o;
    }

    void showDiagrams(final int pageNumber) {
        final int g = page("diagrams", true); add(content, title("Science diagrams", 27)); block(content, muted("Primary Seven Integrated Science · clear and printable illustrations", 14), 8);
        final LinearLayout list = col(); add(content, list); loading(list, "Loading diagrams...");
        // A Next button appears while pageNumber × 12 is below the total, for example with 30
        // items page 2 (24) shows it and page 3 (36) does not.
        async(() -> api.get("/api/illustrations?page=" + pageNumber + "&pageSize=12", true), data -> { if (g != generation) return; list.removeAllViews(); for (JSONObject item : objects(arr(data, "items"))) block(list, diagramTile(item, () -> showDiagram(item, () -> showDiagrams(pageNumber))), 10); if (pageNumber > 1) block(list, action("Previous page", false, () -> showDiagrams(pageNumber - 1)), 12); if (pageNumber * 12 < data.optInt("total")) block(list, action("Next page", true, () -> showDiagrams(pageNumber + 1)), 10); }, e -> { if (g == generation) fail(list, "Diagrams are temporarily unavailable.", () -> showDiagrams(pageNumber)); });
    }

    void showDiagram(final JSONObject item, final Runnable code) {
        // Uses the "detail" screen key so back() runs the supplied runnable; nothing loads
        // asynchronously, so no generation is kept.
        detailBack = code; page("detail", true); add(content, text(str(item, "concept"), 12, GREEN, true)); block(content, title(str(item, "title"), 25), 8); block(content, muted(str(item, "description"), 14), 10);
        final ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(WHITE); LinearLayout.LayoutParams imageLayout = lp(-1, 300); imageLayout.topMargin = dp(18); content.addView(image, imageLayout); final String path = diagramPath(item); if (!path.isEmpty()) thumbnail(path, image);
        // Builds a minimal resource with slug "illustration-<id>", the illustration id and a png
        // extension so DownloadBox can treat the diagram like any other download; a JSON failure
        // is ignored.
        block(content, action("Download diagram", true, () -> { try { JSONObject resource = new JSONObject(), file = new JSONObject(); resource.put("slug", "illustration-" + str(item, "id")); resource.put("title", str(item, "title")); resource.put("illustrationId", str(item, "id")); file.put("extension", "png"); resource.put("file", file); startDownload(resource); } catch (Exception ignored) {} }), 16);
    }

    LinearLayout newsTile(final JSONObject item, Runnable code) { LinearLayout o = card(); pad(o, 14); add(o, text(str(item, "category").toUpperCase(Locale.US) + (item.optBoolean("sponsored") ? " · SPONSORED" : ""), 10, GREEN, true)); block(o, title(str(item, "title"), 17), 7); block(o, muted(str(item, "summary"), 13), 8); o.setOnClickListener(v -> code.run()); return o; }
    /**
     * A Next button appears while the server's pageSize (default 20) times pageNumber is below the
     * total.
     */
    void showNews(final int pageNumber) { int g = page("news", true); add(content, title("News & updates", 27)); final LinearLayout list = col(); add(content, list); loading(list, "Loading news..."); async(() -> api.get("/api/news?page=" + pageNumber, true), data -> { if (g == generation) { list.removeAllViews(); for (JSONObject item : objects(arr(data, "items"))) block(list, newsTile(item, () -> showArticle(item, () -> showNews(pageNumber))), 10); if (pageNumber > 1) block(list, action("Previous page", false, () -> showNews(pageNumber - 1)), 12); if (data.optInt("pageSize", 20) * pageNumber < data.optInt("total")) block(list, action("Next page", true, () -> showNews(pageNumber + 1)), 10); } }, e -> { if (g == generation) fail(list, "News is temporarily unavailable.", () -> showNews(pageNumber)); }); }
    void showArticle(final JSONObject seed, Runnable code) {
        // Shows the summary from the list at once, then replaces it with the full article if it
        // arrives while this page is still current; failures leave the summary in place.
        detailBack = code; int g = page("detail", true); renderArticle(seed);
        async(() -> api.get("/api/news/" + LibraryApi.slug(str(seed, "slug")), true), data -> { if (g == generation && data.optJSONObject("article") != null) renderArticle(data.optJSONObject("article")); }, e -> {});
    }
    /**
     * The date keeps only the part of published_at before "T"; each source button appears only
     * when NavigationPolicy.external returns an https URL.
     */
    void renderArticle(JSONObject item) { content.removeAllViews(); add(content, text(str(item, "category").toUpperCase(Locale.US) + (item.optBoolean("sponsored") ? " · SPONSORED" : ""), 11, GREEN, true)); block(content, title(str(item, "title"), 25), 8); block(content, muted(join(str(item, "author_name"), str(item, "published_at").split("T")[0]), 12), 10); String summary = str(item, "summary"); if (!summary.isEmpty()) block(content, title(summary, 16), 12); String body = str(item, "body"); if (!body.isEmpty()) block(content, text(body, 15, INK, false), 16); for (JSONObject source : objects(arr(item, "sources"))) { final String url = NavigationPolicy.external(str(source, "url")); if (url != null && url.startsWith("https://")) block(content, action(str(source, "label").isEmpty() ? "Read source" : str(source, "label"), false, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))), 8); } }

    /**
     * path uses /api/search only when q is non-empty, turns relevance sorting into newest without
     * a query, and omits empty fields; for example q "PLE", class "p7", sort relevance and page 1
     * give "/api/search?pageSize=20&page=1&q=PLE&class=p7&sort=relevance".
     */
    static class Filter { String q = "", cls = "", subject = "", type = "", term = "", year = "", level = "", collection = "", sort = "newest"; Filter copy() { Filter f = new Filter(); f.q = q; f.cls = cls; f.subject = subject; f.type = type; f.term = term; f.year = year; f.level = level; f.collection = collection; f.sort = sort; return f; } String path(int page) { StringBuilder b = new StringBuilder(q.isEmpty() ? "/api/resources?" : "/api/search?"); b.append("pageSize=20&page=").append(page); String[][] values = {{"q", q}, {"class", cls}, {"subject", subject}, {"type", type}, {"term", term}, {"year", year}, {"level", level}, {"collection", collection}, {"sort", q.isEmpty() && "relevance".equals(sort) ? "newest" : sort}}; for (String[] v : values) if (!v[1].isEmpty()) b.append('&').append(v[0]).append('=').append(LibraryApi.encode(v[1])); return b.toString(); } }
    void type(String slug) { Filter f = new Filter(); f.type = slug; showSearch(f, false); }
    /**
     * Only a filter with nothing set but type "past-papers" or "notes" maps to the Papers or Notes
     * tab; every other combination counts as search.
     */
    String listScreen(Filter f) { return f.q.isEmpty() && f.cls.isEmpty() && f.subject.isEmpty() && f.collection.isEmpty() && f.level.isEmpty() ? (f.type.equals("past-papers") ? "paper" : f.type.equals("notes") ? "notes" : "search") : "search"; }
    void showSearch(Filter requested, boolean focus) {
        // The copy is stored in filter before page() runs, and listScreen uses it to pick the
        // highlighted tab.
        int g = page(listScreen(filter = requested.copy()), false); add(content, title(filter.type.isEmpty() ? "Search resources" : display(filter.type, arr(taxonomy, "types")), 26)); block(content, muted("Find notes, past papers and teaching resources.", 13), 7); gap(content, 14);
        // A new query switches to relevance ordering, and clearing the query switches back to
        // newest, while keeping the other filter fields.
        searchInput = searchBox(content, filter.q, q -> { Filter next = filter.copy(); next.q = q; next.sort = q.isEmpty() ? "newest" : "relevance"; showSearch(next, false); });
        final LinearLayout filterBox = col(); block(content, filterBox, 10); final Runnable renderFilters = () -> { filterBox.removeAllViews(); LinearLayout o = row(); o.addView(action("Filters" + filterSummary(filter), false, this::showFilters), weight()); o.addView(action("Clear", false, () -> showSearch(new Filter(), false)), lp(-2, 46)); add(filterBox, o); }; renderFilters.run();
        // The taxonomy is fetched for later dialogs without re-rendering, so a title drawn before
        // it arrives may show the raw type slug.
        if (taxonomy == null) async(() -> api.get("/api/taxonomy", true), data -> taxonomy = data, e -> {});
        // Paging state is reset before page 1 loads; the keyboard opens after 250 ms, once the
        // input is attached, and only if this search page is still current.
        resultCount = muted("Loading resources...", 13); block(content, resultCount, 14); results = col(); add(content, results); resultPage = 0; totalPages = 0; more = null; loadResults(g, 1); if (focus) { searchInput.requestFocus(); handler.postDelayed(() -> { if (g == generation) { InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); if (input != null) input.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT); } }, 250); }
    }
    /**
     * Counts active filter fields other than query and sort, for example class plus type gives "
     * (2)".
     */
    String filterSummary(Filter f) { int count = 0; for (String value : new String[]{f.cls, f.subject, f.type, f.term, f.year, f.level, f.collection}) if (!value.isEmpty()) count++; return count > 0 ? " (" + count + ")" : ""; }
    JSONArray sortOptions() { JSONArray options = new JSONArray(); String[][] items = {{"relevance", "Relevance"}, {"newest", "Newest"}, {"downloads", "Most downloaded"}, {"popular", "Popular"}, {"title", "Title A–Z"}}; for (String[] item : items) try { JSONObject o = new JSONObject(); o.put("slug", item[0]); o.put("name", item[1]); options.put(o); } catch (Exception ignored) {} return options; }
    /**
     * Every selector edits a copy, so nothing changes unless Apply is pressed; picking "All" for
     * Sort falls back to newest because an empty sort is not a valid option.
     */
    void showFilters() { Filter next = filter.copy(); ScrollView scroll = new ScrollView(this); LinearLayout o = col(); pad(o, 14); scroll.addView(o); add(o, selector("Class", next.cls, allClasses(), v -> next.cls = v)); block(o, selector("Subject", next.subject, arr(taxonomy, "subjects"), v -> next.subject = v), 8); block(o, selector("Resource type", next.type, arr(taxonomy, "types"), v -> next.type = v), 8); block(o, selector("Term", next.term, arr(taxonomy, "terms"), v -> next.term = v), 8); block(o, selector("Year", next.year, arr(taxonomy, "years"), v -> next.year = v), 8); block(o, selector("Level", next.level, arr(taxonomy, "levels"), v -> next.level = v), 8); block(o, selector("Sort", next.sort, sortOptions(), v -> next.sort = v.isEmpty() ? "newest" : v), 8); new AlertDialog.Builder(this).setTitle("Filter resources").setView(scroll).setPositiveButton("Apply", (d, w) -> showSearch(next, false)).setNegativeButton("Cancel", null).show(); }

    void loadResults(final int g, final int page) {
        // Removes the previous Load more or Retry button, shows a placeholder, and snapshots the
        // filter so the request and the card back-actions stay tied to what was searched.
        if (more != null) { results.removeView(more); more = null; } final LinearLayout placeholder = col(); loading(placeholder, "Loading resources..."); add(results, placeholder); final Filter current = filter.copy();
        // Each page appends below the earlier ones; the empty message shows only for page 1, Load
        // more appears while page is below totalPages, and on failure a Retry button reloads the
        // same page.
        async(() -> api.get(current.path(page), true), data -> { if (g != generation) return; results.removeView(placeholder); resultPage = page; totalPages = data.optInt("totalPages", 1); resultCount.setText(String.format(Locale.US, "%,d resources", data.optLong("total", 0))); offline(data, results); List<JSONObject> items = objects(arr(data, "items")); if (items.isEmpty() && page == 1) { block(results, title("No matching resources", 18), 16); block(results, muted("Try another search or clear a filter.", 14), 8); block(results, action("Clear filters", false, () -> showSearch(new Filter(), false)), 12); } for (JSONObject item : items) block(results, resourceCard(item, () -> showSearch(current, false)), 8); if (page < totalPages) { more = action("Load more resources", false, () -> loadResults(g, page + 1)); block(results, more, 14); } }, e -> { if (g != generation) return; results.removeView(placeholder); if (page == 1) resultCount.setText("Unable to load resources"); more = action("Retry", false, () -> loadResults(g, page)); block(results, more, 12); });
    }

    /**
     * Uses the class short name, falling back to its full name, followed by the subject.
     */
    String context(JSONObject item) { JSONObject c = item.optJSONObject("class"); String klass = str(c, "shortName"); if (klass.isEmpty()) klass = str(c, "name"); return join(klass, name(item, "subject")); }
    /**
     * For example label "PDF", 12 pages and 2,500,000 bytes give "PDF  ·  12 pages  ·  2.4 MB"; a
     * missing file object gives "".
     */
    String fileInfo(JSONObject item) { JSONObject f = item.optJSONObject("file"); if (f == null) return ""; int pages = f.optInt("pageCount"); return join(str(f, "label"), pages > 0 ? pages + " pages" : "", size(f.optLong("sizeBytes"))); }
    LinearLayout resourceCard(final JSONObject item, final Runnable code) {
        LinearLayout o = card(); LinearLayout row = row(); row.setGravity(Gravity.TOP);
        LinearLayout cover = col(); cover.setGravity(Gravity.CENTER); cover.setBackground(shape(0xffefeee5, 11, 0)); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(0xffefeee5); JSONObject thumbnail = item.optJSONObject("thumbnail"); String src = str(thumbnail, "src");
        // Only thumbnails under /media/ are fetched; anything else shows a paper icon with the
        // file label instead.
        if (!src.isEmpty() && src.startsWith("/media/")) { cover.addView(image, lp(-1, -1)); thumbnail(src, image); } else { cover.addView(new NativeIcon(this, "paper", GREEN), lp(36, 36)); gap(cover, 6); cover.addView(text(str(item.optJSONObject("file"), "label"), 12, GREEN, true), lp(-2, -2)); }
        LinearLayout.LayoutParams coverLayout = lp(104, 135); coverLayout.setMargins(dp(9), dp(9), 0, dp(9)); row.addView(cover, coverLayout);
        LinearLayout details = col(); details.setPadding(dp(12), dp(12), dp(11), dp(9)); TextView metadata = text(context(item).toUpperCase(Locale.US), 10, GREEN, true); metadata.setLetterSpacing(0.035f); add(details, metadata); TextView cardTitle = title(str(item, "title"), 15); cardTitle.setMaxLines(4); cardTitle.setEllipsize(TextUtils.TruncateAt.END); block(details, cardTitle, 7); block(details, muted(join(name(item, "resourceType"), fileInfo(item)), 11), 8); row.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        row.setOnClickListener(v -> showDetail(item, code)); add(o, row); line(o);
        LinearLayout footer = row(); footer.setPadding(dp(12), dp(5), dp(9), dp(5)); footer.addView(muted(item.optLong("downloadCount") + " downloads", 11), weight());
        // The bookmark toggles the item in the saved list, and the download button starts a
        // download straight from the card.
        footer.addView(iconButton("bookmark", "Save resource", () -> toggleSaved(item)), lp(40, 42)); TextView download = action("↓ Download", true, () -> startDownload(item)); download.setTextSize(sp(12)); footer.addView(download, lp(-2, 43)); add(o, footer); return o;
    }

    // Decodes bounds first, then downsamples so large images stay near the target edge length.
    void thumbnail(final String path, final ImageView image) {
        // The tag is set before the cache lookup so a late result meant for an earlier path is not
        // drawn into this view; a cache hit is applied synchronously.
        image.setTag(path); Bitmap cached = images.get(path); if (cached != null) { image.setImageBitmap(cached); return; }
        // Illustrations allow 12 MiB and target a 1600 px edge, other images 2 MiB and 480 px; for
        // example a 3000×2000 thumbnail gives an inSampleSize of 6, which the decoder may round
        // down to a power of two. Failures leave the view empty, and the bitmap is cached before
        // the tag check so other views can reuse it.
        thumbs.execute(() -> { HttpURLConnection c = null; try { c = LibraryApi.connect(path); if (c.getResponseCode() != 200) return; byte[] bytes = LibraryApi.read(c.getInputStream(), (path.startsWith("/api/illustrations/") ? 12 : 2) * 1024 * 1024); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / (path.startsWith("/api/illustrations/") ? 1600 : 480)); bounds.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); if (bitmap != null) { images.put(path, bitmap); runOnUiThread(() -> { if (!dead && path.equals(image.getTag())) image.setImageBitmap(bitmap); }); } } catch (Exception ignored) { } finally { if (c != null) c.disconnect(); } });
    }

    /**
     * Renders the summary from the list at once, then fetches the full resource, following a
     * single redirect to another slug before re-rendering if the page is still current.
     */
    void showDetail(final JSONObject seed, Runnable code) { detailBack = code; currentResource = seed; int g = page("detail", true); renderDetail(seed, g); final String slug = str(seed, "slug"); async(() -> { JSONObject data = api.get("/api/resources/" + LibraryApi.slug(slug), true); if (data.has("redirect")) data = api.get("/api/resources/" + LibraryApi.slug(str(data, "redirect")), true); return data; }, data -> { if (g != generation) return; JSONObject item = data.optJSONObject("resource"); if (item != null) { currentResource = item; renderDetail(item, g); } }, e -> {}); }
    void renderDetail(final JSONObject item, final int g) { content.removeAllViews(); add(content, text(context(item).toUpperCase(Locale.US), 11, GREEN, true)); block(content, title(str(item, "title"), 26), 10); block(content, muted(join(name(item, "resourceType"), fileInfo(item)), 13), 10); String description = str(item, "shortDescription"); if (description.isEmpty()) description = str(item, "description"); if (!description.isEmpty()) block(content, muted(description, 15), 14);
        // The preview button appears for pdf, doc and docx files, or when fileDetail marks the
        // file previewable as pdf or document.
        LinearLayout file = card(); pad(file, 16); add(file, title("Resource file", 18)); block(file, muted(fileInfo(item), 13), 8); String previewable = str(item.optJSONObject("fileDetail"), "previewable"); String extension = str(item.optJSONObject("file"), "extension"); if ("pdf".equalsIgnoreCase(extension) || "pdf".equalsIgnoreCase(previewable) || "document".equals(previewable) || "docx".equals(extension) || "doc".equals(extension)) block(file, action("Read PDF / preview", false, () -> openPreview(item)), 14);
        // Saving re-renders the detail so the button switches between "Save to Box" and "Saved ✓".
        block(file, action("↓ Download to Downloads", true, () -> startDownload(item)), 10); LinearLayout buttons = row(); buttons.addView(action(isSaved(str(item, "slug")) ? "Saved ✓" : "Save to Box", false, () -> { toggleSaved(item); if (g == generation) renderDetail(item, g); }), weight()); buttons.addView(action("Share", false, () -> share(item)), weight()); block(file, buttons, 10); block(file, muted("Files are saved directly in your device’s Downloads folder. Open downloaded PDFs without internet from your Box.", 12), 12); block(content, file, 18);
        // Facts with empty values are skipped; back is captured now because detailBack changes
        // when a related card opens a detail, so returning from that card reopens this resource
        // with its original back action.
        section(content, "Resource information", null, null); LinearLayout info = card(); pad(info, 14); Object[][] facts = {{"Class", name(item, "class")}, {"Subject", name(item, "subject")}, {"Term", name(item, "term")}, {"Year", str(item.optJSONObject("academicYear"), "year")}, {"Author", str(item, "author")}, {"Downloads", String.valueOf(item.optLong("downloadCount"))}}; for (Object[] fact : facts) { String value = String.valueOf(fact[1]); if (value.isEmpty()) continue; LinearLayout factRow = row(); factRow.addView(muted(String.valueOf(fact[0]), 13), weight()); TextView valueText = text(value, 13, INK, true); valueText.setMaxLines(3); factRow.addView(valueText, new LinearLayout.LayoutParams(0, -2, 1)); block(info, factRow, 9); } add(content, info); final Runnable back = detailBack; final LinearLayout related = col(); add(content, related); async(() -> api.get("/api/resources/" + LibraryApi.slug(str(item, "slug")) + "/related", true), data -> { if (g != generation || related.getParent() == null) return; for (JSONObject group : objects(arr(data, "groups"))) { List<JSONObject> items = objects(arr(group, "items")); if (items.isEmpty()) continue; section(related, str(group, "title"), null, null); for (int i = 0; i < Math.min(3, items.size()); i++) block(related, resourceCard(items.get(i), () -> showDetail(item, back)), 8); } }, e -> {});
    }
    void share(JSONObject item) { try { Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain"); send.putExtra(Intent.EXTRA_TEXT, str(item, "title") + "\nhttps://library.example/resources/" + LibraryApi.slug(str(item, "slug"))); startActivity(Intent.createChooser(send, "Share resource")); } catch (Exception e) { toast("Cannot share this resource"); } }

    /**
     * A downloaded PDF that is ready opens straight from the device; otherwise the preview is
     * fetched behind a cancellable dialog, and since the task cannot be stopped, cancelling only
     * sets a flag that drops its result.
     */
    void openPreview(final JSONObject item) { DownloadBox.Entry local = box.find(str(item, "slug")); if (local != null && DownloadBox.READY.equals(local.status) && "pdf".equalsIgnoreCase(local.ext)) { openDownloaded(local); return; } final ProgressDialog dialog = new ProgressDialog(this); dialog.setMessage("Preparing PDF preview..."); dialog.setCancelable(true); dialog.show(); final boolean[] cancelled = {false}; dialog.setOnCancelListener(c -> cancelled[0] = true); async(() -> api.preview(str(item, "slug")), cache -> { dialog.dismiss(); if (cancelled[0]) return; Intent intent = new Intent(this, PdfActivity.class); intent.putExtra("cacheFile", cache.getAbsolutePath()); intent.putExtra("title", str(item, "title")); intent.putExtra("resource", item.toString()); startActivityForResult(intent, OPEN_PDF); }, e -> { dialog.dismiss(); if (!cancelled[0]) alert("PDF preview unavailable. You can download the original file instead."); }); }
    /**
     * On API 28 and below the write permission must be granted first; the item waits in
     * pendingDownload until the answer arrives. If DownloadBox reports the entry already ready,
     * the user is offered to open it.
     */
    void startDownload(JSONObject item) { if (Build.VERSION.SDK_INT <= 28 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { pendingDownload = item; requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE); return; } try { DownloadBox.Entry entry = box.start(item); if (DownloadBox.READY.equals(entry.status)) { new AlertDialog.Builder(this).setTitle("Already downloaded").setMessage(entry.name).setPositiveButton("Open", (d,w) -> openDownloaded(entry)).setNeutralButton("My Box", (d,w) -> showBox(false)).setNegativeButton("Close", null).show(); } else { toast("Download started · check your Box"); if ("box".equals(screen)) showBox(false); } } catch (Exception e) { alert("Unable to start download: " + e.getMessage()); } }
    /**
     * Resumes the parked download only on a grant; the item is cleared either way so a later,
     * unrelated permission answer cannot restart it.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) { super.onRequestPermissionsResult(code, permissions, grants); if (code == STORAGE && pendingDownload != null) { JSONObject item = pendingDownload; pendingDownload = null; if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startDownload(item); else alert("Storage permission is needed on this Android version to save files in Downloads."); } }

    /**
     * Saved resources are one JSON array string; an unparsable value reads as an empty list.
     */
    JSONArray saved() { try { return new JSONArray(prefs.getString("saved", "[]")); } catch (Exception e) { return new JSONArray(); } }
    boolean isSaved(String slug) { for (JSONObject item : objects(saved())) if (slug.equals(str(item, "slug"))) return true; return false; }
    /**
     * Removes every entry with the same slug, or appends the whole resource object when none
     * matched, then rewrites the list; an open Saved tab is redrawn to reflect the change.
     */
    void toggleSaved(JSONObject resource) { JSONArray output = new JSONArray(); String slug = str(resource, "slug"); boolean found = false; for (JSONObject item : objects(saved())) { if (str(item, "slug").equals(slug)) found = true; else output.put(item); } if (!found) output.put(resource); prefs.edit().putString("saved", output.toString()).apply(); toast(found ? "Removed from saved resources" : "Saved to your Box"); if ("box".equals(screen) && showingSaved) showBox(true); }

    void showBox(boolean saved) {
        showingSaved = saved; int g = page("box", false); add(content, title("My Box", 28)); block(content, muted("Your downloaded files and saved learning resources, in one place.", 14), 8); LinearLayout tabs = row(); tabs.addView(action("Downloads", !saved, () -> showBox(false)), weight()); tabs.addView(action("Saved", saved, () -> showBox(true)), weight()); block(content, tabs, 16);
        // The Saved tab renders straight from preferences and returns early, so it never registers
        // status labels for the heartbeat.
        if (saved) { List<JSONObject> items = objects(saved()); if (items.isEmpty()) { block(content, title("Nothing saved yet", 19), 24); block(content, muted("Tap the bookmark on any resource to keep it here.", 14), 10); } for (JSONObject item : items) block(content, resourceCard(item, () -> showBox(true)), 8); return; }
        // Clears the status labels before loading so heartbeat updates do not target rows of the
        // previous list.
        block(content, action("Open a PDF from device", false, this::pickPdf), 10); block(content, muted("Saved in Android’s public Downloads folder. PDFs open here even when offline.", 12), 10); downloadRows = col(); add(content, downloadRows); statusLabels.clear(); loading(downloadRows, "Loading your files..."); async(() -> box.refreshAll(), items -> { if (g == generation) renderDownloads(items); }, e -> { if (g == generation) fail(downloadRows, "Cannot read download history.", () -> showBox(false)); });
    }
    /**
     * Progress shows only for running or paused entries with a known total, for example 512,000 of
     * 2,048,000 bytes gives " · 25%", capped at 100; ready entries show their size instead.
     */
    String status(DownloadBox.Entry e) { String progress = e.total > 0 && e.bytes >= 0 ? " · " + Math.min(100, (int) (e.bytes * 100.0 / e.total)) + "%" : ""; return e.status + ((DownloadBox.RUNNING.equals(e.status) || DownloadBox.PAUSED.equals(e.status)) ? progress : (DownloadBox.READY.equals(e.status) ? " · " + size(e.bytes) : "")); }
    /**
     * Open refreshes the entry before checking, so a download that finished since the list was
     * drawn opens without a reload.
     */
    void renderDownloads(List<DownloadBox.Entry> items) { downloadRows.removeAllViews(); statusLabels.clear(); if (items.isEmpty()) { LinearLayout empty = card(); pad(empty, 18); add(empty, title("No downloads yet", 19)); block(empty, muted("Download a resource to read it offline.", 14), 8); block(empty, action("Browse resources", true, () -> showSearch(new Filter(), false)), 14); block(downloadRows, empty, 14); return; } for (final DownloadBox.Entry item : items) { LinearLayout o = card(); pad(o, 13); LinearLayout r = row(); r.addView(new NativeIcon(this, "paper", GREEN), lp(26,26)); LinearLayout words = col(); words.setPadding(dp(10),0,0,0); add(words, title(item.title, 15)); TextView state = text(status(item), 12, GREEN, true); block(words, state, 5); statusLabels.put(item.id, state); r.addView(words, weight()); add(o, r); LinearLayout buttons = row(); buttons.addView(action("Open", true, () -> { box.refresh(item); if (DownloadBox.READY.equals(item.status)) openDownloaded(item); else toast("File is not ready: " + item.status); }), weight()); buttons.addView(action("More", false, () -> downloadMenu(item)), weight()); block(o, buttons, 10); block(downloadRows, o, 8); } }
    /**
     * Skips when a refresh is already running or no rows are shown, and updates labels only if the
     * user is still on the Downloads tab of the same page.
     */
    void updateBoxStatuses() { if (boxRefreshBusy || statusLabels.isEmpty()) return; boxRefreshBusy = true; final int g = generation; async(() -> box.refreshAll(), items -> { boxRefreshBusy = false; if (g != generation || !"box".equals(screen) || showingSaved) return; for (DownloadBox.Entry item : items) { TextView label = statusLabels.get(item.id); if (label != null) label.setText(status(item)); } }, e -> boxRefreshBusy = false); }
    /**
     * Menu index 0 opens, 1 retries unless the entry is running or paused, 2 removes the entry but
     * keeps the file, and 3 deletes the file after confirmation; a retry rebuilds a minimal
     * resource from the stored entry.
     */
    void downloadMenu(final DownloadBox.Entry item) { box.refresh(item); new AlertDialog.Builder(this).setTitle(item.title).setItems(new String[]{"Open file", "Retry / download again", "Remove from Box (keep file)", "Delete downloaded file"}, (d, which) -> { if (which == 0) openDownloaded(item); else if (which == 1) { if (DownloadBox.RUNNING.equals(item.status) || DownloadBox.PAUSED.equals(item.status)) { toast("Download is already running"); return; } try { JSONObject resource = new JSONObject(), file = new JSONObject(); resource.put("slug", item.slug); resource.put("title", item.title); if (!item.illustrationId.isEmpty()) resource.put("illustrationId", item.illustrationId); file.put("extension", item.ext); resource.put("file", file); startDownload(resource); } catch (Exception e) { toast("Cannot retry"); } } else if (which == 2) { box.remove(item, false); showBox(false); } else new AlertDialog.Builder(this).setTitle("Delete file from device?").setMessage(item.name).setNegativeButton("Cancel", null).setPositiveButton("Delete", (dd, ww) -> { box.remove(item, true); showBox(false); }).show(); }).show(); }
    /**
     * PDFs open in the in-app reader and other types go to a chooser by MIME type; both grant read
     * access to the download URI.
     */
    void openDownloaded(DownloadBox.Entry item) { box.refresh(item); if (!DownloadBox.READY.equals(item.status) || item.uri == null) { toast("This file is not available yet"); return; } try { if ("pdf".equalsIgnoreCase(item.ext)) { Intent i = new Intent(this, PdfActivity.class); i.setData(item.uri); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.putExtra("title", item.title); startActivity(i); } else { Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(item.uri, LibraryApi.mime(item.ext)); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(i, "Open file")); } } catch (Exception e) { alert("No compatible app can open this file. It remains in Downloads."); } }
    void pickPdf() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("application/pdf"); i.addCategory(Intent.CATEGORY_OPENABLE); try { startActivityForResult(i, PICK_PDF); } catch (Exception e) { toast("No document picker available"); } }
    /**
     * A picked PDF opens in the reader with read access; when the preview reader returns a
     * resource, that resource's download is started.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (result != RESULT_OK || data == null) return; if (request == PICK_PDF && data.getData() != null) { Intent i = new Intent(this, PdfActivity.class); i.setData(data.getData()); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.putExtra("title", "PDF reader"); startActivity(i); } else if (request == OPEN_PDF && data.hasExtra("resource")) try { startDownload(new JSONObject(data.getStringExtra("resource"))); } catch (Exception ignored) {} }

    /**
     * The switch cases follow the index order of names, so both must change together.
     */
    void menu() { String[] names = {"Home", "Classes", "Subjects", "Higher institutions textbooks", "Past papers", "Study notes", "Schemes of work", "Lesson plans", "Holiday work", "Collections", "All resources", "My Box / Downloads", "App ad privacy", "About StudyShelf", "Science diagrams", "News & updates"}; new AlertDialog.Builder(this).setTitle("Explore StudyShelf").setItems(names, (d, which) -> { switch (which) { case 0: showHome(); break; case 1: showClasses(false); break; case 2: showClasses(true); break; case 3: { Filter next = new Filter(); next.level = "higher-institutions"; next.type = "textbooks"; showSearch(next, false); } break; case 4: type("past-papers"); break; case 5: type("notes"); break; case 6: type("schemes-of-work"); break; case 7: type("lesson-plans"); break; case 8: type("holiday-packages"); break; case 9: showCollections(); break; case 10: showSearch(new Filter(), false); break; case 11: showBox(false); break; case 12: consentDialog(); break; case 13: new AlertDialog.Builder(this).setTitle("StudyShelf 1.1.0").setMessage("Native Android learning library. Content is updated from library.example. Downloads remain on your device. PDF viewing works offline.").setPositiveButton("OK", null).setNeutralButton("Privacy policy", (x, y) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://library.example/app/privacy/")))).show(); break; case 14: showDiagrams(1); break; case 15: showNews(1); break; } }).show(); }
    /**
     * A detail screen runs its stored back action once; any other non-home screen goes home, and
     * home closes the activity.
     */
    void back() { if ("detail".equals(screen) && detailBack != null) { Runnable action = detailBack; detailBack = null; action.run(); } else if (!"home".equals(screen)) showHome(); else finish(); }
    @Override public void onBackPressed() { back(); }

    /**
     * markCompleted returns how many downloads newly finished; each one adds a credit, and the
     * interstitial check runs only when at least one finished.
     */
    void refreshDownloads() { if (dead || downloadRefreshBusy) return; downloadRefreshBusy = true;
        async(() -> box.markCompleted(), completed -> { downloadRefreshBusy = false; downloadCredits += completed; if (completed > 0) maybeInterstitial(); }, e -> downloadRefreshBusy = false);
    }
    /**
     * Throttled to one read per 50 seconds, so onResume and the minute timer do not both hit the
     * network.
     */
    void readAdSettings() { long now = SystemClock.elapsedRealtime(); if (adReadAt != 0 && now - adReadAt < 50000) return; adReadAt = now;
        async(() -> api.get("/app-assets/native-config.json", false), data -> {
            // Clamps keep ads at least 3 downloads and 120 seconds apart, so a config value of 1
            // for either becomes 3 or 120.
            adEnabled = data.optBoolean("enabled", false); bannerRequested = data.optBoolean("banner", false); adEvery = Math.max(3, data.optInt("interstitialEveryDownloads", 3)); adSeconds = Math.max(120, data.optInt("minimumIntervalSeconds", 120));
            // Asks for consent only when ads are enabled, no choice is stored, the activity is in
            // front, and no prompt is already open.
            if (adEnabled && prefs.getString("adConsent", "").isEmpty() && !adConsentPrompt && foreground) { adConsentPrompt = true; consentDialog(); }
            initAds();
        }, e -> { adEnabled = false; updateBanner(); });
    }
    /**
     * Only the two main buttons store a choice; the policy button and cancelling leave consent
     * unset, so the question returns on a later config read.
     */
    void consentDialog() { new AlertDialog.Builder(this).setTitle("Advertising and privacy").setMessage("Advertising helps keep StudyShelf resources free. Adults aged 18 or older may opt in to limited Start.io ads. Start.io processes device and usage information. If you are under 18 or prefer not to see ads, continue without ads. Downloads and the PDF reader are always available.").setPositiveButton("I am 18+; allow ads", (d, w) -> { prefs.edit().putString("adConsent", "limited").apply(); adConsentPrompt = false; initAds(); }).setNegativeButton("Continue without ads", (d, w) -> { prefs.edit().putString("adConsent", "none").apply(); adConsentPrompt = false; updateBanner(); }).setNeutralButton("Privacy policy", (d, w) -> { adConsentPrompt = false; startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://library.example/app/privacy/"))); }).setOnCancelListener(d -> adConsentPrompt = false).show(); }
    boolean allowedAds() { return adEnabled && "limited".equals(prefs.getString("adConsent", "")); }
    /**
     * The Box screen never shows ads.
     */
    boolean eligibleScreen() { return !"box".equals(screen); }
    /**
     * Idempotent: returns early when ads are not allowed, already initialised or starting; the SDK
     * callback marks it ready on the UI thread and then shows the banner and preloads an
     * interstitial.
     */
    void initAds() {
        if (!allowedAds()) { updateBanner(); return; }
        if (sdkReady) { updateBanner(); return; }
        if (sdkStarting) return; sdkStarting = true;
        try {
            StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), false); StartAppAd.disableSplash(); StartAppAd.disableAutoInterstitial(); StartAppSDK.setTestAdsEnabled(false);
            StartAppSDK.initParams(this, "YOUR_STARTIO_APP_ID").setReturnAdsEnabled(false).setCallback(() -> runOnUiThread(() -> { if (!dead) { sdkReady = true; sdkStarting = false; updateBanner(); loadInterstitial(); } })).init();
        } catch (Exception e) { sdkStarting = false; }
    }
    /**
     * Hides the row unless ads are allowed, the SDK is ready, the screen is eligible and the
     * config requests a banner; an existing banner is reused, and the row stays hidden until an ad
     * has loaded.
     */
    void updateBanner() {
        if (ads == null) return;
        if (!allowedAds() || !sdkReady || !eligibleScreen() || !bannerRequested) { ads.setVisibility(View.GONE); if (banner != null) banner.hideBanner(); return; }
        if (banner != null) { banner.showBanner(); ads.setVisibility(bannerLoaded ? View.VISIBLE : View.GONE); return; }
        ads.setVisibility(View.VISIBLE); banner = new Banner(this, new BannerListener() { public void onReceiveAd(View view) { bannerLoaded = true; ads.setVisibility(allowedAds() && eligibleScreen() && bannerRequested ? View.VISIBLE : View.GONE); } public void onFailedToReceiveAd(View view) { bannerLoaded = false; ads.setVisibility(View.GONE); } public void onImpression(View view) {} public void onClick(View view) {} });
        ads.addView(banner, new LinearLayout.LayoutParams(-2, -2));
    }
    /**
     * Replaces any previous interstitial with a new full-page ad load; results are not tracked,
     * and isReady is checked at show time.
     */
    void loadInterstitial() { if (!allowedAds() || !sdkReady) return; interstitial = new StartAppAd(this); interstitial.loadAd(StartAppAd.AdMode.FULLPAGE, new AdEventListener() { public void onReceiveAd(Ad ad) {} public void onFailedToReceiveAd(Ad ad) {} }); }
    /**
     * Needs adEvery credits and adSeconds since the last ad, for example a third completed
     * download more than two minutes later; if no ad is ready it only starts loading one, and
     * credits reset only when an ad is shown.
     */
    void maybeInterstitial() { if (!foreground || !eligibleScreen() || !allowedAds() || !sdkReady || downloadCredits < adEvery || SystemClock.elapsedRealtime() - lastAd < adSeconds * 1000L) return; if (interstitial == null || !interstitial.isReady()) { loadInterstitial(); return; } downloadCredits = 0; lastAd = SystemClock.elapsedRealtime(); interstitial.showAd(new AdDisplayListener() { public void adHidden(Ad ad) { loadInterstitial(); } public void adDisplayed(Ad ad) {} public void adClicked(Ad ad) {} public void adNotDisplayed(Ad ad) { loadInterstitial(); } }); }

    /**
     * Coming back to the front reloads ad config, catches up on downloads that finished while
     * away, and refreshes visible Box statuses.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; readAdSettings(); refreshDownloads(); if ("box".equals(screen) && !showingSaved) updateBoxStatuses(); }
    @Override protected void onPause() { foreground = false; super.onPause(); }
    /**
     * dead is set first so any callbacks still queued are dropped; the timers are removed and both
     * pools stop, interrupting running work.
     */
    @Override protected void onDestroy() { dead = true; handler.removeCallbacksAndMessages(null); try { unregisterReceiver(downloadReceiver); } catch (Exception ignored) {} if (banner != null) banner.hideBanner(); network.shutdownNow(); thumbs.shutdownNow(); super.onDestroy(); }
}

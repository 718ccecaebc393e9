/*
 * Keeps a list of files queued with the system DownloadManager and works out each one's live state
 * on demand. The list is stored as a JSON array in private shared preferences. start builds and
 * enqueues a request for a resource or a diagram, then saves a new entry at the front of the list.
 * refresh, refreshAll and find ask the manager about each entry by id; for a finished download
 * they also open the file to make sure it is not an error page. markCompleted flags newly ready
 * entries once, and remove drops entries. Methods that read, change and save the list synchronize
 * on the instance so those sequences cannot interleave.
 */
package com.renvador.nativeapp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadBox {
  /**
   * Statuses are never persisted, because json() leaves them out. refresh recomputes them, and
   * start and markCompleted compare them with equals.
   */
  static final String RUNNING = "Downloading";
  static final String READY = "Downloaded";
  static final String FAILED = "Failed";
  static final String MISSING = "File unavailable";
  static final String PAUSED = "Waiting for connection";

  final Context context;
  final DownloadManager manager;
  final SharedPreferences prefs;

  DownloadBox(Context value) {
    // Keeping the application context means the box never holds on to the caller's context.
    context = value.getApplicationContext();
    manager = (DownloadManager) value.getSystemService(Context.DOWNLOAD_SERVICE);
    prefs = value.getSharedPreferences("native_download_box_v2", Context.MODE_PRIVATE);
  }

  /**
   * A parse error keeps only the entries read before it, so a corrupt store gives an empty list.
   * Non-object items are skipped. Every returned entry reads MISSING until it is refreshed.
   */
  synchronized ArrayList<Entry> entries() {
    ArrayList<Entry> out = new ArrayList<>();
    try {
      JSONArray list = new JSONArray(prefs.getString("entries", "[]"));
      for (int i = 0; i < list.length(); i++) {
        JSONObject item = list.optJSONObject(i);
        if (item != null) out.add(new Entry(item));
      }
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * The stored list is replaced whole, so callers pass the full list from entries() after changing
   * it. apply() writes asynchronously.
   */
  synchronized void save(ArrayList<Entry> values) {
    JSONArray list = new JSONArray();
    for (Entry entry : values) list.put(entry.json());
    prefs.edit().putString("entries", list.toString()).apply();
  }

  /**
   * start inserts new entries at index 0, so when several entries share a slug, the newest one is
   * found and refreshed. Returns null when there is no match.
   */
  Entry find(String slug) {
    synchronized (this) {
      for (Entry entry : entries()) {
        if (slug.equals(entry.slug)) {
          refresh(entry);
          return entry;
        }
      }
      return null;
    }
  }

  /**
   * An existing entry that is ready, running or paused is returned as is. A failed or missing one
   * falls through to a fresh download, and the old entry stays in the list.
   */
  synchronized Entry start(JSONObject item) throws Exception {
    String slug = LibraryApi.slug(item.optString("slug"));
    String extension = LibraryApi.text(item.optJSONObject("file"), "extension");
    if (extension.isEmpty()) extension = "bin";
    // The check runs before the extension reaches the file name or the MIME lookup. For example,
    // "pdf" passes and "tar.gz" throws.
    if (!extension.matches("[A-Za-z0-9]{1,8}")) {
      throw new IllegalArgumentException("Unsupported file extension");
    }
    String title = item.optString("title", slug);
    ArrayList<Entry> values = entries();
    for (Entry existing : values) {
      if (existing.slug.equals(slug)) {
        refresh(existing);
        if (READY.equals(existing.status) || RUNNING.equals(existing.status)
            || PAUSED.equals(existing.status)) return existing;
      }
    }

    String base = LibraryApi.filename(slug, extension);
    // LibraryApi.filename always ends in "." plus the extension, so this cut keeps everything
    // before it.
    String clean = base.substring(0, base.lastIndexOf('.'));
    // The millisecond suffix gives every new download its own name, even when the same slug is
    // downloaded again.
    String filename = clean + "-" + System.currentTimeMillis() + "." + extension;
    String illustrationId = item.optString("illustrationId", "");
    // Thirty-six characters of hex digits and hyphens, the length of a UUID string.
    if (!illustrationId.isEmpty() && !illustrationId.matches("[a-fA-F0-9-]{36}")) {
      throw new IllegalArgumentException("Invalid diagram");
    }
    String path = illustrationId.isEmpty()
        ? "/download/" + slug
        : "/api/illustrations/" + illustrationId + "/image?download=1";
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(LibraryApi.BASE + path));
    request.setTitle(title);
    request.setDescription("RenvaDor learning resource");
    request.setMimeType(LibraryApi.mime(extension));
    request.addRequestHeader("User-Agent", LibraryApi.UA);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setAllowedOverMetered(true);
    request.setAllowedOverRoaming(false);
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

    // The id returned here is the only link to the download, and refresh and remove use it later.
    long id = manager.enqueue(request);
    JSONObject json = new JSONObject();
    json.put("id", id);
    json.put("slug", slug);
    json.put("title", title);
    json.put("ext", extension);
    json.put("name", filename);
    json.put("illustrationId", illustrationId);
    Entry entry = new Entry(json);
    // Set directly because nothing has been queried yet; the constructor would leave it MISSING.
    entry.status = RUNNING;
    values.add(0, entry);
    save(values);
    return entry;
  }

  /**
   * A PDF must begin with "%PDF-". Other types pass unless their first 64 bytes look like an HTML
   * page or a JSON error. Any failure to open or read counts as invalid.
   */
  private boolean valid(Entry entry) {
    if (entry.uri == null) return false;
    try (InputStream input = context.getContentResolver().openInputStream(entry.uri)) {
      if (input == null) return false;
      if ("pdf".equalsIgnoreCase(entry.ext)) return LibraryApi.pdfMagic(input);
      byte[] first = new byte[64];
      int length = input.read(first);
      if (length <= 0) return false;
      // Reject HTML or JSON error pages saved in place of the file
      String text = new String(first, 0, length, StandardCharsets.US_ASCII).trim()
          .toLowerCase(Locale.US);
      return !text.startsWith("<!doctype html")
          && !text.startsWith("<html")
          && !text.startsWith("{\"error\"");
    } catch (Exception e) {
      return false;
    }
  }

  void refresh(Entry entry) {
    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(entry.id))) {
      // No row means the manager no longer knows this id, for example after it was removed.
      if (cursor == null || !cursor.moveToFirst()) {
        entry.status = MISSING;
        return;
      }
      int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      entry.bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      entry.total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      // The uri is filled only on success, and valid() reads it on the next line.
      if (state == DownloadManager.STATUS_SUCCESSFUL) entry.uri = manager.getUriForDownloadedFile(entry.id);
      // Pending and running downloads both fall through to RUNNING.
      entry.status = state == DownloadManager.STATUS_SUCCESSFUL
          ? (valid(entry) ? READY : MISSING)
          : state == DownloadManager.STATUS_FAILED
              ? FAILED
              : state == DownloadManager.STATUS_PAUSED
                  ? PAUSED
                  : RUNNING;
    } catch (Exception e) {
      entry.status = MISSING;
    }
  }

  synchronized ArrayList<Entry> refreshAll() {
    ArrayList<Entry> values = entries();
    for (Entry entry : values) refresh(entry);
    return values;
  }

  /**
   * counted is persisted, so each finished download is counted once across calls. If two entries
   * have newly become ready, the method returns 2 and saves; when nothing changes, it does not
   * write.
   */
  synchronized int markCompleted() {
    ArrayList<Entry> values = refreshAll();
    int added = 0;
    for (Entry entry : values) {
      if (!entry.counted && READY.equals(entry.status)) {
        entry.counted = true;
        added++;
      }
    }
    if (added > 0) save(values);
    return added;
  }

  synchronized void remove(Entry entry, boolean deleteFile) {
    ArrayList<Entry> values = entries();
    if (deleteFile) manager.remove(entry.id);
    // Entries are matched by id because entries() builds new objects, so the caller's reference
    // never matches by identity.
    values.removeIf(item -> item.id == entry.id);
    save(values);
  }

  /**
   * Only the identity fields and counted are stored. status, bytes, total and uri hold values from
   * the last refresh.
   */
  static final class Entry {
    long id;
    String slug;
    String title;
    String ext;
    String name;
    String illustrationId;
    boolean counted;
    String status;
    long bytes;
    long total;
    Uri uri;

    Entry(JSONObject json) {
      // Without a stored id, the entry gets -1.
      id = json.optLong("id", -1);
      slug = json.optString("slug");
      title = json.optString("title");
      ext = json.optString("ext");
      name = json.optString("name");
      illustrationId = json.optString("illustrationId", "");
      counted = json.optBoolean("counted");
      status = MISSING;
    }

    JSONObject json() {
      JSONObject out = new JSONObject();
      try {
        out.put("id", id);
        out.put("slug", slug);
        out.put("title", title);
        out.put("ext", ext);
        out.put("name", name);
        out.put("illustrationId", illustrationId);
        out.put("counted", counted);
      } catch (Exception ignored) {}
      return out;
    }
  }
}

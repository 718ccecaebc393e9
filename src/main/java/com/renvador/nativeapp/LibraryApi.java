/*
 * Talks to the library server and handles its files: it checks slugs and paths, builds file names
 * and MIME types, and reads responses with a size limit. get fetches JSON and can fall back to a
 * copy kept on disk. preview downloads a PDF and reuses it for a day. Every request goes through
 * connect, which joins the path to BASE and turns off redirect following. Each instance owns a
 * cache directory inside the app cache, and DownloadBox uses the static helpers too.
 */
package com.renvador.nativeapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class LibraryApi {
  static final String BASE = System.getProperty("library.base", "https://library.example");
  static final String UA = "RenvaDorAndroid/" + BuildConfig.VERSION_NAME + " (Native)";
  /**
   * 200 MiB, which preview uses both for the declared length and for the bytes streamed.
   */
  static final long MAX_PDF = 200L * 1024 * 1024;
  private final File cache;

  LibraryApi(Context base) {
    // The result of mkdirs is ignored. If the directory is missing, createTempFile in get or
    // preview fails later.
    cache = new File(base.getCacheDir(), "library-v2");
    //noinspection ResultOfMethodCallIgnored
    cache.mkdirs();
  }

  static String encode(String value) {
    try {
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Allows only letters, digits, underscore and hyphen, 1 to 250 characters. That lets slugs go
   * into URL paths and file names without escaping.
   */
  static String slug(String value) {
    if (value == null || !value.matches("[A-Za-z0-9_-]{1,250}")) {
      throw new IllegalArgumentException("Invalid resource address");
    }
    return value;
  }

  static String text(JSONObject parent, String name) {
    // A missing key and a JSON null both give an empty string.
    if (parent == null || parent.isNull(name)) return "";
    return parent.optString(name, "");
  }

  static String name(JSONObject parent, String field) {
    return text(parent == null ? null : parent.optJSONObject(field), "name");
  }

  /**
   * Turns any string into 64 lowercase hex characters, so the cache file names stay fixed-length
   * and free of path characters.
   */
  static String cacheKey(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte item : bytes) out.append(String.format(Locale.US, "%02x", item & 255));
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * For slug "intro" and extension "PDF", the result is the prefix, then "intro", then the first
   * 10 hex characters of the slug's hash, then ".pdf". The slug is cut to 86 characters, and the
   * hash keeps long slugs with the same start apart. A bad extension becomes "bin".
   */
  static String filename(String slug, String extension) {
    String safeSlug = slug(slug);
    String safeExtension = extension == null ? "" : extension.toLowerCase(Locale.US);
    if (!safeExtension.matches("[a-z0-9]{1,8}")) safeExtension = "bin";
    return "RenvaDor-" + safeSlug.substring(0, Math.min(safeSlug.length(), 86))
        + "-" + cacheKey(safeSlug).substring(0, 10) + "." + safeExtension;
  }

  static String mime(String extension) {
    // Matching ignores case. An unknown or null extension maps to application/octet-stream.
    switch (extension == null ? "" : extension.toLowerCase(Locale.US)) {
      case "pdf": return "application/pdf";
      case "doc": return "application/msword";
      case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "ppt": return "application/vnd.ms-powerpoint";
      case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      case "xls": return "application/vnd.ms-excel";
      case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "jpg":
      case "jpeg": return "image/jpeg";
      case "png": return "image/png";
      case "zip": return "application/zip";
      default: return "application/octet-stream";
    }
  }

  static HttpURLConnection connect(String path) throws IOException {
    // A path must start with exactly one slash and contain no backslash, so joining it to BASE
    // cannot point at another host.
    if (path == null || !path.startsWith("/") || path.startsWith("//")
        || path.indexOf('\\') >= 0) {
      throw new IOException("Invalid server path");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(35000);
    connection.setRequestProperty("User-Agent", UA);
    // Redirects are not followed, so a 3xx reply counts as a non-200 failure in get and preview.
    connection.setInstanceFollowRedirects(false);
    return connection;
  }

  /**
   * Closes the source when done. The limit is checked before writing, so the output never goes
   * past maximum; the read fails on the first chunk that crosses it.
   */
  static byte[] read(InputStream source, long maximum) throws IOException {
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16384];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > maximum) throw new IOException("Response too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * The cache file name comes from the path's hash. The body is parsed first and only then
   * written, through a temp file and a rename, so bad or half-written data never replaces the
   * cached copy.
   */
  JSONObject get(String path, boolean cacheIt) throws Exception {
    File cached = new File(cache, cacheKey(path) + ".json");
    HttpURLConnection connection = null;
    try {
      connection = connect(path);
      connection.setRequestProperty("Accept", "application/json");
      if (connection.getResponseCode() != 200) {
        throw new IOException("RenvaDor returned " + connection.getResponseCode());
      }
      byte[] body = read(connection.getInputStream(), 12L * 1024 * 1024);
      JSONObject value = new JSONObject(new String(body, StandardCharsets.UTF_8));
      if (cacheIt) {
        File temp = File.createTempFile("json-", ".tmp", cache);
        try (FileOutputStream out = new FileOutputStream(temp)) {
          out.write(body);
        }
        //noinspection ResultOfMethodCallIgnored
        if (!temp.renameTo(cached)) temp.delete();
      }
      return value;
    } catch (Exception e) {
      // Fall back to the last cached copy when the request fails
      if (cacheIt && cached.isFile()) {
        JSONObject stored = new JSONObject(new String(
            read(new FileInputStream(cached), 12L * 1024 * 1024), StandardCharsets.UTF_8));
        stored.put("_offline", true);
        return stored;
      }
      throw e;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  File preview(String slug) throws Exception {
    slug(slug);
    File file = new File(cache, cacheKey(slug) + ".pdf");
    // A cached file larger than five bytes and modified less than 86400000 ms (one day) ago is
    // reused without a request.
    if (file.isFile() && file.length() > 5
        && System.currentTimeMillis() - file.lastModified() < 86400000L) {
      return file;
    }
    HttpURLConnection connection = connect("/api/files/" + slug + "/preview");
    File temp = File.createTempFile("preview-", ".tmp", cache);
    try {
      if (connection.getResponseCode() != 200
          || !String.valueOf(connection.getContentType()).toLowerCase(Locale.US)
              .contains("application/pdf")) {
        throw new IOException("PDF preview is not available for this resource");
      }
      // getContentLengthLong returns -1 when the length is unknown, so this check passes and the
      // limit in the streaming loop still applies.
      if (connection.getContentLengthLong() > MAX_PDF) {
        throw new IOException("PDF is too large for an online preview; download it first.");
      }
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(temp)) {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          if (total > MAX_PDF) throw new IOException("PDF preview is too large");
          output.write(buffer, 0, read);
        }
      }
      // The header is checked after the download, because the content type alone does not prove
      // the body is a PDF.
      try (InputStream checked = new FileInputStream(temp)) {
        if (!pdfMagic(checked)) throw new IOException("The server did not return a PDF");
      }
      if (file.exists()) {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }
      if (!temp.renameTo(file)) throw new IOException("Cannot save preview");
      return file;
    } finally {
      connection.disconnect();
      // After a successful rename the temp file no longer exists, so this delete only clears
      // failed attempts.
      temp.delete();
    }
  }

  static boolean pdfMagic(InputStream input) throws IOException {
    byte[] first = new byte[5];
    int total = 0;
    int read;
    // read may return fewer bytes than asked for, so the loop repeats until five bytes arrive or
    // the stream ends. It consumes up to five bytes of the stream.
    while (total < first.length && (read = input.read(first, total, first.length - total)) > 0) {
      total += read;
    }
    return total == first.length && "%PDF-".equals(new String(first, StandardCharsets.US_ASCII));
  }
}

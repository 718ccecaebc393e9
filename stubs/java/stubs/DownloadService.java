/*
 * Stand-in for Android's download service, which Robolectric's DownloadManager lacks. run()
 * carries out every queued request: it fetches the request's URI with its headers, keeps the
 * bytes as is at the request's destination, and marks the request successful with its size, or
 * failed on an error reply; then it sends ACTION_DOWNLOAD_COMPLETE. As the provider for the
 * "downloads" authority it serves each finished file as content://downloads/all_downloads/ID.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadService extends ContentProvider {
  /** Carries out the queued requests; returns how many it finished. */
  public static int run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(DownloadService.class, "downloads");
    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    int done = 0;
    try (Cursor cursor = manager.query(new DownloadManager.Query())) {
      while (cursor.moveToNext()) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        if (status != 0 && status != DownloadManager.STATUS_PENDING) continue;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        request.setStatus(fetch(request) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        done++;
      }
    }
    return done;
  }

  /** Fetches the request's URI into its destination; false on an error reply or no answer. */
  private static boolean fetch(ShadowDownloadManager.ShadowRequest request) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
      for (Pair<String, String> header : request.getRequestHeaders()) {
        connection.setRequestProperty(header.first, header.second);
      }
      if (connection.getResponseCode() != 200) return false;
      File file = new File(request.getDestination().getPath());
      file.getParentFile().mkdirs();
      long size;
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
        size = in.transferTo(out);
      }
      request.setTotalSize(size);
      request.setBytesSoFar(size);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = shadowOf(manager).getRequest(Long.parseLong(uri.getLastPathSegment()));
    if (request == null || shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}

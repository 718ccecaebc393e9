/*
 * Tests downloads from the moment they are queued until the file is opened. MainActivity hands
 * each resource to DownloadBox, which files a DownloadManager request. DownloadService.run
 * completes the queued requests from LibraryServer, and the Box screen then shows each entry's
 * status. A downloaded PDF opens in PdfActivity and other files open through a chooser. reader
 * builds PdfActivity from the intent MainActivity started and waits for its first page label,
 * because rendering happens where settle does not reach. The last test drives DownloadBox
 * directly: it sets statuses on the shadow DownloadManager and writes the destination files
 * itself.
 */
package com.renvador.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadService;
import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  static final String TITLE = "P7 Science Notes Term One";

  @After
  public void serverBack() throws Exception {
    LibraryServer.start();
  }

  /** Starts PdfActivity with the intent MainActivity started and waits for its first page. */
  static PdfActivity reader(Intent intent) throws Exception {
    PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
    // Polls with waitFor rather than settle, since the page label appears only after rendering off
    // the main thread.
    Screen.waitFor(() -> Start.texts(reader.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Page 1 of")));
    return reader;
  }

  @Test
  public void cardDownloadFinishesInBoxAndOpensInReader() throws Exception {
    MainActivity activity = Screen.start();
    // Many cards show "↓ Download", so clickIn limits the click to the card that carries this
    // title.
    Screen.clickIn(activity, TITLE, "↓ Download");
    assertEquals("Download started · check your Box", ShadowToast.getTextOfLatestToast());
    Screen.click(activity, "Box");
    assertTrue(Screen.texts(activity).contains("Downloading"));
    // The single download queued above is the one that run completes.
    assertEquals(1, DownloadService.run());
    Start.settle(activity.network, activity.thumbs);
    List<String> texts = Screen.texts(activity);
    // A finished download shows its size in whole kilobytes.
    assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("Downloaded · \\d+ KB")));
    Screen.click(activity, "Home");
    Screen.clickIn(activity, TITLE, "↓ Download");
    // After a second Download on a finished resource, an Open choice starts the reader intent.
    Screen.click(activity, "Open");
    PdfActivity reader = reader(shadowOf(activity).getNextStartedActivity());
    assertTrue(Start.texts(reader.getWindow().getDecorView()).contains("Page 1 of 3  ·  100%"));
  }

  @Test
  public void moreRetriesRemovesAndDeletes() throws Exception {
    MainActivity activity = Screen.start();
    Screen.clickIn(activity, TITLE, "↓ Download");
    LibraryServer.stop();
    // The server is down while the request runs, so the download fails. Starting it again lets the
    // retry below succeed.
    DownloadService.run();
    LibraryServer.start();
    Screen.click(activity, "Box");
    assertTrue(Screen.texts(activity).contains("Failed"));
    Screen.click(activity, "More");
    Screen.pick(activity, "Retry / download again");
    assertEquals("Download started · check your Box", ShadowToast.getTextOfLatestToast());
    DownloadService.run();
    Screen.click(activity, "Box");
    List<String> texts = Screen.texts(activity);
    // The retry adds a new entry rather than replacing the failed one, so both statuses are shown.
    assertTrue(texts.containsAll(List.of("Failed", "Downloaded · 1 KB")));
    Screen.clickIn(activity, "Downloaded · 1 KB", "More");
    Screen.pick(activity, "Remove from Box (keep file)");
    // Removing from the Box keeps the file but drops the entry, so only the failed entry is left.
    assertEquals(List.of("Failed"), activity.box.refreshAll().stream().map(entry -> entry.status).collect(Collectors.toList()));
    Screen.click(activity, "More");
    Screen.pick(activity, "Delete downloaded file");
    // Deleting asks for confirmation. Once confirmed, the Box is empty.
    Screen.click(activity, "Delete");
    assertTrue(Screen.texts(activity).contains("No downloads yet"));
  }

  @Test
  public void diagramDownloadsAsPngAndOpensInChooser() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, "Parts of a flower");
    Screen.click(activity, "Download diagram");
    DownloadService.run();
    Screen.click(activity, "Box");
    // Sizes under a kilobyte are shown in bytes.
    assertTrue(Screen.texts(activity).contains("Downloaded · 682 B"));
    Screen.click(activity, "Open");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // A diagram opens through a chooser whose view intent has the PNG type, not in the PDF reader.
    assertEquals("image/png", view.getType());
    assertTrue(activity.box.entries().get(0).name.endsWith(".png"));
  }

  @Test
  public void previewOpensReaderWhoseSaveQueuesTheDownload() throws Exception {
    MainActivity activity = Screen.start();
    Screen.click(activity, TITLE);
    Screen.click(activity, "Read PDF / preview");
    // The preview is started for a result. The reader's result is then handed back by hand with
    // receiveResult, and MainActivity turns it into a queued download.
    Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
    PdfActivity reader = reader(opened);
    Screen.find(reader.getWindow().getDecorView(), "Save to Downloads").performClick();
    shadowOf(activity).receiveResult(opened, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    assertEquals("Download started · check your Box", ShadowToast.getTextOfLatestToast());
    assertEquals(TITLE, activity.box.entries().get(0).title);
  }

  @Test
  public void pickedPdfOpensInReader() throws Exception {
    MainActivity activity = Screen.start();
    // Fetches a real preview PDF to serve as the file the user picks.
    File picked = activity.api.preview("p7-science-notes-term-one");
    Screen.click(activity, "Box");
    Screen.click(activity, "Open a PDF from device");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    PdfActivity reader = reader(shadowOf(activity).getNextStartedActivity());
    assertTrue(Start.texts(reader.getWindow().getDecorView()).contains("Page 1 of 3  ·  100%"));
  }

  @Test
  public void boxStatusValidityAndPreviewRules() throws Exception {
    LibraryServer.start();
    Context context = RuntimeEnvironment.getApplication();
    DownloadBox box = new DownloadBox(context);
    DownloadBox.Entry pdf = box.start(new JSONObject().put("slug", "notes").put("file", new JSONObject().put("extension", "pdf")));
    DownloadBox.Entry docx = box.start(new JSONObject().put("slug", "plan").put("file", new JSONObject().put("extension", "docx")));
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(box.manager).getRequest(pdf.id));
    // Statuses 0 and RUNNING both show as running, while PAUSED and FAILED each map to their own
    // status.
    int[] states = {0, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_FAILED};
    String[] shown = {DownloadBox.RUNNING, DownloadBox.RUNNING, DownloadBox.PAUSED, DownloadBox.FAILED};
    for (int i = 0; i < states.length; i++) {
      request.setStatus(states[i]);
      box.refresh(pdf);
      assertEquals(shown[i], pdf.status);
    }
    // Each row holds, in order, the file content and expected status for the pdf entry, then the
    // same pair for the docx entry. Real PDF and zip headers count as ready. An HTML page or a
    // JSON error body counts as missing, even though the request reports success.
    String[][] saved = {{"%PDF-1.4", DownloadBox.READY, "PK zip", DownloadBox.READY},
        {"<!DOCTYPE html><p>Not found", DownloadBox.MISSING, "{\"error\":\"not found\"}", DownloadBox.MISSING}};
    for (String[] row : saved) {
      for (int i = 0; i < 2; i++) {
        DownloadBox.Entry entry = i == 0 ? pdf : docx;
        ShadowDownloadManager.ShadowRequest file = shadowOf(shadowOf(box.manager).getRequest(entry.id));
        // Creates the destination folder first, since the shadow request only names a path.
        new File(file.getDestination().getPath()).getParentFile().mkdirs();
        Files.write(new File(file.getDestination().getPath()).toPath(), row[i * 2].getBytes());
        file.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Registers DownloadService as the content provider for the "downloads" authority before
        // refresh reads the entry.
        Robolectric.setupContentProvider(DownloadService.class, "downloads");
        box.refresh(entry);
        assertEquals(row[i * 2], row[i * 2 + 1], entry.status);
      }
    }
    try {
      // A Word resource has no PDF preview, so preview must throw an IOException with this
      // message.
      new LibraryApi(context).preview("s4-english-lesson-plan-poetry");
      throw new AssertionError("a preview of a Word file");
    } catch (IOException e) {
      assertEquals("PDF preview is not available for this resource", e.getMessage());
    }
  }
}

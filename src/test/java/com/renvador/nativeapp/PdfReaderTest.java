/*
 * Tests PdfActivity on its own. open starts it with a "cacheFile" extra that holds a file path.
 * drawn polls the main looper until the page label is visible and no text starting with
 * "Rendering" remains. press clicks a control found by its text or content description and then
 * waits for the label it expects. The first test checks the drawn pixels, page moves, zoom and the
 * page-jump dialog. The second test checks the messages for a damaged file and for a file outside
 * the app cache.
 */
package com.renvador.nativeapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
  static PdfActivity open(File file) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class).putExtra("cacheFile", file.getPath());
    return Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
  }

  static List<String> texts(PdfActivity reader) {
    return Start.texts(reader.getWindow().getDecorView());
  }

  /** Waits until the reader has drawn the page that its label names. */
  static void drawn(PdfActivity reader, String label) throws Exception {
    // Both checks are required, so the page bitmap is read only once no "Rendering" text is left
    // and the expected label is shown.
    Screen.waitFor(() -> texts(reader).contains(label) && texts(reader).stream().noneMatch(text -> text.startsWith("Rendering")));
  }

  static void press(PdfActivity reader, String button, String label) throws Exception {
    Screen.find(reader.getWindow().getDecorView(), button).performClick();
    drawn(reader, label);
  }

  @Test
  public void readerShowsPagesZoomsAndJumps() throws Exception {
    LibraryServer.start();
    PdfActivity reader = open(new LibraryApi(RuntimeEnvironment.getApplication()).preview("p7-science-notes-term-one"));
    drawn(reader, "Page 1 of 3  ·  100%");
    Bitmap page = ((BitmapDrawable) ((ImageView) Screen.find(reader.getWindow().getDecorView(), "Rendered PDF page")).getDrawable()).getBitmap();
    // Counts opaque white pixels over the whole page. Among the other pixels it marks ink if one
    // in the top third has a blue channel below 128.
    int white = 0;
    boolean inked = false;
    for (int x = 0; x < page.getWidth(); x++) for (int y = 0; y < page.getHeight(); y++) {
      int pixel = page.getPixel(x, y);
      if (pixel == 0xffffffff) white++;
      else if (y < page.getHeight() / 3) inked |= (pixel & 0xff) < 128;
    }
    // Integer arithmetic: a 600 by 800 page needs more than 432000 white pixels.
    assertTrue("the page is white paper", white > page.getWidth() * page.getHeight() * 9 / 10);
    assertTrue("the page's title is drawn in dark ink", inked);
    // Prev is disabled on the first page, and later Next is disabled on the last.
    assertFalse(Screen.find(reader.getWindow().getDecorView(), "Prev").isEnabled());
    press(reader, "Next", "Page 2 of 3  ·  100%");
    press(reader, "Prev", "Page 1 of 3  ·  100%");
    // Each "+" raises the zoom from 100% to 150%, and "-" brings it back to 100%.
    press(reader, "+", "Page 1 of 3  ·  150%");
    press(reader, "-", "Page 1 of 3  ·  100%");
    Screen.find(reader.getWindow().getDecorView(), "Page").performClick();
    // The Page control opens an AlertDialog. The number typed into its EditText becomes the page
    // shown once the dialog's positive button is pressed.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    Screen.first(dialog.getWindow().getDecorView(), EditText.class).setText("3");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    drawn(reader, "Page 3 of 3  ·  100%");
    assertFalse(Screen.find(reader.getWindow().getDecorView(), "Next").isEnabled());
  }

  @Test
  public void readerRefusesDamagedFileAndPathOutsideCache() throws Exception {
    File damaged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "damaged.pdf");
    // The bytes begin with a PDF header but the rest is not a valid document, so opening it fails.
    Files.write(damaged.toPath(), "%PDF-1.4 not really".getBytes());
    PdfActivity reader = open(damaged);
    Screen.waitFor(() -> texts(reader).stream().anyMatch(text -> text.startsWith("Unable to open PDF. The file may be damaged")));
    // createTempFile puts the file outside the app's cache folder, so the reader refuses the path
    // even though the content is the same.
    File outside = File.createTempFile("outside", ".pdf");
    Files.copy(damaged.toPath(), outside.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    PdfActivity refused = open(outside);
    Screen.waitFor(() -> texts(refused).stream().anyMatch(text -> text.endsWith("\nInvalid PDF path")));
    // The file lives outside the app's folders, so the test removes it itself.
    outside.delete();
  }
}

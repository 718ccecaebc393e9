/*
 * Stand-in for Android's PdfRenderer, which fails under Robolectric on SDK 35: a Robolectric
 * shadow of PdfRenderer and PdfRenderer.Page that hands the work on to PDFBox. Only the members
 * PdfActivity calls. Registered for every run in robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererShadow {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor is read from its start, as the framework's renderer does.
    FileInputStream in = new FileInputStream(input.getFileDescriptor());
    in.getChannel().position(0);
    document = Loader.loadPDF(in.readAllBytes());
    input.close();
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    try {
      document.close();
    } catch (IOException ignored) {
      // Nothing is left to release.
    }
  }

  @Implements(PdfRenderer.Page.class)
  public static class PageShadow {
    private PdfRendererShadow renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int page) {
      renderer = Shadow.extract(owner);
      index = page;
    }

    private PDRectangle box() {
      return renderer.document.getPage(index).getMediaBox();
    }

    /** Width in points, as the framework gives it. */
    @Implementation
    protected int getWidth() {
      return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box().getHeight());
    }

    /** Draws the page on white paper, scaled to fill the bitmap: PDFBox first clears with the background. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
      int width = destination.getWidth();
      int height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      Graphics2D graphics = image.createGraphics();
      graphics.setBackground(Color.WHITE);
      new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics,
          width / box().getWidth(), height / box().getHeight());
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}

// Stand-in for Android's PDF renderer, which does not run under Robolectric: a Robolectric shadow
// of PdfRenderer and PdfRenderer.Page that hands the rendering to org.apache.pdfbox:pdfbox.
// Registered for every run in robolectric.properties (shadows=).
package ch.pelsavia.pro.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // Android reads from the descriptor's current position, which a fresh descriptor has at 0.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() { return document.getNumberOfPages(); }

  /**
   * Android's openPage throws IllegalStateException while another page is open or once the
   * renderer is closed; this shadow never checks either.
   */
  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    ShadowPage shadow = Shadow.extract(page);
    shadow.document = document; shadow.index = index;
    return page;
  }

  @Implementation
  protected void close() {
    try { document.close(); } catch (IOException ignored) {}
  }

  @Implementation
  protected void finalize() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    /** Page sizes are in points, as Android gives them. */
    @Implementation
    protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation
    protected int getHeight() { return Math.round(box().getHeight()); }

    @Implementation
    protected int getIndex() { return index; }

    /** Draws the page through transform (or scaled onto the bitmap) over what the bitmap holds. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
      float[] values = new float[9];
      if (transform != null) transform.getValues(values);
      else { values[Matrix.MSCALE_X] = destination.getWidth() / box().getWidth(); values[Matrix.MSCALE_Y] = destination.getHeight() / box().getHeight(); }
      // Only the matrix's X scale and translation are used, and mode is ignored, so Y scale,
      // rotation and skew are dropped, unlike Android, which applies the whole matrix and rejects
      // a bad mode.
      BufferedImage image = new PDFRenderer(document).renderImage(index, values[Matrix.MSCALE_X], ImageType.ARGB);
      int left = Math.round(values[Matrix.MTRANS_X]), top = Math.round(values[Matrix.MTRANS_Y]);
      Rect area = clip == null ? new Rect(0, 0, destination.getWidth(), destination.getHeight()) : new Rect(clip);
      if (!area.intersect(left, top, left + image.getWidth(), top + image.getHeight())) return;
      int[] pixels = new int[area.width() * area.height()];
      destination.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
      for (int y = 0; y < area.height(); y++) for (int x = 0; x < area.width(); x++) {
        int source = image.getRGB(area.left + x - left, area.top + y - top), alpha = source >>> 24, below = pixels[y * area.width() + x];
        if (alpha == 0) continue;
        pixels[y * area.width() + x] = Color.argb(Math.max(alpha, Color.alpha(below)),
            (Color.red(source) * alpha + Color.red(below) * (255 - alpha)) / 255,
            (Color.green(source) * alpha + Color.green(below) * (255 - alpha)) / 255,
            (Color.blue(source) * alpha + Color.blue(below) * (255 - alpha)) / 255);
      }
      destination.setPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
    }

    /**
     * An empty close leaves the page usable, while on Android a closed page can no longer be
     * rendered.
     */
    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}

    private PDRectangle box() { return document.getPage(index).getMediaBox(); }
  }
}

package ch.pelsavia.pro.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.TimeUnit;

/** Finds the Swiss QR-bill payload (text starting with SPC) in an invoice image or PDF. */
final class SwissQrReader {
  /** 200 dpi gives a 46 mm code about 360 px; the longest page edge stays under 4000 px. */
  private static final float SCALE = 200f / 72f, MAX_EDGE = 4000f;

  private SwissQrReader() {}

  /** Returns "" when no page holds a QR bill; an unreadable file throws. */
  static String read(Context context, Uri uri, String mime) throws Exception {
    if (!"application/pdf".equals(mime)) {
      Bitmap image = RegistrationReader.decode(context, uri);
      try { return scan(image); } finally { image.recycle(); }
    }
    try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r"); PdfRenderer renderer = new PdfRenderer(descriptor)) {
      for (int i = 0; i < renderer.getPageCount(); i++) {
        Bitmap image;
        try (PdfRenderer.Page page = renderer.openPage(i)) {
          float scale = Math.min(SCALE, MAX_EDGE / Math.max(page.getWidth(), page.getHeight()));
          image = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)), Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
          // The renderer leaves unpainted areas transparent, which a QR reader takes for black.
          image.eraseColor(Color.WHITE);
          Matrix matrix = new Matrix(); matrix.setScale(scale, scale);
          page.render(image, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        try { String payload = scan(image); if (!payload.isEmpty()) return payload; } finally { image.recycle(); }
      }
    }
    return "";
  }

  private static String scan(Bitmap image) throws Exception {
    BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    try {
      for (Barcode code : Tasks.await(scanner.process(InputImage.fromBitmap(image, 0)), 30, TimeUnit.SECONDS)) {
        String raw = code.getRawValue();
        if (raw != null && raw.startsWith("SPC")) return raw;
      }
      return "";
    } finally { scanner.close(); }
  }
}

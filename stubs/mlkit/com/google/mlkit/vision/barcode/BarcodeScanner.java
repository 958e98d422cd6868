// Stand-in for ML Kit's BarcodeScanner: QR codes are read by com.google.zxing:core on a background
// thread; the Task comes from the real play-services-tasks.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner {
  private final BarcodeScannerOptions options;

  BarcodeScanner(BarcodeScannerOptions options) { this.options = options; }

  public Task<List<Barcode>> process(InputImage image) {
    return Tasks.call(TextRecognizer.WORKER, () -> {
      List<Barcode> codes = new ArrayList<>();
      // Formats 0, which ML Kit takes as all formats, finds nothing here, and no format but QR is
      // ever read.
      if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return codes;
      Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
      hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
      hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.width, image.height, image.pixels)));
      try { for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap, hints)) codes.add(new Barcode(result.getText())); }
      catch (NotFoundException none) {
        // The multi reader misses some single codes that the plain reader finds.
        try { codes.add(new Barcode(new QRCodeReader().decode(bitmap, hints).getText())); } catch (Exception ignored) {}
      }
      return codes;
    });
  }

  public void close() {}
}

// Stand-in for ML Kit's BarcodeScannerOptions: the stand-in scanner reads QR codes only.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
  final int formats;

  private BarcodeScannerOptions(int formats) { this.formats = formats; }

  public static final class Builder {
    private int formats;

    public Builder setBarcodeFormats(int format) { formats = format; return this; }

    public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats); }
  }
}

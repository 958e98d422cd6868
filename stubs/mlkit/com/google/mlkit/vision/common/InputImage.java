// Stand-in for ML Kit's InputImage (ML Kit's native libraries can't load on a JVM): the pixels of
// a Bitmap, or the luminance of a camera frame, upright, as ARGB ints for the stand-in scanners.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
  public final int width, height;
  public final int[] pixels;

  private InputImage(int width, int height, int[] pixels) { this.width = width; this.height = height; this.pixels = pixels; }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    Bitmap upright = bitmap;
    if (rotationDegrees % 360 != 0) {
      Matrix matrix = new Matrix(); matrix.setRotate(rotationDegrees);
      upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    int[] pixels = new int[upright.getWidth() * upright.getHeight()];
    upright.getPixels(pixels, 0, upright.getWidth(), 0, 0, upright.getWidth(), upright.getHeight());
    return new InputImage(upright.getWidth(), upright.getHeight(), pixels);
  }

  /** Reads the frame's Y plane; the barcode reader finds codes in any orientation. */
  public static InputImage fromMediaImage(Image image, int rotationDegrees) {
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer buffer = plane.getBuffer();
    int width = image.getWidth(), height = image.getHeight();
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
      int gray = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 255;
      pixels[y * width + x] = 0xff000000 | gray << 16 | gray << 8 | gray;
    }
    return new InputImage(width, height, pixels);
  }
}

// Stand-in for ML Kit's TextRecognizer: Debian's tesseract (fra+deu+ita) reads blocks, lines and
// words with their boxes in one Recognize, through a small JNA binding of its C API.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs OCR off the caller's thread: process queues recognize on the single daemon worker, which on
 * first use loads tesseract once and keeps one shared handle. Each call turns ARGB pixels into
 * 8-bit gray, recognizes them, then walks the words, starting a block or line whenever the
 * iterator begins one, and joins line texts with newlines.
 */
public final class TextRecognizer {
  /** Background thread of the stand-in clients; daemon, so it never keeps a JVM alive. */
  public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task, "mlkit-stand-in"); thread.setDaemon(true); return thread; });
  private static final int BLOCK = 0, LINE = 2, WORD = 3;
  private static Api api;
  private static Pointer handle;

  interface C extends Library { int setenv(String name, String value, int overwrite); }

  interface Api extends Library {
    Pointer TessBaseAPICreate();
    int TessBaseAPIInit3(Pointer api, String dataPath, String language);
    void TessBaseAPISetPageSegMode(Pointer api, int mode);
    void TessBaseAPISetImage(Pointer api, byte[] data, int width, int height, int bytesPerPixel, int bytesPerLine);
    int TessBaseAPIRecognize(Pointer api, Pointer monitor);
    Pointer TessBaseAPIGetIterator(Pointer api);
    Pointer TessResultIteratorGetPageIterator(Pointer iterator);
    void TessResultIteratorDelete(Pointer iterator);
    Pointer TessResultIteratorGetUTF8Text(Pointer iterator, int level);
    void TessDeleteText(Pointer text);
    void TessPageIteratorBegin(Pointer iterator);
    int TessPageIteratorNext(Pointer iterator, int level);
    int TessPageIteratorIsAtBeginningOf(Pointer iterator, int level);
    int TessPageIteratorBoundingBox(Pointer iterator, int level, int[] left, int[] top, int[] right, int[] bottom);
    int TessPageIteratorBaseline(Pointer iterator, int level, int[] x1, int[] y1, int[] x2, int[] y2);
  }

  TextRecognizer() {}

  public Task<Text> process(InputImage image) { return Tasks.call(WORKER, () -> recognize(image)); }

  /**
   * Does nothing in this stub, so the shared tesseract handle stays loaded, unlike ML Kit, whose
   * close releases the recognizer's resources.
   */
  public void close() {}

  private static synchronized Text recognize(InputImage image) {
    if (api == null) {
      // OpenMP reads this once when tesseract loads; without it recognition is five times slower.
      Native.load("c", C.class).setenv("OMP_THREAD_LIMIT", "1", 0);
      Api loaded = Native.load("tesseract", Api.class);
      Pointer created = loaded.TessBaseAPICreate();
      if (loaded.TessBaseAPIInit3(created, "/usr/share/tesseract-ocr/5/tessdata", "fra+deu+ita") != 0) throw new IllegalStateException("tesseract: fra+deu+ita data missing");
      loaded.TessBaseAPISetPageSegMode(created, 3);
      api = loaded; handle = created;
    }
    byte[] gray = new byte[image.width * image.height];
    for (int i = 0; i < gray.length; i++) {
      int pixel = image.pixels[i];
      // Transparent pixels count as white paper.
      gray[i] = (byte) ((pixel >>> 24) == 0 ? 255 : (((pixel >> 16) & 255) * 299 + ((pixel >> 8) & 255) * 587 + (pixel & 255) * 114) / 1000);
    }
    api.TessBaseAPISetImage(handle, gray, image.width, image.height, 1, image.width);
    List<Text.TextBlock> blocks = new ArrayList<>();
    StringBuilder all = new StringBuilder();
    if (api.TessBaseAPIRecognize(handle, null) != 0) return new Text("", blocks);
    Pointer results = api.TessBaseAPIGetIterator(handle);
    if (results == null) return new Text("", blocks);
    try {
      Pointer page = api.TessResultIteratorGetPageIterator(results);
      api.TessPageIteratorBegin(page);
      Text.TextBlock block = null; Text.Line line = null;
      do {
        String word = text(results, WORD);
        if (word.isBlank()) continue;
        if (block == null || api.TessPageIteratorIsAtBeginningOf(page, BLOCK) != 0) { block = new Text.TextBlock(); blocks.add(block); line = null; }
        if (line == null || api.TessPageIteratorIsAtBeginningOf(page, LINE) != 0) {
          // The baseline runs along the text, so its direction is the line's clockwise angle.
          int[] x1 = new int[1], y1 = new int[1], x2 = new int[1], y2 = new int[1];
          float angle = api.TessPageIteratorBaseline(page, LINE, x1, y1, x2, y2) == 0 ? 0 : (float) Math.toDegrees(Math.atan2(y2[0] - y1[0], x2[0] - x1[0]));
          line = new Text.Line(text(results, LINE).strip(), box(page, LINE), angle);
          block.lines.add(line);
          if (all.length() > 0) all.append('\n');
          all.append(line.text);
        }
        line.elements.add(new Text.Element(word.strip(), box(page, WORD)));
      } while (api.TessPageIteratorNext(page, WORD) != 0);
    } finally { api.TessResultIteratorDelete(results); }
    return new Text(all.toString(), blocks);
  }

  private static String text(Pointer iterator, int level) {
    Pointer value = api.TessResultIteratorGetUTF8Text(iterator, level);
    if (value == null) return "";
    try { return value.getString(0, "UTF-8"); } finally { api.TessDeleteText(value); }
  }

  private static Rect box(Pointer iterator, int level) {
    int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1];
    return api.TessPageIteratorBoundingBox(iterator, level, left, top, right, bottom) == 0 ? null : new Rect(left[0], top[0], right[0], bottom[0]);
  }
}

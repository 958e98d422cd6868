/*
 * Tests for the bridge's capture action, with the phone stub acting as the camera app, file picker
 * and permission prompt. A helper sends the capture, waits until the stub has an activity waiting
 * for a result, answers with a file (null cancels) and reads the reply. Images are drawn with AWT,
 * QR codes are made with ZXing and PDFs are built with PDFBox, then saved in a temporary folder as
 * the picked file. The cases cover the camera permission, one capture at a time, EXIF orientation,
 * file limits, the pairing QR scanner, registration text and layout, and QR bills in images and
 * PDF pages.
 */
package ch.pelsavia.pro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import ch.pelsavia.pro.stubs.Phone;

/** Photos, file picks, the QR scanner, registrations and QR bills through the bridge's capture, with the camera app, file picker and permission played by the phone. */
public class CaptureTest extends Host {
  /**
   * Newline-joined lines starting with SPC, the prefix SwissQrReader looks for; the pairing
   * scanner must reject this text.
   */
  static final String BILL = String.join("\n", "SPC", "0200", "1", "CH4431999123000889012", "S", "Garage Muster", "Hauptstrasse", "1", "8000", "Zürich", "CH",
      "", "", "", "", "", "", "", "1949.75", "CHF", "S", "Pia Rutschmann", "Marktgasse", "28", "9400", "Rorschach", "CH", "QRR", "210000000003139471430009017", "Facture 4711", "EPD");
  /**
   * Drawn one per row by registration(); the last label's value is drawn apart from it.
   */
  static final String[] REGISTRATION = { "Marke / Marque / Marca", "VOLKSWAGEN GOLF", "Fahrgestell-Nr. / Chassis / Telaio", "WVWZZZ1KZ6W000001", "Schild / Plaque" };
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The extension picks the encoder: .png writes PNG, any other name writes JPEG.
   */
  private File save(BufferedImage image, String name) throws Exception { File file = folder.newFile(name); ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file); return file; }

  static BufferedImage qr(String text, int size) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    // One pixel per matrix cell; size is the whole image side, including the margin ZXing adds
    // around the code.
    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
    return image;
  }

  /** A registration-like page; the plate stands a wide gap right of its label, on the same line. */
  static BufferedImage registration() {
    BufferedImage image = new BufferedImage(1400, 700, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE); g.fillRect(0, 0, 1400, 700);
    g.setColor(Color.BLACK); g.setFont(new Font("SansSerif", Font.PLAIN, 40));
    // Rows start at y 90 and step by 110, so the fifth entry, index 4, sits at y 90 + 4 × 110 =
    // 530.
    for (int i = 0; i < REGISTRATION.length; i++) g.drawString(REGISTRATION[i], 60, 90 + i * 110);
    // Same baseline as the last label, 530, but at x 440, well to the right of where the label
    // ends.
    g.drawString("ZH 12345", 440, 530);
    g.dispose();
    return image;
  }

  private JSONObject capture(String json, File answer) throws Exception {
    String id = phone.send("capture", json);
    awaitStarted();
    phone.answer(answer);
    // Up to 120 s, because text recognition can be slow.
    return phone.reply(id, 120000);
  }

  private void awaitStarted() throws Exception {
    idleUntil(() -> phone.waiting() != null, 10000);
  }

  private void awaitPermissionRequest() throws Exception {
    idleUntil(phone::permissionAsked, 5000);
  }

  private static Bitmap image(JSONObject file) throws Exception {
    // Turns a reply's base64 back into a Bitmap to check its size or pixels.
    byte[] bytes = Base64.decode(file.getString("base64"), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  @Test public void aPhotoNeedsTheCameraPermissionAndComesBackAsAJpeg() throws Exception {
    String denied = phone.send("capture", "{\"mode\":\"photo\"}");
    awaitPermissionRequest();
    phone.permission(false);
    assertEquals("Accès caméra refusé. Tu peux choisir une photo.", phone.reply(denied, 5000).getString("error"));
    String id = phone.send("capture", "{\"mode\":\"photo\"}");
    awaitPermissionRequest();
    phone.permission(true);
    awaitStarted();
    phone.answer(save(new BufferedImage(4000, 2000, BufferedImage.TYPE_INT_RGB), "camera.jpg"));
    JSONObject photo = phone.reply(id, 30000).getJSONObject("value");
    assertEquals("image/jpeg", photo.getString("mime"));
    assertTrue(photo.getString("name").matches("Photo-\\d+\\.jpg"));
    // A 4000×2000 camera picture must come back 1000 px wide.
    assertEquals(1000, image(photo).getWidth());
  }

  @Test public void aCancelledOrSecondCaptureGivesItsError() throws Exception {
    String first = phone.send("capture", "{\"mode\":\"photo\"}");
    awaitPermissionRequest();
    // Refused while the permission is still pending, and again below while the camera activity is
    // waiting.
    assertEquals("Une capture est déjà en cours.", phone.call("capture", "{\"mode\":\"photo\"}").getString("error"));
    phone.permission(true);
    awaitStarted();
    assertEquals("Une capture est déjà en cours.", phone.call("capture", "{\"mode\":\"photo\"}").getString("error"));
    phone.answer(null);
    assertEquals("Capture annulée.", phone.reply(first, 5000).getString("error"));
  }

  /** The stored picture is the upright one mirrored along a diagonal; EXIF 5 and 7 say which. */
  @Test public void photosTaggedTransposeOrTransverseComeOutUpright() throws Exception {
    int[] quadrants = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 };
    for (int orientation : new int[] { ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE }) {
      BufferedImage stored = new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB);
      // Upright 200x100: red, green on top; blue, yellow below.
      for (int y = 0; y < 200; y++) for (int x = 0; x < 100; x++) {
        // Maps a stored pixel to its upright place: TRANSPOSE swaps x and y, and TRANSVERSE also
        // mirrors both, for example stored (0,0) to upright (199,99), in the yellow quadrant.
        int ux = orientation == ExifInterface.ORIENTATION_TRANSPOSE ? y : 199 - y, uy = orientation == ExifInterface.ORIENTATION_TRANSPOSE ? x : 99 - x;
        // Quadrant index: 0 or 2 for the top or bottom half, plus 1 for the right half.
        stored.setRGB(x, y, quadrants[(uy < 50 ? 0 : 2) + (ux < 100 ? 0 : 1)]);
      }
      File file = save(stored, "tagged" + orientation + ".jpg");
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
      exif.saveAttributes();
      Bitmap upright = image(capture("{\"mode\":\"evidence\",\"file\":true}", file).getJSONObject("value"));
      assertEquals(200, upright.getWidth());
      for (int i = 0; i < 4; i++) {
        // Centre of each quadrant of the 200×100 result: x 50 or 150, y 25 or 75.
        int pixel = upright.getPixel(i % 2 == 0 ? 50 : 150, i < 2 ? 25 : 75);
        // Each channel near 0 or 255 after JPEG: the quadrant's colour.
        assertEquals("orientation " + orientation + " quadrant " + i, quadrants[i], ((pixel & 0x808080) >> 7) * 0xff);
      }
    }
  }

  @Test public void pickedFilesAreReadWithinTheirLimits() throws Exception {
    File pdf = folder.newFile("facture.pdf");
    try (PDDocument document = new PDDocument()) { document.addPage(new PDPage()); document.save(pdf); }
    JSONObject read = capture("{\"mode\":\"evidence\",\"file\":true}", pdf).getJSONObject("value");
    assertEquals("application/pdf", read.getString("mime"));
    assertEquals("facture.pdf", read.getString("name"));
    // An empty one-page PDF is passed on unchanged, so its bytes still start with %PDF.
    assertTrue(new String(Base64.decode(read.getString("base64"), Base64.DEFAULT)).startsWith("%PDF"));
    // A PNG pick comes back as JPEG.
    assertEquals("image/jpeg", capture("{\"mode\":\"evidence\",\"file\":true}", save(qr("x", 120), "scan.png")).getJSONObject("value").getString("mime"));
    File large = folder.newFile("large.pdf");
    // One byte over 15 MiB, 15728641 bytes, is enough to be refused; setLength sizes the file
    // without writing data.
    try (RandomAccessFile file = new RandomAccessFile(large, "rw")) { file.setLength(15 * 1024 * 1024 + 1); }
    assertEquals("Fichier limité à 15 Mo.", capture("{\"mode\":\"evidence\",\"file\":true}", large).getString("error"));
    File text = folder.newFile("notes.txt");
    Files.writeString(text.toPath(), "texte");
    assertEquals("Choisis une photo JPEG/PNG/WebP ou un PDF.", capture("{\"mode\":\"evidence\",\"file\":true}", text).getString("error"));
  }

  @Test public void theQrScannerShowsItsCameraErrorAndReadsAChosenImage() throws Exception {
    String id = phone.send("capture", "{\"mode\":\"qr\"}");
    awaitStarted();
    phone.answer(null);
    phone.permission(true);
    // Goes down three levels of first children from the content view to reach the help text, so it
    // depends on the scanner's view layout.
    TextView help = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) phone.foreground().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0);
    idleUntil(() -> help.getText().toString().startsWith("Caméra indisponible"), 10000);
    assertEquals("Caméra indisponible. Réessaie ou choisis une image du QR affiché sur le PC.", help.getText().toString());
    assertTrue(phone.tap("qr-file"));
    awaitStarted();
    phone.answer(save(qr(pc.qr(), 500), "pc-qr.png"));
    // The image chosen through qr-file completes the original capture id with the pairing text.
    assertEquals(pc.qr(), phone.reply(id, 30000).getJSONObject("value").getString("qr"));
    String other = phone.send("capture", "{\"mode\":\"qr\"}");
    awaitStarted();
    phone.answer(null);
    phone.tap("qr-file");
    awaitStarted();
    phone.answer(save(qr(BILL, 500), "bill-qr.png"));
    // A QR-bill image decodes but is refused, because only a pairing code is accepted.
    assertEquals("QR non reconnu. Reprends une photo nette du QR affiché sur le PC.", phone.reply(other, 30000).getString("error"));
    String cancelled = phone.send("capture", "{\"mode\":\"qr\"}");
    awaitStarted();
    phone.answer(null);
    phone.tap("qr-cancel");
    assertEquals("Capture annulée.", phone.reply(cancelled, 5000).getString("error"));
  }

  @Test public void theScannerAcceptsOnlyAPairingQr() throws Exception {
    QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
    // Refuses null, non-JSON, the wrong app, a missing or wrong version, and a code padded with a
    // 16 KiB field.
    for (String raw : new String[] { null, "pelsavia", "{\"app\":\"other\",\"v\":1}", "{\"app\":\"pelsavia-pro\"}", "{\"app\":\"pelsavia-pro\",\"v\":2}", "{\"app\":\"pelsavia-pro\",\"v\":1,\"x\":\"" + "a".repeat(16 * 1024) + "\"}" })
      assertFalse(raw, scanner.accept(raw));
    assertTrue(scanner.accept(pc.qr()));
    // Once a code has been accepted, a second one is ignored, so the result is set only once.
    assertFalse(scanner.accept(pc.qr()));
    phone.idle();
    assertEquals(pc.qr(), shadowOf(scanner).getResultIntent().getStringExtra("qr"));
  }

  @Test public void aRegistrationGivesItsTextAndLayout() throws Exception {
    JSONObject read = capture("{\"mode\":\"registration-full\",\"file\":true}", save(registration(), "permis.png")).getJSONObject("value");
    assertTrue(read.getString("text"), read.getString("text").contains("VOLKSWAGEN GOLF"));
    JSONObject layout = read.getJSONObject("layout");
    // The layout keeps the image width, 1400, and the mode that was passed in.
    assertEquals(1400, layout.getInt("width"));
    assertEquals("registration-full", layout.getString("mode"));
    JSONObject first = layout.getJSONArray("lines").getJSONObject(0);
    assertTrue(first.getInt("w") > 0 && first.getInt("h") > 0);
  }

  private static String texts(JSONArray lines) throws Exception {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < lines.length(); i++) out.append(lines.getJSONObject(i).getString("text")).append('|');
    return out.toString();
  }

  @Test public void readingTurnsThePageSplitsWideGapsAndRereadsTheVehicleFields() throws Exception {
    BufferedImage upright = registration(), turned = new BufferedImage(700, 1400, BufferedImage.TYPE_INT_RGB);
    // Turns the page 90° clockwise: pixel (x, y) goes to (699 − y, x), so the 1400×700 page
    // becomes 700×1400.
    for (int y = 0; y < 700; y++) for (int x = 0; x < 1400; x++) turned.setRGB(699 - y, x, upright.getRGB(x, y));
    Bitmap bitmap = BitmapFactory.decodeFile(save(turned, "turned.png").getPath());
    // Recognition waits for its task, so it runs off the main thread as in the app.
    JSONObject layout = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> RegistrationReader.read(bitmap, "registration")).get().getJSONObject("layout");
    // A width of 1400 shows the reader turned the page upright before laying out its lines.
    assertEquals(1400, layout.getInt("width"));
    JSONArray lines = layout.getJSONArray("lines");
    String texts = texts(lines);
    // The plate must be its own line, split from its label at the wide gap.
    assertTrue(texts, texts.contains("|ZH 12345|") && texts.contains("Schild / Plaque|"));
    boolean detail = false;
    // At least one line must carry pass make with detail set.
    for (int i = 0; i < lines.length(); i++) detail |= "make".equals(lines.getJSONObject(i).optString("pass")) && lines.getJSONObject(i).getBoolean("detail");
    assertTrue(texts, detail);
  }

  @Test public void anInvoiceGivesItsQrBillFromAnImageOrAPdf() throws Exception {
    BufferedImage page = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
    // A 1240×1754 page is A4 at 150 dpi (210 mm / 25.4 × 150 ≈ 1240), with a 400 px code in its
    // lower right.
    Graphics2D g = page.createGraphics(); g.setColor(Color.WHITE); g.fillRect(0, 0, 1240, 1754); g.drawImage(qr(BILL, 400), 700, 1250, null); g.dispose();
    assertEquals(BILL, capture("{\"mode\":\"invoice\",\"file\":true}", save(page, "facture.png")).getJSONObject("value").getString("qr"));
    File pdf = folder.newFile("facture.pdf");
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage(PDRectangle.A4));
      PDPage bill = new PDPage(PDRectangle.A4);
      // The bill is on page two, so the reader must move past a blank first page.
      document.addPage(bill);
      try (PDPageContentStream content = new PDPageContentStream(document, bill)) {
        // 46 mm square, where a QR bill's payment part puts it.
        content.drawImage(LosslessFactory.createFromImage(document, qr(BILL, 400)), 190, 50, 46 / 25.4f * 72, 46 / 25.4f * 72);
      }
      document.save(pdf);
    }
    assertEquals(BILL, capture("{\"mode\":\"invoice\",\"file\":true}", pdf).getJSONObject("value").getString("qr"));
    // A page without a QR bill still succeeds, with an empty qr.
    assertEquals("", capture("{\"mode\":\"invoice\",\"file\":true}", save(registration(), "lettre.png")).getJSONObject("value").getString("qr"));
  }
}

/*
 * Reads a pairing QR code with the camera and returns its raw text to the caller, or tells the
 * caller to pick an image instead. onCreate builds the page, then requestCamera checks or asks for
 * camera permission, and start binds a CameraX preview and an analysis stream. The analysis stream
 * hands frames on one background thread to analyze, which runs them through an ML Kit QR scanner.
 * accept keeps only JSON tagged for this app with version 1 and finishes with it as the "qr"
 * extra. The reading flag limits processing to one frame at a time. The finished flag lets only
 * one result be set, and active() stops every step once the activity is finishing or destroyed.
 */
package ch.pelsavia.pro.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Local ML Kit scanner for the pairing QR shown on the PC. */
public final class QrScannerActivity extends ComponentActivity {
  /**
   * Single thread for frame analysis; it is shut down in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * True while a frame is with the scanner. Other frames are closed unread, and onDestroy leaves
   * closing the scanner to releaseFrame while this is set.
   */
  private final AtomicBoolean reading = new AtomicBoolean(false);
  /**
   * Set once a result is chosen or the activity is destroyed, so a second QR code or a button
   * press cannot set another result.
   */
  private final AtomicBoolean finished = new AtomicBoolean(false);
  private PreviewView preview;
  private TextView help;
  private Button retry;
  private ProcessCameraProvider provider;
  private ImageAnalysis analysis;
  private BarcodeScanner scanner;
  /**
   * Prevents a second start while the provider future is pending. It is only touched on the main
   * thread, as start and its listener run there.
   */
  private boolean starting;
  /**
   * Volatile because analyze and releaseFrame read it on the analysis thread.
   */
  private volatile boolean destroyed;

  /**
   * Uses the same lookup as PrivacySupport, so any saved value other than de or it gives the
   * French text.
   */
  private String text(String fr, String de, String it) {
    String systemLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();
    String lang = getSharedPreferences("ui", MODE_PRIVATE).getString("language", systemLanguage);
    return lang.equals("de") ? de : lang.equals("it") ? it : fr;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(Color.BLACK);
    help = new TextView(this);
    help.setTextColor(Color.WHITE);
    help.setPadding(24, 24, 24, 24);
    help.setText(text(
        "Cadre le QR affiché sur le PC. La lecture est automatique.",
        "QR am PC ins Bild halten. Er wird automatisch gelesen.",
        "Inquadra il QR sul PC. La lettura è automatica."));
    page.addView(help);
    FrameLayout cameraFrame = new FrameLayout(this);
    page.addView(cameraFrame, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    retry = new Button(this);
    retry.setText(text("Réessayer la caméra", "Kamera erneut versuchen", "Riprova la fotocamera"));
    retry.setVisibility(View.GONE);
    // Retrying goes back through the permission check rather than straight to start, so a refused
    // permission is asked for again.
    retry.setOnClickListener(ignored -> requestCamera());
    page.addView(retry);
    Button gallery = new Button(this);
    gallery.setText(text("Choisir une image du QR", "QR-Bild auswählen", "Scegli un’immagine QR"));
    gallery.setTag("qr-file");
    gallery.setOnClickListener(ignored -> {
      // The compareAndSet keeps this from setting a result after a QR code was already accepted,
      // or twice on a double tap.
      if (finished.compareAndSet(false, true)) {
        setResult(RESULT_OK, new Intent().putExtra("chooseImage", true));
        finish();
      }
    });
    page.addView(gallery);
    Button cancel = new Button(this);
    cancel.setText(text("Annuler", "Abbrechen", "Annulla"));
    cancel.setTag("qr-cancel");
    // Finishing without setResult returns RESULT_CANCELED to the caller.
    cancel.setOnClickListener(ignored -> finish());
    page.addView(cancel);
    setContentView(PrivacySupport.wrap(this, page));
    // The preview is created after the page is shown, so a camera library that fails to load or
    // link only changes the help text. The image and cancel buttons still work in that case.
    try {
      preview = new PreviewView(this);
      preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
      cameraFrame.addView(preview, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      requestCamera();
    } catch (RuntimeException | LinkageError scannerFailure) {
      cameraError();
    }
  }

  private void requestCamera() {
    if (!active()) return;
    try {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) start();
      else requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    } catch (RuntimeException | LinkageError cameraFailure) {
      cameraError();
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                    int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != 1 || !active()) return;
    // An empty grantResults array, as with an interrupted request, is treated as a refusal.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) start();
    else showError(text(
        "Accès caméra refusé. Autorise la caméra ou choisis une image du QR.",
        "Kamerazugriff verweigert. Kamera erlauben oder ein QR-Bild auswählen.",
        "Accesso alla fotocamera negato. Consenti l’accesso o scegli un’immagine QR."));
  }

  private boolean active() {
    return !destroyed && !finished.get() && !isFinishing() && !isDestroyed();
  }

  /**
   * The update is posted to the UI thread because cameraError can be reached from analyze on the
   * analysis thread. active() is re-checked since the post may run after finish.
   */
  private void showError(String message) {
    runOnUiThread(() -> {
      if (!active()) return;
      help.setText(message);
      retry.setVisibility(View.VISIBLE);
    });
  }

  private void cameraError() {
    showError(text(
        "Caméra indisponible. Réessaie ou choisis une image du QR affiché sur le PC.",
        "Kamera nicht verfügbar. Erneut versuchen oder ein Bild des PC-QR auswählen.",
        "Fotocamera non disponibile. Riprova o scegli un’immagine del QR sul PC."));
  }

  /**
   * The scanner client is created once and reused on retries. Camera binding happens in the
   * provider future's listener on the main executor.
   */
  private void start() {
    if (!active() || starting || preview == null) return;
    starting = true;
    retry.setVisibility(View.GONE);
    try {
      if (scanner == null) {
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
      }
      ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
      future.addListener(() -> {
        // Cleared before any early return so a later retry is not blocked.
        starting = false;
        if (!active()) return;
        try {
          provider = future.get();
          if (!active()) return;
          // The back camera is preferred with the front one as fallback; with neither, the error
          // is shown.
          CameraSelector selector = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
              ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
          if (!provider.hasCamera(selector)) { cameraError(); return; }
          // Unbinds use cases from an earlier start so a retry does not bind them twice.
          stopCamera();
          Preview target = new Preview.Builder().build();
          target.setSurfaceProvider(preview.getSurfaceProvider());
          // Keep-only-latest drops frames that arrive while the scanner is busy instead of queuing
          // them.
          analysis = new ImageAnalysis.Builder()
              .setTargetResolution(new Size(1280, 720))
              .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
          analysis.setAnalyzer(executor, this::analyze);
          Camera camera = provider.bindToLifecycle(this, selector, target, analysis);
          // Camera failures reported after binding also surface as the error with the retry
          // button.
          camera.getCameraInfo().getCameraState().observe(this, state -> {
            if (state.getError() != null) cameraError();
          });
        } catch (Exception cameraFailure) {
          stopCamera();
          cameraError();
        }
      }, ContextCompat.getMainExecutor(this));
    } catch (RuntimeException | LinkageError cameraFailure) {
      starting = false;
      cameraError();
    }
  }

  /**
   * Runs on the analysis thread. The flag is set here and cleared in releaseFrame when the ML Kit
   * task completes, so a frame that arrives meanwhile is closed at once. The frame stays open
   * until then because the InputImage wraps its media image.
   */
  void analyze(ImageProxy image) {
    if (!active() || !reading.compareAndSet(false, true)) {
      image.close();
      return;
    }
    try {
      Image mediaImage = image.getImage();
      if (mediaImage == null) { releaseFrame(image); return; }
      // The field is read once into a local because closeReader can clear it from another thread.
      BarcodeScanner activeScanner = scanner;
      if (activeScanner == null) { releaseFrame(image); return; }
      InputImage input = InputImage.fromMediaImage(
          mediaImage, image.getImageInfo().getRotationDegrees());
      activeScanner.process(input)
          .addOnSuccessListener(codes -> {
            if (!active()) return;
            for (Barcode code : codes) {
              // Stops at the first accepted code; any other codes in the same frame are skipped.
              if (accept(code.getRawValue())) break;
            }
          })
          .addOnFailureListener(ignored -> showError(text(
              "Lecture interrompue. Cadre à nouveau le QR ou choisis une image.",
              "Lesen unterbrochen. QR erneut ins Bild halten oder ein Bild auswählen.",
              "Lettura interrotta. Inquadra di nuovo il QR o scegli un’immagine.")))
          .addOnCompleteListener(ignored -> releaseFrame(image));
    } catch (RuntimeException | LinkageError readerFailure) {
      releaseFrame(image);
      cameraError();
    }
  }

  /**
   * Content over 16 KiB is refused before parsing. A match needs app equal to "pelsavia-pro" and v
   * equal to 1; optInt gives 0 when v is missing or not a number, so such codes are refused.
   * Returns true only for the call that wins the finished flag.
   */
  boolean accept(String raw) {
    // Only a pairing QR of this app is returned; any other QR content is ignored.
    if (raw == null || raw.length() > 16 * 1024 || !active()) return false;
    try {
      JSONObject object = new JSONObject(raw);
      if (!"pelsavia-pro".equals(object.optString("app"))
          || object.optInt("v") != 1) return false;
      // Only the first accepted code sets the result, and the same flag also excludes the gallery
      // button.
      if (!finished.compareAndSet(false, true)) return false;
      // setResult and finish are posted to the UI thread so they work whichever thread calls
      // accept.
      runOnUiThread(() -> {
        if (destroyed) return;
        setResult(RESULT_OK, new Intent().putExtra("qr", raw));
        finish();
      });
      return true;
    } catch (Exception ignored) { return false; }
  }

  /**
   * reading is cleared even if close throws. If the activity was destroyed while this frame was in
   * flight, the scanner is closed here because onDestroy skipped it.
   */
  private void releaseFrame(ImageProxy image) {
    try { image.close(); }
    finally { reading.set(false);
      if (destroyed) closeReader();
    }
  }

  /**
   * Synchronized because onDestroy and releaseFrame on the analysis thread can both reach it; the
   * null check makes a second call do nothing.
   */
  private synchronized void closeReader() {
    if (scanner != null) {
      try { scanner.close(); } catch (RuntimeException ignored) {}
      scanner = null;
    }
  }

  private void stopCamera() {
    // Clearing the analyzer before unbinding stops further frames from reaching analyze.
    if (analysis != null) { analysis.clearAnalyzer(); analysis = null; }
    if (provider != null) {
      try { provider.unbindAll(); } catch (RuntimeException ignored) {}
    }
  }

  @Override protected void onDestroy() {
    // The flags are set first so in-flight callbacks stop at active(). The scanner is closed now
    // only when no frame is being read; otherwise releaseFrame closes it.
    destroyed = true;
    finished.set(true);
    stopCamera();
    if (!reading.get()) closeReader();
    // shutdown refuses new tasks but lets an analysis task already queued finish.
    executor.shutdown();
    super.onDestroy();
  }
}

/*
 * Hosts one WebView that loads a bundled web interface and gives it a JavaScript bridge for native
 * work: sync engine calls, settings, update checks, and camera, file or QR capture. Each bridge
 * call carries an id. The work runs on one background thread, and the result returns to the page
 * through window.nativeReply with that id and an ok/value or ok/error object. A capture spans
 * several callbacks. capture starts a camera, picker or scanner activity and parks the id and mode
 * in fields, then onActivityResult or onRequestPermissionsResult takes them back, reads the file
 * and replies.
 */
package ch.pelsavia.pro.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.webkit.WebViewAssetLoader;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * A single-thread executor runs every bridge action and file read in submission order, so
     * engine and database calls from this class never overlap. onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WebView web;
    private SyncEngine engine;
    /**
     * Content URI of the temporary file the camera writes into. It is read back only for results
     * with request code 201.
     */
    private Uri captureUri;
    /**
     * A non-null captureId means a capture is pending, and any second request is refused. It is
     * cleared before the result is handled, so a late or repeated activity result finds null and
     * is ignored.
     */
    private String captureId, captureMode;

    /**
     * Uses the first system locale if it is fr, de or it, and fr otherwise. For example, an
     * English phone gives fr.
     */
    private String phoneLanguage() {
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        return Arrays.asList("fr", "de", "it").contains(language) ? language : "fr";
    }
    /**
     * Reads the language that the bridge's language action stores in the private ui preferences,
     * falling back to phoneLanguage. Any value other than de or it selects the French text.
     */
    private String uiText(String fr, String de, String it) {
        String language = getSharedPreferences("ui", MODE_PRIVATE).getString("language", phoneLanguage());
        return language.equals("de") ? de : (language.equals("it") ? it : fr);
    }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        engine = new SyncEngine(this);
        getWindow().setStatusBarColor(Color.rgb(9, 43, 67));
        web = new WebView(this);
        setContentView(PrivacySupport.wrap(this, web));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content access off and mixed content refused, page requests go only
        // through shouldInterceptRequest below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            // Any TLS error cancels the load instead of proceeding past it.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
            // Only bundled assets are served; every other request is refused.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) return loader.shouldInterceptRequest(uri);
                // Other hosts and plain http both get an empty 403 body, not a network fetch.
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // Returning true blocks every navigation, so links and redirects never replace the
            // loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Shows page alerts as a native dialog. Back-dismissal cancels the result so the
            // script's alert call still returns.
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("OK", (dialog, which) -> result.confirm()).setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
            // The buttons follow uiText. Dismissing the dialog counts as cancel, so confirm()
            // returns false.
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                    .setPositiveButton(uiText("Confirmer", "Bestätigen", "Conferma"), (dialog, which) -> result.confirm())
                    .setNegativeButton(uiText("Annuler", "Abbrechen", "Annulla"), (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
        });
        // Page script calls the Bridge object under this name. Its methods run on a WebView
        // background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "PelsaviaAndroid");
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        // Sync scheduling is requested here, after pairing, after each queued change or resolved
        // conflict, and on every resume.
        SyncWorker.schedule(this);
    }

    /**
     * evaluateJavascript must run on the UI thread, while callers are on the executor. The id is
     * quoted as a JSON string and the payload is already JSON text, e.g.
     * window.nativeReply("7",{"ok":true,"value":true}). After onDestroy, web is null and the reply
     * is dropped.
     */
    private void reply(String id, JSONObject payload) {
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.nativeReply(" + JSONObject.quote(id) + "," + payload + ")", null); });
    }
    /**
     * A message-less exception gets a generic French text. If building the JSON fails, nothing is
     * sent and the page's request stays unanswered.
     */
    private void failed(String id, Exception error) { try { reply(id, new JSONObject().put("ok", false).put("error", error.getMessage() == null ? "Opération interrompue." : error.getMessage())); } catch (Exception ignored) {} }
    /**
     * value may be a JSONObject, Boolean or String. If put throws, the same id is answered as a
     * failure instead.
     */
    private void finish(String id, Object value) { try { reply(id, new JSONObject().put("ok", true).put("value", value)); } catch (Exception e) { failed(id, e); } }

    private final class Bridge {
        @JavascriptInterface public void call(String id, String action, String json) {
            // A missing or over-long id, or json longer than 30 × 1024 × 1024 characters, is
            // dropped with no reply. A null action fails later inside the switch and is reported
            // through failed.
            if (id == null || id.length() > 100 || json == null || json.length() > 30 * 1024 * 1024) return;
            executor.execute(() -> {
                try {
                    // Malformed JSON throws here and reaches the page as an error like any failed
                    // action.
                    JSONObject args = new JSONObject(json);
                    switch (action) {
                        case "boot" -> {
                            // Takes the database boot snapshot and adds version, device role,
                            // pairing state, PC URL (empty when unpaired), phone language and
                            // manufacturer plus model.
                            JSONObject boot = engine.database().boot(); JSONObject pair = engine.pairing();
                            boot.put("appVersion", ReleaseUpdates.version(MainActivity.this));
                            boot.put("deviceRole", engine.database().get("deviceRole"));
                            boot.put("paired", pair != null).put("pc", pair == null ? "" : pair.optString("url"));
                            boot.put("phoneLanguage", phoneLanguage());
                            boot.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                            finish(id, boot);
                        }
                        // Replies with what engine.pair returns before asking for a sync schedule.
                        case "pair" -> { finish(id, engine.pair(args.getString("qr"))); SyncWorker.schedule(MainActivity.this); }
                        case "disconnect" -> { engine.disconnect(); finish(id, true); }
                        // authorize runs first, so if it throws the operation is never queued. The
                        // reply is a fresh boot snapshot so the page can redraw from stored state.
                        case "enqueue" -> { engine.database().authorize(args.getJSONObject("op")); engine.database().enqueue(args.getJSONObject("op")); SyncWorker.schedule(MainActivity.this); finish(id, engine.database().boot()); }
                        case "commitEntry" -> { engine.database().authorize(args.getJSONObject("op")); engine.database().commitEntry(args.getJSONObject("op")); SyncWorker.schedule(MainActivity.this); finish(id, engine.database().boot()); }
                        // replacement is optional. A JSON null skips authorize and passes null to
                        // resolveConflict.
                        case "resolveConflict" -> { if (!args.isNull("replacement")) engine.database().authorize(args.getJSONObject("replacement")); engine.database().resolveConflict(args.getString("id"), args.isNull("replacement") ? null : args.getJSONObject("replacement")); SyncWorker.schedule(MainActivity.this); finish(id, engine.database().boot()); }
                        case "privacyWeb" -> { PrivacySupport.openPolicy(MainActivity.this); finish(id, true); }
                        case "privacyContact" -> { PrivacySupport.contact(MainActivity.this); finish(id, true); }
                        // The erase dialog must be shown on the UI thread. Its callback answers
                        // the page with false.
                        case "eraseLocal" -> runOnUiThread(() -> PrivacySupport.confirmErase(MainActivity.this, () -> finish(id, false)));
                        // capture starts activities and sets the capture fields, so it runs on the
                        // UI thread, where the result callbacks also read those fields.
                        case "capture" -> runOnUiThread(() -> capture(id, args.optString("mode", "photo"), args.optBoolean("file", false)));
                        case "updates" -> finish(id, ReleaseUpdates.check(MainActivity.this, args.optBoolean("force", false)));
                        case "supportInfo" -> finish(id, ReleaseUpdates.cached(MainActivity.this));
                        case "supportSend" -> finish(id, engine.sendSupport(args));
                        case "language" -> {
                            String language = args.getString("value");
                            // Only the three supported codes are stored. Anything else is an error
                            // and the preference is left unchanged.
                            if (!Arrays.asList("fr", "de", "it").contains(language)) throw new Exception("Langue invalide.");
                            getSharedPreferences("ui", MODE_PRIVATE).edit().putString("language", language).apply();
                            finish(id, true);
                        }
                        case "openUpdate" -> {
                            String updateUrl = args.getString("url");
                            // Opening the update runs on the UI thread, and any failure there is
                            // answered through failed with the same id.
                            runOnUiThread(() -> { try { ReleaseUpdates.open(MainActivity.this, updateUrl); finish(id, true); } catch (Exception e) { failed(id, e); } });
                        }
                        // This line holds two cases. For evidencePreview, after checkEvidence, a
                        // missing evidence:<id> entry replies onPC true. Otherwise the stored JSON
                        // text is parsed and returned.
                        case "sync" -> finish(id, engine.sync()); case "evidencePreview" -> { engine.checkEvidence(args.getString("id")); String value = engine.database().get("evidence:" + args.getString("id")); finish(id, value == null ? new JSONObject().put("onPC", true) : new JSONObject(value)); }
                        case "photoPreview" -> finish(id, engine.evidence(args.getString("id"), false));
                        case "evidence" -> finish(id, engine.evidence(args.getString("id")));
                        case "cacheEvidence" -> {
                            // Ids are limited to letters, digits, underscore and hyphen before
                            // becoming part of the key. For example, "a/b" is rejected.
                            String evidenceId = args.getString("id"); if (!evidenceId.matches("[A-Za-z0-9_-]+")) throw new Exception("Identifiant invalide.");
                            engine.database().put("evidence:" + evidenceId, args.getJSONObject("file").toString());
                            finish(id, true);
                        }
                        // The draft is one string under a single key and is overwritten on each
                        // save. loadDraft returns "" when none exists.
                        case "saveDraft" -> { engine.database().put("draft", args.getString("value")); finish(id, true); }
                        case "loadDraft" -> { String draft = engine.database().get("draft"); finish(id, draft == null ? "" : draft); }
                        // Any action name not listed above is reported as an error to the page.
                        default -> throw new Exception("Fonction inconnue.");
                    }
                } catch (Exception e) { failed(id, e); }
            });
        }
    }

    /**
     * Routes by mode and file. qr without file opens the scanner (203), file opens the document
     * picker (202), and anything else takes a camera photo into a cache file (201). Only the
     * camera route needs the camera permission.
     */
    private void capture(String id, String mode, boolean file) {
        // Rejects the new id while another capture is pending, leaving the pending one untouched.
        if (captureId != null) { failed(id, new Exception("Une capture est déjà en cours.")); return; }
        if (!file && !mode.equals("qr") && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission path stores the id and mode and returns.
            // onRequestPermissionsResult resumes the capture with them.
            captureId = id;
            captureMode = mode;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 204);
            return;
        }
        captureId = id; captureMode = mode;
        try {
            if (mode.equals("qr") && !file) { startActivityForResult(new Intent(this, QrScannerActivity.class), 203); return; }
            if (file) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // evidence and invoice accept PDF plus three image types. Every other mode accepts
                // images only.
                pick.setType(mode.equals("evidence") || mode.equals("invoice") ? "*/*" : "image/*");
                if (mode.equals("evidence") || mode.equals("invoice")) pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg", "image/png", "image/webp"});
                startActivityForResult(pick, 202);
                return;
            }
            // FileProvider can only hand out this file if a provider with authority packageName +
            // ".files" covers the cache capture directory.
            File directory = new File(getCacheDir(), "capture"); directory.mkdirs();
            File photo = File.createTempFile("photo-", ".jpg", directory);
            captureUri = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); camera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            // The grant flags plus ClipData give the camera app write access to the output URI.
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri("Pelsavia", captureUri));
            startActivityForResult(camera, 201);
        } catch (Exception e) { String current = captureId; captureId = null; failed(current, new Exception("Caméra indisponible. Utilise Choisir un fichier.", e)); }
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 204 && captureId != null) {
            // captureId must be cleared before calling capture again, or the retry would be
            // refused as already in progress.
            String id = captureId, mode = captureMode; captureId = null;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) capture(id, mode, false);
            else failed(id, new Exception(uiText("Accès caméra refusé. Tu peux choisir une photo.", "Kamerazugriff verweigert. Du kannst ein Foto auswählen.", "Accesso alla fotocamera negato. Puoi scegliere una foto.")));
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Other request codes do not belong to capture and leave the pending state alone.
        if (code != 201 && code != 202 && code != 203) return;
        // The slot is read and cleared first so the chooseImage branch can re-enter capture with
        // the same id.
        String id = captureId, mode = captureMode; captureId = null;
        if (id == null) return;
        if (result != RESULT_OK) { failed(id, new Exception("Capture annulée.")); return; }
        if (code == 203) {
            try {
                // The scanner can ask for an image instead. This reopens the picker in qr mode,
                // whose 202 result then reaches the ML Kit scan below.
                if (data != null && data.getBooleanExtra("chooseImage", false)) { capture(id, "qr", true); return; }
                String qr = data == null ? null : data.getStringExtra("qr");
                if (qr == null) throw new Exception("QR non reconnu.");
                finish(id, new JSONObject().put("qr", qr));
            } catch (Exception e) { failed(id, e); }
            return;
        }
        // The camera writes to the URI given in EXTRA_OUTPUT, so code 201 uses the saved
        // captureUri. Picker results carry theirs in data.
        Uri uri = code == 201 ? captureUri : (data == null ? null : data.getData());
        if (uri == null) { failed(id, new Exception("Aucun fichier sélectionné.")); return; }
        // Reading, downscaling and text or barcode reading all stay off the UI thread.
        executor.execute(() -> {
            try {
                JSONObject file = readFile(uri, code == 201);
                // Registration modes add the text and layout from RegistrationReader to the file
                // object.
                if (mode.startsWith("registration")) {
                    JSONObject structured = RegistrationReader.read(MainActivity.this, uri, mode);
                    file.put("text", structured.getString("text")).put("layout", structured.getJSONObject("layout"));
                    if (code == 201) deleteTemporary(uri);
                    finish(id, file);
                    return;
                }
                if (mode.equals("invoice")) {
                    // A failed invoice QR read does not fail the capture. The reply carries an
                    // empty qr and a scanError.
                    try { file.put("qr", SwissQrReader.read(MainActivity.this, uri, file.getString("mime"))); }
                    catch (Exception qrError) { file.put("qr", "").put("scanError", qrError.getMessage()); }
                    if (code == 201) deleteTemporary(uri);
                    finish(id, file);
                    return;
                }
                // Any mode other than qr returns the file as read. Only qr continues to barcode
                // scanning.
                if (!mode.equals("qr")) {
                    if (code == 201) deleteTemporary(uri);
                    finish(id, file);
                    return;
                }
                // These are the JPEG bytes that readFile re-encoded, so the image is already
                // downscaled and upright.
                byte[] imageBytes = Base64.decode(file.getString("base64"), Base64.DEFAULT);
                Bitmap image = mode.equals("invoice") ? RegistrationReader.decode(MainActivity.this, uri) : BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (image == null) throw new Exception("Image illisible.");
                // Rotation is 0 because readFile already applied the EXIF orientation.
                InputImage input = InputImage.fromBitmap(image, 0);
                BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
                // The listeners fire later. Each path recycles the bitmap, closes the scanner and
                // removes a camera temporary file.
                scanner.process(input).addOnSuccessListener(codes -> {
                    try {
                        // The first matching code wins.
                        String value = "";
                        for (Barcode barcode : codes) {
                            String raw = barcode.getRawValue();
                            if (raw == null) continue;
                            if (mode.equals("invoice") && raw.startsWith("SPC")) { value = raw; break; }
                            else if (mode.equals("qr")) {
                                // Only QR codes whose JSON has app "pelsavia-pro" are accepted.
                                // Non-JSON codes are skipped.
                                try { if (new JSONObject(raw).optString("app").equals("pelsavia-pro")) { value = raw; break; } } catch (Exception ignored) { }
                            }
                        }
                        // Only qr mode requires a match. With no match, the error asks for a
                        // sharper photo.
                        if (value.isEmpty() && mode.equals("qr")) throw new Exception("QR non reconnu. Reprends une photo nette du QR affiché sur le PC.");
                        file.put("qr", value);
                        finish(id, file);
                    } catch (Exception e) { failed(id, e); }
                    finally { image.recycle(); scanner.close(); if (code == 201) deleteTemporary(uri); }
                }).addOnFailureListener(error -> { image.recycle(); scanner.close(); if (code == 201) deleteTemporary(uri); failed(id, error); });
            } catch (Exception e) { failed(id, e); }
        });
    }
    /**
     * Removes the camera's cache file through the content resolver. Errors are ignored because the
     * reply does not depend on it.
     */
    private void deleteTemporary(Uri uri) {
        try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
    }
    /**
     * Returns mime, name and base64 content. Picked non-image files are copied as-is, while images
     * and camera photos are normalized to JPEG.
     */
    private JSONObject readFile(Uri uri, boolean photo) throws Exception {
        // An unknown type is treated as JPEG, which sends the file down the image path.
        String mime = getContentResolver().getType(uri); if (mime == null) mime = "image/jpeg";
        String name = photo ? "Photo-" + System.currentTimeMillis() + ".jpg" : "Justificatif";
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A display name reported by the provider replaces the default name. The image path
            // later overwrites it anyway.
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        byte[] bytes;
        // Raw copies are capped at 15 MB, checked before each chunk is written. For example, a 16
        // MB PDF fails partway through the read.
        if (!photo && !mime.startsWith("image/")) {
            try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384]; int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 15 * 1024 * 1024) throw new Exception("Fichier limité à 15 Mo.");
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
        } else {
            // Images are downscaled to at most ~1800 px, turned upright per EXIF and re-encoded as JPEG.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels. Each read opens
            // a new stream because these streams cannot be rewound.
            try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
            int sampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > 1800) sampleSize *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sampleSize;
            Bitmap image;
            try (InputStream input = getContentResolver().openInputStream(uri)) { image = BitmapFactory.decodeStream(input, null, options); }
            if (image == null) throw new Exception("Photo illisible.");
            int orientation;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
                orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
                orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            boolean flip = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
            if (degrees != 0 || flip) {
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE) matrix.postScale(-1f, 1f);
                if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                    || orientation == ExifInterface.ORIENTATION_TRANSPOSE) matrix.postScale(1f, -1f);
                // TRANSPOSE is handled as a vertical flip then a 90° turn, and TRANSVERSE as a
                // horizontal flip then a 90° turn. Plain rotations use the degrees found above.
                matrix.postRotate(orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE ? 90 : degrees);
                // createBitmap returns a new bitmap, so the untransformed one is recycled right
                // away.
                Bitmap transformed = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                image.recycle(); image = transformed;
            }
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // Encodes as JPEG at quality 85. The finally recycles the bitmap even if
                // compressing throws.
                image.compress(Bitmap.CompressFormat.JPEG, 85, output); bytes = output.toByteArray();
            } finally { image.recycle(); }
            // The image path always yields JPEG under a fresh timestamp name, so PNG or WebP input
            // is re-encoded and its display name dropped.
            mime = "image/jpeg"; name = "Photo-" + System.currentTimeMillis() + ".jpg";
        }
        List<String> allowed = Arrays.asList("image/jpeg", "image/png", "image/webp", "application/pdf");
        // Effectively checks raw-copied files only. For example, a picked document of another type
        // is read in full and then rejected here.
        if (!allowed.contains(mime)) throw new Exception("Choisis une photo JPEG/PNG/WebP ou un PDF.");
        return new JSONObject().put("mime", mime).put("name", name).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    @Override protected void onResume() {
        super.onResume();
        // Once the refresh completes, the page gets an updates event, unless the activity is
        // finishing or destroyed by then.
        ReleaseUpdates.refreshAsync(this, () -> runOnUiThread(() -> {
            if (web != null && !isFinishing() && !isDestroyed())
                web.evaluateJavascript("window.dispatchEvent(new Event('pelsavia-updates'))", null);
        }));
        // Tells the page about each resume so it can refresh its own state.
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('pelsavia-resume'))", null);
        SyncWorker.schedule(this);
    }
    @Override public void onBackPressed() {
        // While the WebView exists, back is handed to the page's mobileBack function when defined,
        // and the activity itself is not closed by back.
        if (web != null) web.evaluateJavascript("window.mobileBack&&window.mobileBack()", null);
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Setting web to null turns any later reply into a no-op. shutdown lets queued tasks
        // finish but accepts no new ones.
        if (web != null) { web.removeJavascriptInterface("PelsaviaAndroid"); web.destroy(); web = null; }
        executor.shutdown(); super.onDestroy();
    }
}

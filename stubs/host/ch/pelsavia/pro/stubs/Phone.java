// The phone, for the start command and the tests: Robolectric launches MainActivity for real, and
// this plays the rest of the phone and no more. It creates the startup provider as Android does at
// process start, calls the bridge as the page does and reads each nativeReply, answers the
// activities the app starts for a result (camera app, file picker, QR scanner), the camera
// permission, taps a view by its tag or text, presses a dialog's buttons, back and resume, and
// hands on each other intent the app starts (browser, mail, installer).
// Start command: see README (stubs/phone.sh); it runs main below.
package ch.pelsavia.pro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import ch.pelsavia.pro.mobile.MainActivity;
import ch.pelsavia.pro.mobile.QrScannerActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
  /** Every script the app handed the page, in order (ShadowScriptedWebView). */
  public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
  private static final Pattern REPLY = Pattern.compile("(?s)window\\.nativeReply\\((\"(?:[^\"\\\\]|\\\\.)*\"),(.*)\\)");
  public final ActivityController<MainActivity> main;
  private ActivityController<QrScannerActivity> scanner;
  private Intent scannerIntent;
  private int next;

  private Phone(ActivityController<MainActivity> main) { this.main = main; }

  /** Creates the startup provider as Android does at process start, then opens the app. */
  public static Phone launch() {
    // Android starts each process afresh: the last run's work ends with it, and these singletons
    // would otherwise outlive it.
    WorkManagerImpl last = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
    if (last != null) last.cancelAllWork();
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    // The phone is on a working Wi-Fi.
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    Robolectric.setupContentProvider(InitializationProvider.class, "ch.pelsavia.pro.mobile.androidx-startup");
    SCRIPTS.clear();
    return new Phone(Robolectric.buildActivity(MainActivity.class).setup());
  }

  public MainActivity app() { return main.get(); }

  public WebView web() { return (WebView) ((ViewGroup) ((ViewGroup) app().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }

  /** A bridge call as the page makes it; returns its id. */
  public String send(String action, String json) throws Exception { return send("r" + ++next, action, json); }

  public String send(String id, String action, String json) throws Exception {
    Object bridge = shadowOf(web()).getJavascriptInterface("PelsaviaAndroid");
    Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
    call.setAccessible(true);
    call.invoke(bridge, id, action, json);
    return id;
  }

  /** The bridge call's reply {ok, value|error}. */
  public JSONObject call(String action, String json) throws Exception { return reply(send(action, json), 60000); }

  /** Waits for the reply to id, running the main thread meanwhile; null when none came in time. */
  public JSONObject reply(String id, long millis) throws Exception {
    long deadline = System.currentTimeMillis() + millis;
    do {
      idle();
      for (String script : scripts()) {
        Matcher reply = REPLY.matcher(script);
        if (reply.matches() && new JSONArray("[" + reply.group(1) + "]").getString(0).equals(id)) return new JSONObject(reply.group(2));
      }
      Thread.sleep(10);
    } while (System.currentTimeMillis() < deadline);
    return null;
  }

  public static List<String> scripts() { synchronized (SCRIPTS) { return new ArrayList<>(SCRIPTS); } }

  public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The activity in front: the QR scanner while it is open, else the app. */
  public Activity foreground() { return scanner != null ? scanner.get() : app(); }

  /**
   * Answers the activity the app started for a result: the camera app writes file to the uri it
   * was given, the file picker hands file as a content uri, the QR scanner opens; null cancels.
   */
  public Intent answer(File file) throws Exception {
    ShadowActivity shadow = shadowOf(app());
    if (waiting() == null) throw new IllegalStateException("No activity is waiting for an answer.");
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    Intent intent = started.intent;
    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(QrScannerActivity.class.getName())) {
      scannerIntent = intent;
      scanner = Robolectric.buildActivity(QrScannerActivity.class, intent).setup();
    } else if (file == null) shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
    else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
      try (OutputStream output = app().getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) { Files.copy(file.toPath(), output); }
      shadow.receiveResult(intent, Activity.RESULT_OK, null);
    } else {
      // The picker's document provider: the file, under its own name, behind a content uri.
      File picked = new File(new File(app().getCacheDir(), "capture"), file.getName());
      picked.getParentFile().mkdirs();
      Files.copy(file.toPath(), picked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app(), app().getPackageName() + ".files", picked)));
    }
    return intent;
  }

  /** The activity the app started for a result and waits on (not a permission request). */
  public ShadowActivity.IntentForResult waiting() {
    ShadowActivity.IntentForResult next = head();
    return next == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()) ? null : next;
  }

  /** True while a permission request waits for the user's answer. */
  public boolean permissionAsked() {
    ShadowActivity.IntentForResult next = head();
    return next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction());
  }

  private ShadowActivity.IntentForResult head() {
    ShadowActivity shadow = shadowOf(app());
    // Activities started without a request code wait on nothing (startedIntents lists them).
    while (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().requestCode < 0) shadow.getNextStartedActivityForResult();
    return shadow.peekNextStartedActivityForResult();
  }

  /** The user's answer to the permission request the activity in front waits on, handed back as Android does. */
  public void permission(boolean allow) {
    Activity activity = foreground();
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
    if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) throw new IllegalStateException("No permission request is waiting.");
    shadow.getNextStartedActivityForResult();
    String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    int[] results = new int[permissions.length];
    java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    idle();
  }

  /** Taps the view with this tag or text in the activity in front. */
  public boolean tap(String tagOrText) {
    View view = find(foreground().getWindow().getDecorView(), tagOrText);
    if (view == null) return false;
    view.performClick();
    idle();
    returnFromScanner();
    return true;
  }

  private static View find(View view, String tagOrText) {
    if (tagOrText.equals(view.getTag()) || (view instanceof TextView && tagOrText.contentEquals(((TextView) view).getText()))) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), tagOrText);
      if (found != null) return found;
    }
    return null;
  }

  /** Presses a button of the dialog on screen (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
  public void dialog(int which) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(which).performClick();
    idle();
  }

  public static AlertDialog shownDialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  public void back() { foreground().onBackPressed(); idle(); returnFromScanner(); }

  /** The user leaves the app and comes back. */
  public void resume() { main.pause().resume(); idle(); }

  /** Intents started without waiting for a result (browser, mail, installer), oldest first. */
  public List<Intent> startedIntents() {
    List<Intent> intents = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) if (intent.getComponent() == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) intents.add(intent);
    return intents;
  }

  /** True once the app asked Android to clear its data (Android then ends the process). */
  public boolean dataCleared() { return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared(); }

  /** A finished scanner hands its result back to the app, as Android does. */
  private void returnFromScanner() {
    if (scanner == null || !scanner.get().isFinishing()) return;
    ShadowActivity shadow = shadowOf(scanner.get());
    int code = shadow.getResultCode(); Intent data = shadow.getResultIntent();
    scanner.pause().stop().destroy(); scanner = null;
    shadowOf(app()).receiveResult(scannerIntent, code, data);
    idle();
  }

  /** Starts the PC and release stand-ins, points the settings at them, and runs the phone. */
  public static void main(String[] args) throws Exception {
    // The JDK's TLS tables are built once; built later inside Robolectric they would pick up its
    // Conscrypt provider, which lacks some of the JDK's curves.
    javax.net.ssl.SSLContext.getDefault().getSocketFactory().createSocket().close();
    Path work = Path.of("target", "phone");
    PcServer pc = PcServer.start(work.resolve("pc"), args.length > 0 ? args[0] : "boss", 43192);
    ReleaseServer releases = new ReleaseServer(Path.of("stubs", "releases.json"), work.resolve("releases.p12"), 0);
    releases.trust();
    System.setProperty("pelsavia.discovery", "127.0.0.1");
    System.setProperty("pelsavia.releases", releases.endpoint());
    System.out.println("PC stand-in on https://127.0.0.1:" + pc.port() + ", pairing QR: " + pc.qr());
    Result result = JUnitCore.runClasses(PhoneSession.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    pc.stop(); releases.stop();
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}

/*
 * Robolectric tests that drive the app's bridge through the Phone stub, with a PC stub from Host.
 * Each test sends actions by name with JSON arguments and checks either the value or the error
 * message that comes back. Where an action starts an intent or shows a dialog, phone.idle or a
 * wait runs pending work before the check.
 */
package ch.pelsavia.pro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ch.pelsavia.pro.stubs.Phone;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app opening on its page, boot, language, privacy, erase, back, resume, wrong calls. */
public class AppTest extends Host {
  /**
   * A minimal main-frame GET, enough for the WebViewClient's shouldInterceptRequest to decide by
   * URL.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void opensOnTheBundledPageAndRefusesOtherHosts() throws Exception {
    WebView web = phone.web();
    assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get("https://appassets.androidplatform.net/assets/index.html"));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("PelsaviaAndroid.call(id, action, json)"));
    // Every bridge action must appear as an option in the bundled page.
    for (String action : new String[] { "boot", "pair", "enqueue", "commitEntry", "resolveConflict", "sync", "capture", "updates", "openUpdate", "supportSend", "eraseLocal", "photoPreview" })
      assertTrue(action, html.contains("<option>" + action + "</option>"));
    WebResourceResponse other = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get("https://example.org/track.js"));
    // Any other host gets a 403 with an empty body, shown by read() returning -1.
    assertEquals(403, other.getStatusCode());
    assertEquals(-1, other.getData().read());
  }

  @Test public void bootGivesThePhonesState() throws Exception {
    JSONObject boot = (JSONObject) value("boot", "{}");
    assertEquals("1.1.1", boot.getString("appVersion"));
    assertEquals(false, boot.getBoolean("paired"));
    assertEquals("", boot.getString("pc"));
    assertEquals(0, boot.getJSONArray("operations").length());
    assertTrue(boot.isNull("snapshot") && boot.isNull("lastCleanup"));
    // Concatenating lastSync and lastError checks that both are empty in one assertion.
    assertEquals("", boot.getString("lastSync") + boot.getString("lastError"));
    assertTrue(List.of("fr", "de", "it").contains(boot.getString("phoneLanguage")));
    assertTrue(boot.getString("device").length() > 1);
  }

  @Test public void privacyOpensThePolicyInTheChosenLanguageAndMailsSupport() throws Exception {
    value("privacyWeb", "{}");
    phone.idle();
    assertEquals("https://privacy.example/confidentialite-applications/", phone.startedIntents().get(0).getDataString());
    // After choosing German, the policy link gains a language path; an unsupported code such as en
    // is refused.
    value("language", "{\"value\":\"de\"}");
    value("privacyWeb", "{}");
    phone.idle();
    assertEquals("https://privacy.example/confidentialite-applications/de/", phone.startedIntents().get(0).getDataString());
    assertEquals("Langue invalide.", error("language", "{\"value\":\"en\"}"));
    value("privacyContact", "{}");
    phone.idle();
    Intent mail = phone.startedIntents().get(0);
    assertEquals("mailto:service@support.example", mail.getDataString());
    assertEquals("Autoplan — Anfrage zu meinen Daten", mail.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  @Test public void withoutAMailAppOrBrowserTheAddressIsShown() throws Exception {
    // checkActivities(true) makes intents with no matching activity fail, so the app falls back to
    // a dialog showing the address or link.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    value("privacyContact", "{}");
    phone.idle();
    assertEquals("service@support.example", shadowOf(Phone.shownDialog()).getMessage().toString());
    value("language", "{\"value\":\"de\"}");
    value("privacyWeb", "{}");
    phone.idle();
    assertEquals("https://privacy.example/confidentialite-applications/de/", shadowOf(Phone.shownDialog()).getMessage().toString());
  }

  @Test public void eraseAsksFirstThenCancelsWorkAndClearsData() throws Exception {
    String id = phone.send("eraseLocal", "{}");
    awaitDialog();
    phone.dialog(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(false, phone.reply(id, 5000).getBoolean("value"));
    assertTrue(!phone.dataCleared());
    // A sync that failed waits to be tried again.
    value("pair", new JSONObject().put("qr", pc.qr()).toString());
    pc.stop();
    try {
      // The enqueued operation starts a background sync, which fails because the PC has stopped.
      value("enqueue", "{\"op\":{\"opId\":\"w1\",\"action\":\"upsert\",\"entity\":\"visits\",\"id\":\"tmp-w1\",\"data\":{}}}");
      WorkManager work = WorkManager.getInstance(phone.app());
      // Waits until at least one attempt has run and the work is ENQUEUED again, waiting for its
      // retry.
      idleUntil(() -> work.getWorkInfosForUniqueWork("pelsavia-sync").get().stream().anyMatch(info -> info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED), 10000);
      phone.send("eraseLocal", "{}");
      awaitDialog();
      phone.dialog(AlertDialog.BUTTON_POSITIVE);
      assertTrue(phone.dataCleared());
      // After erasing, no sync work is left pending and at least one is CANCELLED.
      for (WorkInfo info : work.getWorkInfosForUniqueWork("pelsavia-sync").get()) assertTrue(info.getState().isFinished());
      assertTrue(work.getWorkInfosForUniqueWork("pelsavia-sync").get().stream().anyMatch(info -> info.getState() == WorkInfo.State.CANCELLED));
    } finally { restartPc("boss"); }
  }

  private void awaitDialog() throws Exception {
    idleUntil(() -> Phone.shownDialog() != null, 5000);
  }

  @Test public void backGoesToThePageAndResumeTellsIt() throws Exception {
    phone.back();
    // Back goes to the page's handler, and the activity keeps running.
    assertTrue(Phone.scripts().contains("window.mobileBack&&window.mobileBack()"));
    assertTrue(!phone.app().isFinishing());
    Phone.SCRIPTS.clear();
    phone.resume();
    assertTrue(Phone.scripts().contains("window.dispatchEvent(new Event('pelsavia-resume'))"));
  }

  @Test public void wrongCallsAreRefusedOrDropped() throws Exception {
    assertEquals("Fonction inconnue.", error("format", "{}"));
    // A call id of 101 characters gets no reply within 1.5 s, while an unknown action still gets
    // an error reply.
    assertNull(phone.reply(phone.send("x".repeat(101), "boot", "{}"), 1500));
  }
}

/*
 * Checks the app's update lookup through the bridge against ReleaseServer, whose endpoint Host put
 * in the pelsavia.releases property and whose certificate it trusted. Tests cover fetching and
 * caching the release list, falling back to the cache when the server is down or its reply is
 * malformed, which download links may be opened, and the check the app starts when resumed.
 */
package ch.pelsavia.pro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import ch.pelsavia.pro.stubs.Phone;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

/** Release checks, their cache and update links, against the release server stand-in. */
public class UpdatesTest extends Host {
  /**
   * force true asks for a fresh check; false lets the app answer from its cache.
   */
  private JSONObject updates(boolean force) throws Exception { return (JSONObject) value("updates", "{\"force\":" + force + "}"); }

  @Test public void checksFetchAndCacheWithASixHourFloor() throws Exception {
    JSONObject first = updates(true);
    assertEquals(false, first.getBoolean("offline"));
    assertEquals("1.2.0", first.getJSONArray("items").getJSONObject(0).getString("version"));
    // An unforced check right after the first returns the same checkedAt, so it did not fetch
    // again.
    JSONObject again = updates(false);
    assertEquals(first.getLong("checkedAt"), again.getLong("checkedAt"));
    JSONObject info = (JSONObject) value("supportInfo", "{}");
    assertEquals("1.1.1", info.getString("version"));
    assertEquals(first.getLong("checkedAt"), info.getLong("checkedAt"));
  }

  @Test public void anUnreachableOrInvalidServerFallsBackToTheCache() throws Exception {
    updates(true);
    releases.stop();
    try {
      JSONObject offline = updates(true);
      assertTrue(offline.getBoolean("offline"));
      assertEquals(1, offline.getJSONArray("items").length());
      long checked = phone.app().getSharedPreferences("pelsavia-updates", Context.MODE_PRIVATE).getLong("checked", 0);
      // After a failed check the stored time is expected to be now minus five hours, within 60 s;
      // failing at time t stores t − 5 h, so under a six-hour floor the next unforced check comes
      // due about one hour later.
      assertTrue(Math.abs(System.currentTimeMillis() - 5L * 60 * 60 * 1000 - checked) < 60000);
    } finally { releases.restart(); }
    Path invalid = Files.createTempFile("releases", ".json");
    // items is an object rather than an array; the test expects this reply to be treated like an
    // unreachable server.
    Files.writeString(invalid, "{\"ok\":true,\"items\":{}}");
    Path valid = releases.file;
    releases.file = invalid;
    try { assertTrue(updates(true).getBoolean("offline")); } finally { releases.file = valid; }
  }

  @Test public void opensOnlyApprovedApkLinks() throws Exception {
    String apk = "https://pro.vehicle-app.example/telechargements/fichiers/pelsavia-pro-mobile-1.2.0.apk";
    value("openUpdate", new JSONObject().put("url", apk).toString());
    Intent view = phone.startedIntents().get(0);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(apk, view.getDataString());
    // The host, an explicit :443 port and an added query string are each refused, even though :443
    // is the default HTTPS port.
    for (String url : new String[] { "https://evil.example/telechargements/fichiers/a.apk", "https://pro.vehicle-app.example:443/telechargements/fichiers/a.apk", apk + "?x=1" })
      assertEquals("Lien de mise à jour invalide.", error("openUpdate", new JSONObject().put("url", url).toString()));
  }

  @Test public void resumingRefreshesInTheBackgroundAndTellsThePage() throws Exception {
    // The app has never checked, so opening it (onResume) starts a check.
    idleUntil(() -> Phone.scripts().contains("window.dispatchEvent(new Event('pelsavia-updates'))"), 20000);
    // idleUntil returns on timeout without failing, so the script is checked again here as an
    // assertion.
    assertTrue(Phone.scripts().contains("window.dispatchEvent(new Event('pelsavia-updates'))"));
    assertEquals(1, ((JSONObject) value("supportInfo", "{}")).getJSONArray("items").length());
  }
}

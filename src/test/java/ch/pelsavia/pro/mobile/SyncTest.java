/*
 * Drives the app through the page's bridge (Host.value and Host.error over Phone.call) against
 * PcServer, and reads back the app's state object that most actions return: its queued operations,
 * the PC snapshot, the last sync and error, the device role and the last cleanup. PcServer keeps
 * its records for every test in the run, so snapshots also hold earlier tests' records, and tests
 * look records up by a field with find rather than by position. Tests that stop or re-role the PC
 * restart it as boss in a finally block, on the same port and data folder, so the phone's pairing,
 * token and later tests still work.
 */
package ch.pelsavia.pro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Pairing, the outbox, sync, conflicts, roles, evidence and support through the bridge, against the PC stand-in. */
public class SyncTest extends Host {
  private JSONObject pair() throws Exception { return (JSONObject) value("pair", new JSONObject().put("qr", pc.qr()).toString()); }

  /**
   * The app's state object, read with an empty request; tests check paired, deviceRole,
   * operations, snapshot, lastSync, lastError and lastCleanup on it.
   */
  private JSONObject boot() throws Exception { return (JSONObject) value("boot", "{}"); }

  /**
   * Builds the request by concatenation: data is spliced in raw and must already be JSON text, and
   * opId, entity and id are not escaped, so they must hold no quotes or backslashes. For example
   * upsert("q1", "vehicles", "tmp-q1", "{}") gives
   * {"op":{"opId":"q1","action":"upsert","entity":"vehicles","id":"tmp-q1","data":{}}}.
   */
  private static String upsert(String opId, String entity, String id, String data) { return "{\"op\":{\"opId\":\"" + opId + "\",\"action\":\"upsert\",\"entity\":\"" + entity + "\",\"id\":\"" + id + "\",\"data\":" + data + "}}"; }

  /**
   * Returns the first object whose field, read as a string, equals value, or null when none does;
   * callers that dereference the result then fail with a NullPointerException rather than an
   * assertion message.
   */
  private static JSONObject find(JSONArray list, String key, String value) throws Exception {
    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString(key).equals(value)) return list.getJSONObject(i);
    return null;
  }

  @Test public void pairsWithThePcAndDisconnects() throws Exception {
    JSONObject pairing = pair();
    assertEquals("https://127.0.0.1:" + pc.port(), pairing.getString("url"));
    JSONObject boot = boot();
    assertTrue(boot.getBoolean("paired"));
    // PcServer's /pair answers with the role it was started with, which Host sets to boss.
    assertEquals("boss", boot.getString("deviceRole"));
    value("disconnect", "{}");
    assertFalse(boot().getBoolean("paired"));
  }

  @Test public void refusesAnotherAppsQrAndAMissingPc() throws Exception {
    // The first QR is JSON naming another app and the second is not JSON at all; the test expects
    // the same message for both.
    assertEquals("QR non reconnu.", error("pair", "{\"qr\":\"{\\\"app\\\":\\\"other\\\",\\\"v\\\":1}\"}"));
    assertEquals("QR non reconnu.", error("pair", "{\"qr\":\"https://example.org\"}"));
    // The QR is read before stopping, because restartPc replaces pc; the same pin and token come
    // back since pairing.json stays in the data folder.
    String qr = pc.qr();
    pc.stop();
    // With the PC stopped its UDP socket is closed and discovery gets no answer; only the prefix
    // of the error is checked.
    try { assertTrue(error("pair", new JSONObject().put("qr", qr).toString()).startsWith("PC introuvable.")); }
    finally { restartPc("boss"); }
    assertFalse(boot().getBoolean("paired"));
  }

  @Test public void queuesOperationsAndCommitsEntries() throws Exception {
    value("enqueue", upsert("q1", "vehicles", "tmp-q1", "{\"plate\":\"ZH 1\"}"));
    // Enqueuing the same opId with identical content again is accepted, while the same opId with
    // other data is refused; the queue later holds q1 once.
    value("enqueue", upsert("q1", "vehicles", "tmp-q1", "{\"plate\":\"ZH 1\"}"));
    assertEquals("Identifiant déjà utilisé.", error("enqueue", upsert("q1", "vehicles", "tmp-q1", "{\"plate\":\"ZH 2\"}")));
    value("saveDraft", "{\"value\":\"brouillon\"}");
    assertEquals("brouillon", value("loadDraft", "{}"));
    // Committing an entry queues it like enqueue and is expected to clear the saved draft, leaving
    // two operations, q1 then q2.
    JSONObject boot = (JSONObject) value("commitEntry", upsert("q2", "visits", "tmp-q2", "{}"));
    assertEquals("", value("loadDraft", "{}"));
    JSONArray operations = boot.getJSONArray("operations");
    assertEquals(2, operations.length());
    assertEquals("q1", operations.getJSONObject(0).getString("id"));
    assertEquals("queued", operations.getJSONObject(1).getString("status"));
  }

  @Test public void syncSendsTheQueueInOrderAndResolvesDependentIds() throws Exception {
    pair();
    value("enqueue", upsert("s1", "vehicles", "tmp-car", "{\"plate\":\"VD 77\"}"));
    JSONObject dependent = new JSONObject(upsert("s2", "visits", "tmp-visit", "{\"vehicle\":\"tmp-car\"}"));
    // dependsOn ties s2 to s1, whose temporary id tmp-car the visit names in its data.
    dependent.getJSONObject("op").put("dependsOn", "s1");
    value("enqueue", dependent.toString());
    // PcServer's save stores an unknown id under a new id (the entity's first letter in upper case
    // plus a shared counter, such as V3) and reports tmp-car mapped to it in the answer's ids; the
    // visit can only be found under the car's PC id if that mapping was applied before s2 was
    // sent.
    JSONObject boot = (JSONObject) value("sync", "{}");
    assertEquals(0, boot.getJSONArray("operations").length());
    assertFalse(boot.getString("lastSync").isEmpty());
    assertEquals("", boot.getString("lastError"));
    JSONObject car = find(boot.getJSONObject("snapshot").getJSONArray("vehicles"), "plate", "VD 77");
    JSONObject visit = find(boot.getJSONObject("snapshot").getJSONArray("visits"), "vehicle", car.getString("id"));
    assertTrue("the visit names the PC's id of the car, not tmp-car", visit != null);
  }

  @Test public void syncFailsWhileThePcIsDownAndKeepsTheQueue() throws Exception {
    pair();
    pc.stop();
    try {
      value("enqueue", upsert("d1", "vehicles", "tmp-d1", "{}"));
      // With the PC down the sync fails with this error, which the state also records in
      // lastError, and the operation stays queued.
      assertEquals("Connexion indisponible", error("sync", "{}"));
      JSONObject boot = boot();
      assertEquals("Connexion indisponible", boot.getString("lastError"));
      assertEquals("queued", boot.getJSONArray("operations").getJSONObject(0).getString("status"));
    } finally { restartPc("boss"); }
    // The restarted PC keeps the port the phone paired with, so this sync reaches it and empties
    // the queue.
    JSONObject boot = (JSONObject) value("sync", "{}");
    assertEquals(0, boot.getJSONArray("operations").length());
    assertEquals("", boot.getString("lastError"));
  }

  @Test public void aConflictStopsTheQueueUntilResolved() throws Exception {
    pair();
    value("enqueue", upsert("c0", "articles", "tmp-oil", "{\"name\":\"Huile\"}"));
    // Creating the article leaves it at version 1 on the PC: save makes it with version 0 and then
    // adds one.
    JSONObject oil = find(((JSONObject) value("sync", "{}")).getJSONObject("snapshot").getJSONArray("articles"), "name", "Huile");
    // The phone read version 0; the PC holds a newer one.
    JSONObject stale = new JSONObject(upsert("c1", "articles", oil.getString("id"), "{\"name\":\"Huile 5W30\"}"));
    // Version 0 is below the PC's 1, so PcServer answers with conflict true instead of saving.
    stale.getJSONObject("op").put("version", 0);
    value("enqueue", stale.toString());
    value("enqueue", upsert("c2", "movements", "tmp-move", "{\"qty\":2}"));
    JSONArray operations = ((JSONObject) value("sync", "{}")).getJSONArray("operations");
    // The conflicting operation stays first with status conflict, and c2 behind it is expected to
    // stay queued rather than be sent past it.
    assertEquals("conflict", operations.getJSONObject(0).getString("status"));
    assertEquals("queued", operations.getJSONObject(1).getString("status"));
    // The replacement carries the version read from the snapshot, so the PC accepts it; it needs a
    // new opId, because PcServer stores every answer by opId, and a resend under c1 would get the
    // stored conflict again.
    JSONObject replacement = new JSONObject(upsert("c3", "articles", oil.getString("id"), "{\"name\":\"Huile 5W40\"}")).getJSONObject("op").put("version", oil.getInt("version"));
    operations = ((JSONObject) value("resolveConflict", new JSONObject().put("id", "c1").put("replacement", replacement).toString())).getJSONArray("operations");
    // The replacement takes c1's place at the head of the queue, ahead of c2.
    assertEquals("c3", operations.getJSONObject(0).getString("id"));
    assertEquals("c2", operations.getJSONObject(1).getString("id"));
    JSONObject boot = (JSONObject) value("sync", "{}");
    assertEquals(0, boot.getJSONArray("operations").length());
    // The existing id is updated in place, so the new name sits under the article's original PC
    // id.
    assertEquals(oil.getString("id"), find(boot.getJSONObject("snapshot").getJSONArray("articles"), "name", "Huile 5W40").getString("id"));
  }

  @Test public void resolvingWithoutReplacementDropsTheOperation() throws Exception {
    value("enqueue", upsert("n1", "vehicles", "tmp-n1", "{}"));
    // A null replacement removes the operation; resolving the same id again finds nothing. No
    // pairing is needed for either call.
    assertEquals(0, ((JSONObject) value("resolveConflict", "{\"id\":\"n1\",\"replacement\":null}")).getJSONArray("operations").length());
    assertEquals("Opération introuvable.", error("resolveConflict", "{\"id\":\"n1\",\"replacement\":null}"));
  }

  @Test public void anEmployeePhoneHoldsWhatOnlyTheBossMaySend() throws Exception {
    value("enqueue", upsert("e1", "customers", "tmp-customer", "{\"name\":\"Rossi\"}"));
    value("saveDraft", "{\"value\":\"facture\"}");
    restartPc("employee");
    try {
      // Pairing again as employee hides the boss-only queue and draft: operations and draft read
      // empty, a customers operation is refused, and a visits one is accepted.
      pair();
      JSONObject boot = boot();
      assertEquals("employee", boot.getString("deviceRole"));
      assertEquals(0, boot.getJSONArray("operations").length());
      assertEquals("", value("loadDraft", "{}"));
      assertEquals("Fonction réservée au chef. Utilisez le PC.", error("enqueue", upsert("e2", "customers", "tmp-c2", "{}")));
      value("enqueue", upsert("e3", "visits", "tmp-e3", "{}"));
    } finally { restartPc("boss"); }
    // Back to boss, the held operation is queued again and goes with the next sync.
    JSONArray operations = ((JSONObject) value("sync", "{}")).getJSONArray("operations");
    // The draft saved before the role change comes back with the boss role.
    assertEquals("boss", boot().getString("deviceRole"));
    assertEquals("facture", value("loadDraft", "{}"));
    // The first sync after the switch still returns e1 at the head of the queue, and the next one
    // sends it.
    assertEquals("e1", operations.getJSONObject(0).getString("id"));
    assertEquals(0, ((JSONObject) value("sync", "{}")).getJSONArray("operations").length());
  }

  @Test public void evidenceIsKeptShownFetchedAndCleanedOnceThePcConfirms() throws Exception {
    pair();
    // NO_WRAP gives base64 without line breaks, the exact text the previews are compared against.
    String base64 = Base64.encodeToString("photo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    JSONObject file = new JSONObject().put("mime", "image/jpeg").put("name", "a.jpg").put("base64", base64);
    // Ids with a dot-dot path, a space or a slash are refused; PcServer's evidenceFile likewise
    // accepts only letters, digits, _ and -.
    assertEquals("Identifiant invalide.", error("cacheEvidence", new JSONObject().put("id", "../x").put("file", file).toString()));
    assertEquals("Identifiant invalide.", error("evidencePreview", "{\"id\":\"a b\"}"));
    assertEquals("Identifiant invalide.", error("evidence", "{\"id\":\"a/b\"}"));
    value("cacheEvidence", new JSONObject().put("id", "ev1").put("file", file).toString());
    assertEquals(base64, ((JSONObject) value("evidencePreview", "{\"id\":\"ev1\"}")).getString("base64"));
    // The operation copies mime, name and base64 from the file and adds opId, action and id;
    // PcServer writes it as evidence/ev1.json.
    value("enqueue", new JSONObject().put("op", new JSONObject(file.toString()).put("opId", "ev-op").put("action", "evidence").put("id", "ev1")).toString());
    // The PC's /state lists ev1 with its digest and confirms it is saved.
    JSONObject boot = (JSONObject) value("sync", "{}");
    // PcServer's /state lists ev1 with the SHA-256 of its decoded bytes and confirmed true; a
    // count of 1 means one local copy was cleaned.
    assertEquals(1, boot.getJSONObject("lastCleanup").getInt("count"));
    assertTrue(((JSONObject) value("evidencePreview", "{\"id\":\"ev1\"}")).getBoolean("onPC"));
    // After the cleanup, previews are still expected to give the same base64 and to mark the file
    // as on the PC.
    assertEquals(base64, ((JSONObject) value("photoPreview", "{\"id\":\"ev1\"}")).getString("base64"));
    assertTrue(((JSONObject) value("evidencePreview", "{\"id\":\"ev1\"}")).getBoolean("onPC"));
    assertEquals("a.jpg", ((JSONObject) value("evidence", "{\"id\":\"ev1\"}")).getString("name"));
    assertEquals(base64, ((JSONObject) value("evidencePreview", "{\"id\":\"ev1\"}")).getString("base64"));
    // PcServer's refusal for an unknown evidence id comes through as the bridge error.
    assertEquals("Justificatif introuvable sur le PC.", error("evidence", "{\"id\":\"nothing\"}"));
  }

  @Test public void cleanupWaitsForThePcsConfirmation() throws Exception {
    MobileDb db = new SyncEngine(phone.app()).database();
    String base64 = Base64.encodeToString("scan".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    db.put("evidence:ev2", new JSONObject().put("base64", base64).toString());
    // The digest is taken over the raw bytes, not over the base64 text, matching how PcServer
    // hashes decoded evidence.
    JSONObject state = new JSONObject().put("evidence", new JSONArray().put(new JSONObject().put("id", "ev2").put("sha256", PayloadFiles.digest("scan".getBytes(StandardCharsets.UTF_8)))));
    // Even with a matching digest, the entry stays while the second argument is false and is
    // removed only once it is true.
    db.cleanConfirmed(state, false);
    assertTrue(db.get("evidence:ev2") != null);
    db.cleanConfirmed(state, true);
    assertEquals(null, db.get("evidence:ev2"));
  }

  @Test public void backgroundSyncSendsTheQueue() throws Exception {
    pair();
    value("enqueue", upsert("b1", "vehicles", "tmp-b1", "{\"plate\":\"GE 5\"}"));
    // The test never calls sync; it runs the main thread every 10 ms for up to 30 s until the
    // queue empties. idleUntil returns on timeout without failing, so the assertions after it do
    // the checking.
    idleUntil(() -> boot().getJSONArray("operations").length() == 0, 30000);
    JSONObject boot = boot();
    assertEquals(0, boot.getJSONArray("operations").length());
    assertTrue(find(boot.getJSONObject("snapshot").getJSONArray("vehicles"), "plate", "GE 5") != null);
  }

  @Test public void supportRequestsReachThePc() throws Exception {
    pair();
    JSONObject answer = (JSONObject) value("supportSend", "{\"message\":\"Aide\"}");
    // value() already unwrapped the bridge reply, so this ok comes from the PC's own answer;
    // PcServer uses the millisecond file name as the ticket, so the ticket is never empty.
    assertTrue(answer.getBoolean("ok"));
    assertFalse(answer.getString("ticket").isEmpty());
  }
}

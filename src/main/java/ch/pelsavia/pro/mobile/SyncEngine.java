/*
 * Pairs the phone with a PC from a scanned QR code, then pushes queued operations to that PC over
 * HTTPS and pulls back its state. pair checks the QR, gets a pairing object from PcDiscovery,
 * posts to /pair and stores that object under the "pairing" key. sync, evidence and sendSupport
 * all read the stored pairing back. Every request goes through send, which builds a fresh TLS
 * context that accepts only a server certificate matching the pairing's fingerprint, and sends the
 * pairing token as a bearer header. sync holds a static lock, so callers in one process run one
 * after another, and it records lastSync or lastError in the database.
 */
package ch.pelsavia.pro.mobile;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs with the garage's PC and sends it the outbox over HTTPS, trusting only the certificate
 * whose SHA-256 the pairing QR carries.
 */
final class SyncEngine {
  /** One sync at a time, whether the page or the background worker started it. */
  private static final Object SYNC = new Object();
  /** The activity and the worker share one helper per application, as MobileDb expects. */
  private static final Map<Context, MobileDb> OPEN = new WeakHashMap<>();
  /**
   * Application context, so the engine holds no activity; it is also the key of this engine's
   * entry in OPEN.
   */
  private final Context context;
  private final MobileDb database;

  SyncEngine(Context context) {
    this.context = context.getApplicationContext();
    // computeIfAbsent under the OPEN lock means engines built at the same time for one application
    // get the same MobileDb.
    synchronized (OPEN) { database = OPEN.computeIfAbsent(this.context, MobileDb::new); }
  }

  MobileDb database() { return database; }

  /**
   * Null both when nothing was ever stored and after disconnect, which stores an empty string.
   */
  JSONObject pairing() throws Exception {
    String value = database.get("pairing");
    return value == null || value.isEmpty() ? null : new JSONObject(value);
  }

  JSONObject pair(String qr) throws Exception {
    JSONObject code;
    // Text that isn't JSON gets the same message as a code that fails the checks below, so the
    // user sees one error.
    try { code = new JSONObject(qr); } catch (JSONException notJson) { throw new Exception("QR non reconnu."); }
    // A valid code needs the app tag, version 1, a digits-only pin, a non-empty token and a
    // fingerprint of 64 lowercase hex characters.
    if (!"pelsavia-pro".equals(code.optString("app")) || code.optInt("v") != 1 || !code.optString("pin").matches("[0-9]+")
        || code.optString("token").isEmpty() || !code.optString("fingerprint").matches("[0-9a-f]{64}")) throw new Exception("QR non reconnu.");
    // send reads url, token and fingerprint from this object, so a pairing missing any of them
    // fails at its first request.
    JSONObject pairing = PcDiscovery.find(code);
    // post throws with the PC's message if the PC refuses, and nothing is stored then.
    JSONObject answer = post(pairing, "/pair", new JSONObject().put("device", Build.MANUFACTURER + " " + Build.MODEL));
    database.adoptRole(answer);
    pairing.put("name", answer.optString("name"));
    // The pairing is saved only after the PC has accepted, with the PC's name from its answer
    // added.
    database.put("pairing", pairing.toString());
    return pairing;
  }

  /**
   * An empty string, not a removal, marks the phone unpaired, and pairing() reads it as null;
   * queued operations stay in the database.
   */
  void disconnect() { database.put("pairing", ""); }

  JSONObject sync() throws Exception {
    synchronized (SYNC) {
      try {
        JSONObject pairing = pairing();
        if (pairing == null) throw new Exception("Téléphone non associé au PC.");
        // The loop ends when next gives null, at a conflict, or at the first refusal; each pass
        // records done or error for the entry it sent before asking for the next one.
        for (JSONObject entry = database.next(); entry != null; entry = database.next()) {
          // A conflict at the head waits for the user to resolve it.
          if (entry.getString("status").equals("conflict")) break;
          String id = entry.getString("id");
          JSONObject answer;
          try { answer = send(pairing, "/operation", resolve(entry)); }
          catch (IOException offline) { database.error(id, new JSONObject(), false); throw offline; }
          if (answer.optBoolean("ok")) database.done(id, answer);
          else { database.error(id, answer, answer.optBoolean("conflict")); break; }
        }
        // Runs even when the loop stopped early, so the phone still gets the PC's role and
        // snapshot.
        JSONObject state = post(pairing, "/state", new JSONObject());
        database.adoptRole(state);
        database.snapshot(state.getJSONObject("snapshot"));
        database.cleanConfirmed(state, state.optBoolean("confirmed"));
        // lastSync is set and lastError cleared only when every step above succeeded.
        database.put("lastSync", Instant.now().toString());
        database.put("lastError", "");
      } catch (Exception error) {
        // Any failure, including an unpaired phone, is saved as lastError so boot can report it,
        // then rethrown to the caller.
        database.put("lastError", error.getMessage() == null ? "Synchronisation interrompue." : error.getMessage());
        throw error;
      }
      // The caller gets the refreshed phone state from database.boot().
      return database.boot();
    }
  }

  /**
   * An operation that depends on an earlier one is sent with the earlier answer's ids in place of
   * the local ids; that form is kept and reused.
   */
  private JSONObject resolve(JSONObject entry) throws Exception {
    // Once a resolved form is stored it is sent as is, so a retry after a network failure sends
    // exactly what went out before.
    if (!entry.isNull("resolved")) return entry.getJSONObject("resolved");
    JSONObject operation = entry.getJSONObject("op");
    // dependsOn names an earlier entry whose stored answer gives the PC's ids; with no answer or
    // no ids, the operation goes out unchanged.
    JSONObject earlier = operation.has("dependsOn") ? database.result(operation.getString("dependsOn")) : null;
    JSONObject ids = earlier == null ? null : earlier.optJSONObject("ids");
    if (ids == null) return operation;
    String text = operation.toString();
    // Replaces each quoted local id with the PC's id, for example "tmp-w1" becoming "v42";
    // matching the quoted form leaves longer ids that merely contain the local one untouched.
    for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) { String local = keys.next(); text = text.replace(JSONObject.quote(local), JSONObject.quote(ids.getString(local))); }
    JSONObject resolved = new JSONObject(text);
    // Stores the rewritten operation so later calls take the early return above.
    database.resolved(entry.getString("id"), resolved);
    return resolved;
  }

  /**
   * Allows only letters, digits, underscore and hyphen, because the id goes into a request and
   * into the evidence: storage key.
   */
  void checkEvidence(String id) throws Exception { if (!id.matches("[A-Za-z0-9_-]+")) throw new Exception("Identifiant invalide."); }

  JSONObject evidence(String id, boolean keep) throws Exception {
    checkEvidence(id);
    // Needs a pairing; getString throws if the answer lacks mime, name or base64, so nothing
    // partial is cached.
    JSONObject answer = post(paired(), "/evidence", new JSONObject().put("id", id));
    JSONObject file = new JSONObject().put("mime", answer.getString("mime")).put("name", answer.getString("name")).put("base64", answer.getString("base64"));
    if (keep) database.put("evidence:" + id, file.toString());
    return file;
  }

  /**
   * The one-argument form always caches the file.
   */
  JSONObject evidence(String id) throws Exception { return evidence(id, true); }

  JSONObject sendSupport(JSONObject args) throws Exception {
    // The copy through text keeps appVersion and device out of the caller's object.
    JSONObject request = new JSONObject(args.toString()).put("appVersion", ReleaseUpdates.version(context)).put("device", Build.MANUFACTURER + " " + Build.MODEL);
    return post(paired(), "/support", request);
  }

  private JSONObject paired() throws Exception {
    JSONObject pairing = pairing();
    if (pairing == null) throw new Exception("Téléphone non associé au PC.");
    return pairing;
  }

  /** Like send, but a refusal throws with the PC's message. */
  private static JSONObject post(JSONObject pairing, String path, JSONObject body) throws Exception {
    JSONObject answer = send(pairing, path, body);
    // optBoolean gives false when ok is absent, so an answer without ok counts as a refusal.
    if (!answer.optBoolean("ok")) throw new Exception(answer.optString("error", "Refusé par le PC."));
    return answer;
  }

  /** Throws IOException when the PC can't be reached or gives no JSON answer. */
  private static JSONObject send(JSONObject pairing, String path, JSONObject body) throws Exception {
    // Read before the trust manager is built, so the anonymous class compares against this
    // pairing's fingerprint.
    String fingerprint = pairing.getString("fingerprint");
    X509TrustManager pinned = new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("Client certificates are not used."); }
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        // Compares the digest of the leaf certificate's encoding, chain[0], with the fingerprint;
        // an empty or null chain also fails.
        try { if (chain == null || chain.length == 0 || !PayloadFiles.digest(chain[0].getEncoded()).equals(fingerprint)) throw new CertificateException("Certificat du PC inattendu."); }
        catch (CertificateException error) { throw error; } catch (Exception error) { throw new CertificateException(error); }
      }
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
    try {
      // A new context on every call, so each request checks against the fingerprint of the pairing
      // it was given.
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] { pinned }, null);
      HttpsURLConnection connection = (HttpsURLConnection) new URL(pairing.getString("url") + path).openConnection();
      connection.setSSLSocketFactory(ssl.getSocketFactory());
      // The certificate itself is pinned above, so the address it is reached at doesn't matter.
      connection.setHostnameVerifier((host, session) -> true);
      // 8 s to connect and 60 s to read the reply.
      connection.setConnectTimeout(8000); connection.setReadTimeout(60000);
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Authorization", "Bearer " + pairing.getString("token"));
      try {
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        // Any status other than 200 is reported like an unreachable PC, as an IOException.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) { input.transferTo(answer); }
        // Malformed JSON reaches the catch below and becomes the same IOException, which sync
        // treats as offline.
        return new JSONObject(answer.toString("UTF-8"));
      } finally { connection.disconnect(); }
    } catch (IOException | JSONException error) { throw new IOException("Connexion indisponible", error); }
  }
}

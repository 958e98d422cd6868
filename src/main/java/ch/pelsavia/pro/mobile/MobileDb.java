/*
 * Keeps a key-value cache and an ordered outbox of JSON operations in SQLite. PayloadFiles moves
 * any value of 32768 or more characters out to a file on write and brings it back on read. Outbox
 * rows move through the statuses queued, conflict, done, held and archived. enqueue adds queued
 * rows, next hands out the oldest pending one, done and error record outcomes, snapshot archives
 * finished rows, and cleanConfirmed deletes them and prunes unused files. The cache key deviceRole
 * drives authorize and adoptRole, which hold or requeue operations and swap the draft with
 * restrictedDraft.
 */
package ch.pelsavia.pro.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileDb extends SQLiteOpenHelper {
  private final PayloadFiles files;

  public MobileDb(Context context) {
    // Schema version 1; onCreate builds both tables and onUpgrade does nothing.
    super(context, "pelsavia-mobile.sqlite", null, 1);
    files = new PayloadFiles(context);
    setWriteAheadLoggingEnabled(true);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // k is the primary key, so put with CONFLICT_REPLACE overwrites an existing entry instead of
    // adding one.
    db.execSQL("CREATE TABLE cache(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
    // seq sets queue order and id holds the operation's opId, which must be unique. raw, resolved
    // and result hold JSON text or a file reference. New rows start as 'queued' with an empty
    // error.
    db.execSQL("CREATE TABLE outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT UNIQUE NOT NULL,raw TEXT NOT NULL,resolved TEXT,status TEXT NOT NULL DEFAULT 'queued',result TEXT,error TEXT NOT NULL DEFAULT '')");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  @Override public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
    // onConfigure runs each time a connection opens, so every connection syncs fully on commit,
    // alongside the write-ahead logging enabled in the constructor.
    db.execSQL("PRAGMA synchronous=FULL");
  }

  // Reads the column in 32768-character chunks, then resolves file references.
  private String read(String table, String column, String key, String value) {
    // SQL length() on text counts characters; a missing row or a NULL column returns null before
    // any chunk is read.
    int length;
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT length(" + column + ") FROM " + table + " WHERE " + key + "=?", new String[] { value })) {
      if (!cursor.moveToFirst() || cursor.isNull(0)) return null;
      length = cursor.getInt(0);
    }
    StringBuilder out = new StringBuilder(length);
    // substr is 1-based, so positions are 1, 32769, 65537 and so on, and no cursor row carries
    // more than 32768 characters. For example, a length of 70000 takes three queries, and the last
    // returns 4464 characters.
    for (int position = 1; position <= length; position += 32768) {
      try (Cursor cursor = getReadableDatabase().rawQuery("SELECT substr(" + column + ",?,32768) FROM " + table + " WHERE " + key + "=?", new String[] { String.valueOf(position), value })) {
        if (cursor.moveToFirst()) out.append(cursor.getString(0));
      }
    }
    // A stored reference is far shorter than one chunk, so it arrives whole and is replaced here
    // by the file's contents.
    return files.unpack(out.toString());
  }

  public synchronized String get(String key) {
    String value = read("cache", "v", "k", key);
    // Re-putting a long value sends an inline value out to a file. It also calls pack again on a
    // value already in a file, which hits the same digest name and refreshes the file's timestamp,
    // keeping it out of prune's one-minute window.
    if (value != null && value.length() >= 32768) put(key, value);
    return value;
  }

  public synchronized void put(String key, String value) {
    ContentValues values = new ContentValues();
    values.put("k", key); values.put("v", files.pack(value));
    getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Idempotent per opId: if the stored raw text equals the new operation's serialized text,
   * nothing happens, but different text under the same opId throws. A missing opId throws
   * JSONException from getString.
   */
  public synchronized void enqueue(JSONObject operation) throws Exception {
    String id = operation.getString("opId"), old = read("outbox", "raw", "id", id);
    if (old != null) { if (!old.equals(operation.toString())) throw new Exception("Identifiant déjà utilisé."); return; }
    ContentValues values = new ContentValues(); values.put("id", id); values.put("raw", files.pack(operation.toString()));
    getWritableDatabase().insertOrThrow("outbox", null, values);
  }

  public synchronized void commitEntry(JSONObject operation) throws Exception {
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
    // The operation is queued and the draft cleared in one transaction. If enqueue throws, the
    // draft is kept and nothing is inserted.
    try { enqueue(operation); put("draft", ""); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
  }

  public synchronized JSONArray operations() throws Exception {
    JSONArray out = new JSONArray();
    // Held and archived rows are left out. The rest come back in seq order, each with id, op,
    // status and error, plus result when one is stored.
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,status,error FROM outbox WHERE status NOT IN ('archived','held') ORDER BY seq", null)) {
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        JSONObject operation = new JSONObject(read("outbox", "raw", "id", id));
        // Evidence operations are listed without their base64 field; next and the stored row keep
        // it.
        if (operation.optString("action").equals("evidence")) operation.remove("base64");
        JSONObject entry = new JSONObject().put("id", id).put("op", operation).put("status", cursor.getString(1)).put("error", cursor.getString(2));
        String result = read("outbox", "result", "id", id);
        if (result != null) entry.put("result", new JSONObject(result));
        out.put(entry);
      }
    }
    return out;
  }

  /**
   * False when no role is stored, so an unset phone is treated like the boss.
   */
  public synchronized boolean employee() { return "employee".equals(get("deviceRole")); }

  /**
   * Rules for an employee device: evidence and pro-vehicle are always allowed; pro-create only
   * when data.vehicle.usage is "customer"; append-note only on visits; upsert only on vehicles,
   * visits, articles or movements; anything else is refused. For example, an upsert on entity
   * "customers" returns false.
   */
  public static boolean employeeAllowed(JSONObject operation) {
    String action = operation.optString("action"), entity = operation.optString("entity");
    if (action.equals("evidence")) return true;
    // If data or vehicle is absent, "customer" is compared with "", which gives false.
    if (action.equals("pro-create")) return "customer".equals(operation.optJSONObject("data") != null && operation.optJSONObject("data").optJSONObject("vehicle") != null ? operation.optJSONObject("data").optJSONObject("vehicle").optString("usage") : "");
    if (action.equals("pro-vehicle")) return true;
    if (action.equals("append-note")) return entity.equals("visits");
    return action.equals("upsert") && Arrays.asList("vehicles", "visits", "articles", "movements").contains(entity);
  }

  public synchronized void authorize(JSONObject operation) throws Exception {
    if (employee() && !employeeAllowed(operation)) throw new SecurityException("Fonction réservée au chef. Utilisez le PC.");
  }

  /**
   * A request without deviceRole means "boss". An unknown role throws before anything is written.
   */
  public synchronized void adoptRole(JSONObject request) throws Exception {
    String role = request.optString("deviceRole", "boss"), previous = get("deviceRole");
    if (!Arrays.asList("employee", "boss").contains(role)) throw new SecurityException("Rôle du téléphone invalide.");
    put("deviceRole", role); SQLiteDatabase db = getWritableDatabase();
    if (role.equals("employee")) {
      // This runs on every employee request, even when the role did not change. It marks each
      // pending row that an employee may not send as held with an error. Done, archived and
      // already held rows are skipped.
      try (Cursor cursor = db.rawQuery("SELECT id FROM outbox WHERE status NOT IN ('archived','done','held')", null)) {
        while (cursor.moveToNext()) {
          String id = cursor.getString(0);
          if (!employeeAllowed(new JSONObject(read("outbox", "raw", "id", id)))) {
            ContentValues values = new ContentValues(); values.put("status", "held"); values.put("error", "Réservé au chef");
            db.update("outbox", values, "id=?", new String[] { id });
          }
        }
      }
      // Only on a real switch to employee: the draft is moved to restrictedDraft and cleared, and
      // cached evidence entries are deleted.
      if (!role.equals(previous)) {
        String draft = get("draft");
        if (draft != null && !draft.isEmpty()) { put("restrictedDraft", draft); put("draft", ""); }
        db.delete("cache", "k LIKE ?", new String[] { "evidence:%" });
      }
    } else if (!role.equals(previous)) {
      // Runs when the role becomes boss from employee or from unset. Held rows go back to queued
      // with resolved and error cleared. The stashed draft comes back only if the current draft is
      // empty, so a newer draft is never overwritten.
      db.execSQL("UPDATE outbox SET status='queued',resolved=NULL,error='' WHERE status='held'");
      String draft = get("restrictedDraft");
      if (draft != null && !draft.isEmpty() && (get("draft") == null || get("draft").isEmpty())) { put("draft", draft); put("restrictedDraft", ""); }
    }
  }

  public synchronized JSONObject next() throws Exception {
    // Conflict rows are included. Because the lowest seq wins, a conflict at the head is returned
    // again until resolveConflict archives it or error sets it back to queued. Returns null when
    // nothing is pending.
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,status FROM outbox WHERE status IN ('queued','conflict') ORDER BY seq LIMIT 1", null)) {
      if (!cursor.moveToFirst()) return null;
      String id = cursor.getString(0), resolvedText = read("outbox", "resolved", "id", id);
      return new JSONObject().put("id", id).put("op", new JSONObject(read("outbox", "raw", "id", id))).put("resolved", resolvedText == null ? JSONObject.NULL : new JSONObject(resolvedText)).put("status", cursor.getString(1));
    }
  }

  public synchronized JSONObject result(String id) throws Exception { String value = read("outbox", "result", "id", id); return value == null ? null : new JSONObject(value); }

  /**
   * Stores a rewritten version of the operation next to raw; the status is left unchanged.
   */
  public synchronized void resolved(String id, JSONObject operation) {
    ContentValues values = new ContentValues(); values.put("resolved", files.pack(operation.toString()));
    getWritableDatabase().update("outbox", values, "id=?", new String[] { id });
  }

  public synchronized void done(String id, JSONObject result) {
    ContentValues values = new ContentValues(); values.put("status", "done"); values.put("result", files.pack(result.toString())); values.put("error", "");
    getWritableDatabase().update("outbox", values, "id=?", new String[] { id });
  }

  public synchronized void error(String id, JSONObject result, boolean conflict) {
    // A conflict stays as conflict; any other failure goes back to queued for a retry. The error
    // text comes from the result's "error" field or falls back to a default message.
    ContentValues values = new ContentValues(); values.put("status", conflict ? "conflict" : "queued"); values.put("error", result.optString("error", "Connexion indisponible")); values.put("result", files.pack(result.toString()));
    getWritableDatabase().update("outbox", values, "id=?", new String[] { id });
  }

  public synchronized void snapshot(JSONObject snapshot) {
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
    // The snapshot is stored and done rows are archived in one commit, so operations() stops
    // listing them at the moment the snapshot covers them.
    try { put("snapshot", snapshot.toString()); db.execSQL("UPDATE outbox SET status='archived' WHERE status='done'"); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
  }

  public synchronized void resolveConflict(String id, JSONObject copy) throws Exception {
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
    try {
      JSONObject operation = null;
      // Only a row still in conflict or queued can be resolved; done, held or archived rows give
      // the not-found exception.
      try (Cursor cursor = db.rawQuery("SELECT id FROM outbox WHERE id=? AND status IN ('conflict','queued')", new String[] { id })) {
        if (cursor.moveToFirst()) operation = new JSONObject(read("outbox", "raw", "id", id));
      }
      if (operation == null) throw new Exception("Opération introuvable.");
      JSONArray all = operations();
      for (int i = 0; i < all.length(); i++) {
        JSONObject entry = all.getJSONObject(i), inner = entry.getJSONObject("op");
        // Archives the resolved row and every listed operation that has the same entity and the
        // same inner "id". The entity match applies only when the operation has an entity field.
        if (entry.getString("id").equals(id) || (operation.has("entity") && operation.optString("entity").equals(inner.optString("entity")) && operation.optString("id").equals(inner.optString("id")))) {
          ContentValues values = new ContentValues(); values.put("status", "archived");
          db.update("outbox", values, "id=?", new String[] { entry.getString("id") });
        }
      }
      if (copy != null) {
        // If copy's opId already exists with different text, enqueue throws and the whole
        // transaction rolls back.
        enqueue(copy);
        JSONArray rebuilt = operations();
        ArrayList<String> queued = new ArrayList<>();
        for (int i = 0; i < rebuilt.length(); i++) {
          JSONObject entry = rebuilt.getJSONObject(i);
          if (!entry.getString("status").equals("queued")) continue;
          String queuedId = entry.getString("id"); JSONObject inner = entry.getJSONObject("op");
          if (inner.optString("action").equals("evidence")) queued.add(queuedId);
          else if (inner.optString("dependsOn").equals(id)) {
            JSONObject updated = new JSONObject(read("outbox", "raw", "id", queuedId)); updated.put("dependsOn", copy.getString("opId"));
            ContentValues values = new ContentValues(); values.put("raw", files.pack(updated.toString())); values.putNull("resolved");
            db.update("outbox", values, "id=?", new String[] { queuedId });
          }
        }
        queued.add(copy.getString("opId"));
        // Move the evidence and the replacement operation to the front of the queue.
        long minimum;
        // Subtracts the number of moved rows from the lowest seq. For example, with a minimum of
        // 10 and two evidence rows plus the copy, they get 7 and 8 for the evidence and 9 for the
        // copy. AUTOINCREMENT keeps numbering new rows after the highest seq ever used, so later
        // inserts still sort last.
        try (Cursor cursor = db.rawQuery("SELECT coalesce(min(seq),0) FROM outbox", null)) { cursor.moveToFirst(); minimum = cursor.getLong(0) - queued.size(); }
        for (String queuedId : queued) { ContentValues values = new ContentValues(); values.put("seq", minimum++); db.update("outbox", values, "id=?", new String[] { queuedId }); }
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  public synchronized void cleanConfirmed(JSONObject request, boolean confirmed) throws Exception {
    if (!confirmed) return;
    String draft = get("draft"); if (draft != null && !draft.isEmpty()) return;
    // Cleanup runs only when confirmed, the draft is empty and every outbox row is archived or
    // done.
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM outbox WHERE status NOT IN ('archived','done')", null)) { cursor.moveToFirst(); if (cursor.getInt(0) > 0) return; }
    int count = 0;
    JSONArray expected = request.optJSONArray("evidence");
    if (expected != null) for (int i = 0; i < expected.length(); i++) {
      JSONObject proof = expected.getJSONObject(i); String key = "evidence:" + proof.getString("id"), raw = get(key);
      if (raw == null) continue;
      JSONObject evidence = new JSONObject(raw);
      // An evidence entry is deleted only when the SHA-256 of its decoded base64 matches the
      // request's sha256. Mismatching or missing entries stay, and only deletions are counted.
      if (proof.optString("sha256").equals(PayloadFiles.digest(Base64.decode(evidence.getString("base64"), Base64.DEFAULT)))) { getWritableDatabase().delete("cache", "k=?", new String[] { key }); count++; }
    }
    getWritableDatabase().delete("outbox", "status IN ('archived','done')", null);
    Set<String> references = new HashSet<>();
    for (String query : new String[] { "SELECT v FROM cache WHERE v LIKE '@file:%'", "SELECT raw FROM outbox WHERE raw LIKE '@file:%'", "SELECT resolved FROM outbox WHERE resolved LIKE '@file:%'", "SELECT result FROM outbox WHERE result LIKE '@file:%'" })
      try (Cursor cursor = getReadableDatabase().rawQuery(query, null)) { while (cursor.moveToNext()) references.add(cursor.getString(0).substring(6)); }
    files.prune(references);
    // lastCleanup is written only when at least one evidence entry was deleted.
    if (count > 0) put("lastCleanup", new JSONObject().put("count", count).put("at", Instant.now().toString()).toString());
  }

  public synchronized JSONObject boot() throws Exception {
    // Unset snapshot and lastCleanup become JSON null, and unset lastSync and lastError become
    // empty strings.
    return new JSONObject().put("snapshot", get("snapshot") == null ? JSONObject.NULL : new JSONObject(get("snapshot")))
        .put("operations", operations()).put("lastSync", get("lastSync") == null ? "" : get("lastSync")).put("lastError", get("lastError") == null ? "" : get("lastError"))
        .put("lastCleanup", get("lastCleanup") == null ? JSONObject.NULL : new JSONObject(get("lastCleanup")));
  }
}

// Stand-in for the garage's PC program, which can't be had here. It answers the phone's UDP
// discovery on port 43191 with its pin and serves /pair, /operation, /state, /evidence and
// /support over HTTPS with a self-signed certificate made at first start, whose SHA-256 the pairing
// QR carries. Records (with versions), evidence, answers by opId and support requests are kept in
// its data folder. The pairing QR is printed as JSON and written as pairing-qr.png there.
// Usage: PcServer DATA_FOLDER [boss|employee] [HTTPS_PORT]
package ch.pelsavia.pro.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcServer {
  static final int DISCOVERY_PORT = 43191;
  private final Path data;
  private final String role;
  private final JSONObject pairing;
  private final JSONObject store;
  private final String fingerprint;
  private final HttpsServer https;
  private final DatagramSocket udp;

  public static void main(String[] args) throws Exception {
    PcServer pc = start(Path.of(args.length > 0 ? args[0] : "target/pc"), args.length > 1 ? args[1] : "boss", args.length > 2 ? Integer.parseInt(args[2]) : 43192);
    System.out.println(pc.qr());
    System.out.println("QR image: " + pc.data.resolve("pairing-qr.png"));
  }

  private PcServer(Path data, String role, int port) throws Exception {
    this.data = data; this.role = role;
    Files.createDirectories(data.resolve("evidence"));
    Files.createDirectories(data.resolve("support"));
    KeyStore keys = Tls.keyStore(data.resolve("pc.p12"));
    fingerprint = sha256(Tls.certificate(keys).getEncoded());
    Path pairingFile = data.resolve("pairing.json");
    if (!Files.exists(pairingFile)) {
      SecureRandom random = new SecureRandom(); byte[] token = new byte[24]; random.nextBytes(token);
      write(pairingFile, new JSONObject().put("pin", String.format("%06d", random.nextInt(1000000))).put("token", HexFormat.of().formatHex(token)));
    }
    pairing = read(pairingFile);
    Path storeFile = data.resolve("records.json");
    store = Files.exists(storeFile) ? read(storeFile) : new JSONObject().put("records", new JSONObject()).put("answers", new JSONObject()).put("next", 1);
    udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
    https = Tls.server(keys, port);
    https.createContext("/", this::handle);
    https.start();
    Thread discovery = new Thread(this::discover, "pc-discovery"); discovery.setDaemon(true); discovery.start();
    BitMatrix matrix = new QRCodeWriter().encode(qr(), BarcodeFormat.QR_CODE, 400, 400);
    BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < matrix.getHeight(); y++) for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
    ImageIO.write(image, "png", data.resolve("pairing-qr.png").toFile());
  }

  public static PcServer start(Path data, String role, int port) throws Exception { return new PcServer(data, role, port); }

  public String qr() throws Exception { return new JSONObject().put("app", "pelsavia-pro").put("v", 1).put("pin", pairing.getString("pin")).put("token", pairing.getString("token")).put("fingerprint", fingerprint).toString(); }

  public int port() { return https.getAddress().getPort(); }

  public void stop() { udp.close(); https.stop(0); }

  private void discover() {
    byte[] buffer = new byte[2048];
    while (!udp.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        udp.receive(packet);
        JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        if (!request.optString("app").equals("pelsavia-discovery")) continue;
        byte[] reply = new JSONObject().put("app", "pelsavia-pro").put("nonce", request.optString("nonce")).put("pin", pairing.getString("pin")).put("port", port()).toString().getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      } catch (Exception closedOrBad) { /* ends with the socket, or ignores a bad request */ }
    }
  }

  private void handle(HttpExchange exchange) {
    try {
      JSONObject answer;
      try {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!exchange.getRequestMethod().equals("POST")) answer = refusal("Méthode refusée.");
        else if (!("Bearer " + pairing.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) answer = refusal("Jeton refusé. Scanne à nouveau le QR du PC.");
        else answer = answer(exchange.getRequestURI().getPath(), request);
      } catch (Exception error) { answer = refusal("Requête invalide : " + error.getMessage()); }
      byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    } catch (Exception ignored) { /* the phone went away */ }
    finally { exchange.close(); }
  }

  private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
    switch (path) {
      case "/pair": return new JSONObject().put("ok", true).put("name", "PC atelier").put("deviceRole", role);
      case "/state": return state();
      case "/support": {
        Path file = data.resolve("support").resolve(System.currentTimeMillis() + ".json");
        write(file, request);
        return new JSONObject().put("ok", true).put("ticket", file.getFileName().toString().replace(".json", ""));
      }
      case "/evidence": {
        Path file = evidenceFile(request.getString("id"));
        if (file == null || !Files.exists(file)) return refusal("Justificatif introuvable sur le PC.");
        JSONObject evidence = read(file);
        return new JSONObject().put("ok", true).put("mime", evidence.getString("mime")).put("name", evidence.getString("name")).put("base64", evidence.getString("base64"));
      }
      case "/operation": {
        JSONObject answers = store.getJSONObject("answers");
        String opId = request.getString("opId");
        // A repeated operation gets the answer it got the first time.
        if (answers.has(opId)) return answers.getJSONObject(opId);
        JSONObject answer = apply(request);
        answers.put(opId, answer);
        write(data.resolve("records.json"), store);
        return answer;
      }
      default: return refusal("Fonction inconnue du PC.");
    }
  }

  private JSONObject apply(JSONObject operation) throws Exception {
    String action = operation.optString("action");
    JSONObject ids = new JSONObject(), data = operation.optJSONObject("data") == null ? new JSONObject() : operation.getJSONObject("data");
    switch (action) {
      case "evidence": {
        Path file = evidenceFile(operation.optString("id"));
        if (file == null) return refusal("Identifiant invalide.");
        write(file, new JSONObject().put("mime", operation.getString("mime")).put("name", operation.getString("name")).put("base64", operation.getString("base64")));
        return new JSONObject().put("ok", true).put("ids", ids);
      }
      case "append-note": {
        JSONObject visit = records("visits").optJSONObject(operation.optString("id"));
        if (visit == null) return refusal("Visite introuvable sur le PC.");
        if (!visit.has("notes")) visit.put("notes", new JSONArray());
        visit.getJSONArray("notes").put(data.optString("note"));
        visit.put("version", visit.optInt("version") + 1);
        return new JSONObject().put("ok", true).put("ids", ids);
      }
      case "pro-create": {
        String customer = save("customers", operation.optString("id"), operation.optInt("version", -1), data, ids);
        JSONObject vehicle = data.optJSONObject("vehicle");
        if (vehicle != null) save("vehicles", vehicle.optString("id"), -1, new JSONObject(vehicle.toString()).put("customer", customer), ids);
        return new JSONObject().put("ok", true).put("ids", ids);
      }
      case "pro-vehicle": case "upsert": {
        String entity = action.equals("upsert") ? operation.optString("entity") : "vehicles";
        if (entity.isEmpty()) return refusal("Type d’enregistrement manquant.");
        JSONObject record = records(entity).optJSONObject(operation.optString("id"));
        // The phone read an older version than the PC now holds.
        if (record != null && operation.has("version") && operation.getInt("version") < record.getInt("version"))
          return new JSONObject().put("ok", false).put("conflict", true).put("error", "Modifié sur le PC depuis la lecture. Choisis la version à garder.");
        save(entity, operation.optString("id"), operation.optInt("version", -1), data, ids);
        return new JSONObject().put("ok", true).put("ids", ids);
      }
      default: return refusal("Action inconnue du PC.");
    }
  }

  /** Creates the record under a new PC id when the id is unknown, else updates it; bumps its version. */
  private String save(String entity, String id, int version, JSONObject fields, JSONObject ids) throws Exception {
    JSONObject records = records(entity), record = records.optJSONObject(id);
    if (record == null) {
      String pcId = entity.substring(0, 1).toUpperCase() + store.getInt("next");
      store.put("next", store.getInt("next") + 1);
      if (!id.isEmpty()) ids.put(id, pcId);
      id = pcId; record = new JSONObject().put("id", id).put("version", 0);
      records.put(id, record);
    }
    for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) { String key = keys.next(); if (!key.equals("id") && !key.equals("version")) record.put(key, fields.get(key)); }
    record.put("version", record.getInt("version") + 1);
    return id;
  }

  private JSONObject records(String entity) throws Exception {
    JSONObject all = store.getJSONObject("records");
    if (!all.has(entity)) all.put(entity, new JSONObject());
    return all.getJSONObject(entity);
  }

  private JSONObject state() throws Exception {
    JSONObject snapshot = new JSONObject();
    for (String entity : new String[] { "vehicles", "visits", "articles", "movements" }) {
      JSONArray list = new JSONArray(); JSONObject records = records(entity);
      for (Iterator<String> keys = records.keys(); keys.hasNext(); ) list.put(records.getJSONObject(keys.next()));
      snapshot.put(entity, list);
    }
    JSONArray evidence = new JSONArray();
    try (var files = Files.list(data.resolve("evidence"))) {
      for (Path file : (Iterable<Path>) files.sorted()::iterator) {
        byte[] bytes = Base64.getMimeDecoder().decode(read(file).getString("base64"));
        evidence.put(new JSONObject().put("id", file.getFileName().toString().replace(".json", "")).put("sha256", sha256(bytes)));
      }
    }
    // Everything listed is already saved in the data folder.
    return new JSONObject().put("ok", true).put("deviceRole", role).put("snapshot", snapshot).put("evidence", evidence).put("confirmed", true);
  }

  private Path evidenceFile(String id) { return id.matches("[A-Za-z0-9_-]+") ? data.resolve("evidence").resolve(id + ".json") : null; }

  private static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

  private static JSONObject refusal(String error) throws Exception { return new JSONObject().put("ok", false).put("error", error); }

  private static JSONObject read(Path file) throws Exception { return new JSONObject(Files.readString(file)); }

  private static void write(Path file, JSONObject value) throws Exception { Files.writeString(file, value.toString(2)); }
}

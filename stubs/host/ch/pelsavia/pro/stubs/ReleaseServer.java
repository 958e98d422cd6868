// Stand-in for the release server, which can't be had here: serves GET /api/ecosystem/releases
// over HTTPS from a JSON file (stubs/releases.json by default), with a self-signed certificate that
// the runs using it trust.
package ch.pelsavia.pro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

public final class ReleaseServer {
  /** The file whose text is the answer. */
  public volatile Path file;
  private final KeyStore keys;
  private final int port;
  private HttpsServer server;

  public ReleaseServer(Path file, Path keyStore, int port) throws Exception {
    this.file = file; keys = Tls.keyStore(keyStore);
    this.port = serve(port);
  }

  /** What the pelsavia.releases setting is set to. */
  public String endpoint() { return "https://localhost:" + port + "/api/ecosystem/releases"; }

  /** Makes HTTPS connections of this run trust the stand-in's certificate. */
  public void trust() throws Exception { HttpsURLConnection.setDefaultSSLSocketFactory(Tls.trusting(keys).getSocketFactory()); }

  public void stop() { server.stop(0); }

  /** Starts again on the same port after stop. */
  public void restart() throws Exception { serve(port); }

  /** Serves on this port (0: any free one) and returns the port. */
  private int serve(int port) throws Exception {
    server = Tls.server(keys, port);
    server.createContext("/api/ecosystem/releases", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) {
    try {
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 200 : 405, body.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    } catch (Exception ignored) { /* the phone went away */ }
    finally { exchange.close(); }
  }
}

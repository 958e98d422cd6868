package ch.pelsavia.pro.mobile;

import ch.pelsavia.pro.stubs.PcServer;
import ch.pelsavia.pro.stubs.Phone;
import ch.pelsavia.pro.stubs.ReleaseServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the PC and release stand-ins once, points the settings at them, and opens the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
  static Path work;
  static PcServer pc;
  static ReleaseServer releases;
  Phone phone;

  @Before public void open() throws Exception {
    if (pc == null) {
      work = Files.createTempDirectory("pelsavia-host");
      pc = PcServer.start(work.resolve("pc"), "boss", 0);
      releases = new ReleaseServer(Path.of("stubs", "releases.json"), work.resolve("releases.p12"), 0);
      releases.trust();
      System.setProperty("pelsavia.discovery", "127.0.0.1");
      System.setProperty("pelsavia.releases", releases.endpoint());
    }
    phone = Phone.launch();
  }

  /** The PC program restarted with this role, on the same port and data folder. */
  static void restartPc(String role) throws Exception {
    int port = pc.port();
    pc.stop();
    pc = PcServer.start(work.resolve("pc"), role, port);
  }

  /** Runs the app's main thread until done holds, or until millis have passed. */
  void idleUntil(Callable<Boolean> done, long millis) throws Exception {
    for (long deadline = System.currentTimeMillis() + millis; !done.call() && System.currentTimeMillis() < deadline; Thread.sleep(10)) phone.idle();
  }

  Object value(String action, String json) throws Exception {
    org.json.JSONObject reply = phone.call(action, json);
    if (!reply.getBoolean("ok")) throw new AssertionError(action + ": " + reply);
    return reply.get("value");
  }

  String error(String action, String json) throws Exception {
    org.json.JSONObject reply = phone.call(action, json);
    if (reply.getBoolean("ok")) throw new AssertionError(action + " succeeded: " + reply);
    return reply.getString("error");
  }
}

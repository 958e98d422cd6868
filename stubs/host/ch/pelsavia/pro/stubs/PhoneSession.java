// Part of the phone stand-in: the typed session of the start command, run under Robolectric.
package ch.pelsavia.pro.stubs;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneSession {
  private static final String HELP = String.join("\n",
      "ACTION {json}      a bridge call as the page makes it, e.g. boot {} or pair {\"qr\":\"...\"}",
      "!answer FILE       the camera app or file picker returns FILE (or opens the QR scanner)",
      "!cancel            the camera app or file picker is cancelled",
      "!allow / !deny     the answer to the camera permission",
      "!tap TAG_OR_TEXT   taps a view of the activity in front (qr-file, qr-cancel, …)",
      "!ok / !no          the dialog's positive / negative button",
      "!back / !resume    the back key / leaving and coming back",
      "!wait SECONDS      lets background work run, printing what it gives",
      "!quit");

  @Test public void session() throws Exception {
    Phone phone = Phone.launch();
    System.out.println("Phone ready. " + HELP.replace("\n", "\n  "));
    int printed = 0; Set<String> waiting = new TreeSet<>();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      line = line.strip();
      if (line.isEmpty()) continue;
      String[] words = line.split("\\s+", 2);
      String rest = words.length > 1 ? words[1] : "";
      long wait = 30000;
      try {
        switch (words[0]) {
          case "!quit": return;
          case "!answer": phone.answer(new File(rest)); break;
          case "!cancel": phone.answer(null); break;
          case "!allow": case "!deny": phone.permission(words[0].equals("!allow")); break;
          case "!tap": if (!phone.tap(rest)) System.out.println("no view " + rest); break;
          case "!ok": phone.dialog(AlertDialog.BUTTON_POSITIVE); break;
          case "!no": phone.dialog(AlertDialog.BUTTON_NEGATIVE); break;
          case "!back": phone.back(); break;
          // Leaving and coming back only pauses and resumes the activity here, whereas Android
          // also stops the activity when the user leaves and restarts and starts it on return, so
          // onStop, onRestart and onStart do not run.
          case "!resume": phone.resume(); break;
          case "!wait": wait = Long.parseLong(rest) * 1000; waiting.add("!wait"); break;
          default:
            if (words[0].startsWith("!")) { System.out.println(HELP); continue; }
            waiting.add(phone.send(words[0], rest.isEmpty() ? "{}" : rest));
        }
        // Runs the app until every call has its reply, or until the host has to act.
        long deadline = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < deadline && !waiting.isEmpty()) {
          phone.idle();
          List<String> scripts = Phone.scripts();
          for (; printed < scripts.size(); printed++) {
            String script = scripts.get(printed);
            System.out.println("page <- " + script);
            waiting.removeIf(id -> script.startsWith("window.nativeReply(\"" + id + "\""));
          }
          if (phone.app().isFinishing() || !waiting.contains("!wait") && (phone.waiting() != null || phone.permissionAsked()
              || Phone.shownDialog() != null || phone.foreground() != phone.app())) break;
          Thread.sleep(20);
        }
        waiting.remove("!wait");
        // Intents started without awaiting a result are only printed here, whereas on Android such
        // an intent opens a matching app, such as the browser or mail, in front of this one.
        for (Intent intent : phone.startedIntents()) System.out.println("Android starts " + intent.toUri(0));
        if (phone.waiting() != null) System.out.println("Android starts for a result: " + phone.waiting().intent.toUri(0) + " (!answer FILE / !cancel)");
        if (Phone.shownDialog() != null) System.out.println("dialog shown (!ok / !no)");
        if (phone.permissionAsked()) System.out.println("camera permission asked (!allow / !deny)");
        if (phone.dataCleared()) { System.out.println("Android clears the app's data and ends it."); return; }
      } catch (Exception error) { System.out.println("host: " + error); }
    }
  }
}

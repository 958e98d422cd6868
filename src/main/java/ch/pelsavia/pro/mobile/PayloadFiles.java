/*
 * Keeps large strings outside the database as files in the app's "payloads" directory. Each file
 * is named by the SHA-256 hex of its UTF-8 bytes plus ".json". pack writes the file once for each
 * content and returns an "@file:" reference, unpack reads it back, and prune deletes files that no
 * reference names. Identical content shares one file, so pack refreshes the file's modification
 * time each time, and prune relies on that time.
 */
package ch.pelsavia.pro.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

final class PayloadFiles {
  final File root;

  PayloadFiles(Context context) { root = new File(context.getFilesDir(), "payloads"); root.mkdirs(); }

  static String digest(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    // Masking with 255 turns each signed byte into its unsigned value, so a byte of -1 prints as
    // "ff". The result is always 64 lowercase hex characters.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }

  // Large values are stored in a content-addressed file and replaced by an "@file:" reference.
  String pack(String value) {
    // Null and strings under 32768 characters stay inline; for example, 32767 characters are
    // returned unchanged.
    if (value == null || value.length() < 32768) return value;
    try {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      String name = digest(bytes) + ".json"; File file = new File(root, name);
      // An existing file with this name already holds the same bytes, so it is not rewritten.
      // AtomicFile commits only on finishWrite, and failWrite drops a partial write.
      if (!file.exists()) {
        AtomicFile atomic = new AtomicFile(file); FileOutputStream output = null;
        try { output = atomic.startWrite(); output.write(bytes); atomic.finishWrite(output); } catch (Exception error) { if (output != null) atomic.failWrite(output); throw error; }
      }
      file.setLastModified(System.currentTimeMillis());
      return "@file:" + name;
    } catch (Exception error) { throw new IllegalStateException("Impossible de conserver la saisie sur le téléphone.", error); }
  }

  String unpack(String value) {
    if (value == null || !value.startsWith("@file:")) return value;
    String name = value.substring(6);
    // Only names of the exact form pack produces are accepted, so a reference cannot name a path
    // outside root.
    if (!name.matches("[a-f0-9]{64}\\.json")) throw new IllegalStateException("Fichier local invalide.");
    // Any read failure, including a missing file, is rethrown as IllegalStateException.
    try (InputStream input = new AtomicFile(new File(root, name)).openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16384]; int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      return output.toString("UTF-8");
    } catch (Exception error) { throw new IllegalStateException("Saisie locale introuvable. Ne désinstalle pas l’application.", error); }
  }

  void prune(Set<String> references) {
    File[] files = root.listFiles(); if (files == null) return;
    // Deletes only files named like pack output that no reference names and that are more than 60
    // seconds old. The age check protects a file packed just before its row was written.
    for (File file : files) if (file.getName().matches("[a-f0-9]{64}\\.json") && !references.contains(file.getName()) && file.lastModified() < System.currentTimeMillis() - 60000) file.delete();
  }
}

/*
 * Static helpers that screens share for privacy actions: an edge-to-edge wrapper that keeps
 * content clear of system bars, cutouts and the keyboard, opening the privacy policy page,
 * starting an email to support, and a confirmed wipe of the app's data on the phone. Each
 * user-facing string is chosen from French, German or Italian by the language saved in the "ui"
 * preferences. When nothing is saved, the device language is used, and anything other than German
 * or Italian falls back to French. Both outgoing intents are started on the UI thread and show a
 * dialog with their target when no app can handle them.
 */
package ch.pelsavia.pro.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.WorkManager;

public final class PrivacySupport {
  /**
   * Any saved or system language other than de or it maps to fr, so a device set to English with
   * nothing saved yields fr. Preferences are read on every call, so a newly saved language applies
   * to the next lookup.
   */
  private static String language(Context context) {
    String systemLanguage = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    String saved = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .getString("language", systemLanguage);
    return saved.equals("de") || saved.equals("it") ? saved : "fr";
  }

  /**
   * Callers pass the translations in fr, de, it order, and fr also covers every unsupported
   * language.
   */
  private static String text(Context context, String fr, String de, String it) {
    String lang = language(context);
    return lang.equals("de") ? de : lang.equals("it") ? it : fr;
  }

  /**
   * The returned root, not the content, is what callers pass to setContentView. It stops the
   * window from fitting system windows and then keeps the content out from under the bars through
   * its insets listener.
   */
  public static View wrap(Activity activity, View content) {
    FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(Color.rgb(7, 39, 61));
    root.addView(content, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Without this the window would already inset the decor view, and the margins set below would
    // double the spacing.
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    ViewCompat.setOnApplyWindowInsetsListener(root, (ignored, insets) -> {
      // This is the union of bars, cutout and IME insets, so the bottom margin grows to the
      // keyboard height while the keyboard is shown.
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout()
          | WindowInsetsCompat.Type.ime());
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
      // Layout params are reassigned only when a margin actually changed, because setLayoutParams
      // requests a new layout on every inset dispatch.
      if (params.leftMargin != bars.left || params.topMargin != bars.top
          || params.rightMargin != bars.right || params.bottomMargin != bars.bottom) {
        params.setMargins(bars.left, bars.top, bars.right, bars.bottom);
        content.setLayoutParams(params);
      }
      // The insets are returned unconsumed so the content's own children still receive them.
      return insets;
    });
    // Light appearance is switched off so the bar icons draw light over the dark background set
    // above.
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    controller.setAppearanceLightStatusBars(false);
    controller.setAppearanceLightNavigationBars(false);
    return root;
  }

  /**
   * French uses the base policy path, while de and it append their code as a subdirectory. For
   * example, de gives the base path plus "de/".
   */
  public static void openPolicy(Activity activity) {
    String lang = language(activity);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://privacy.example/confidentialite-applications/"
            + (lang.equals("fr") ? "" : lang + "/")));
    // The work is posted to the UI thread so callers on any thread can use it, because the
    // fallback dialog must be built there.
    activity.runOnUiThread(() -> {
      try { activity.startActivity(intent); }
      catch (ActivityNotFoundException ignored) {
        // With no app able to open the address, it is shown as text instead.
        new AlertDialog.Builder(activity)
            .setMessage(intent.getDataString())
            .setPositiveButton("OK", null)
            .show();
      }
    });
  }

  public static void contact(Activity activity) {
    // SENDTO with a mailto URI limits the choice to email apps, and the subject follows the UI
    // language.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:service@support.example"));
    intent.putExtra(Intent.EXTRA_SUBJECT, text(activity,
        "Autoplan — demande concernant mes données",
        "Autoplan — Anfrage zu meinen Daten",
        "Autoplan — richiesta sui miei dati"));
    activity.runOnUiThread(() -> {
      try { activity.startActivity(intent); }
      catch (ActivityNotFoundException ignored) {
        // When no email app exists, the address is shown so the user can write to it by other
        // means.
        new AlertDialog.Builder(activity)
            .setMessage("service@support.example")
            .setPositiveButton("OK", null)
            .show();
      }
    });
  }

  /**
   * onCancel runs when the user presses cancel, dismisses the dialog, or the wipe fails, so
   * callers can restore their screen. A successful wipe does not call it, because clearing user
   * data ends the app.
   */
  public static void confirmErase(Activity activity, Runnable onCancel) {
    String message = text(activity,
        "Les saisies non synchronisées, photos, brouillons et l’association au PC seront supprimés de ce téléphone. Les données du PC et du compte en ligne ne seront pas supprimées. L’application se fermera.",
        "Nicht synchronisierte Eingaben, Fotos, Entwürfe und die PC-Verknüpfung werden von diesem Telefon gelöscht. Die Daten auf dem PC und im Online-Konto werden nicht gelöscht. Die App wird geschlossen.",
        "I dati non sincronizzati, le foto, le bozze e il collegamento al PC saranno eliminati da questo telefono. I dati sul PC e nell’account online non saranno eliminati. L’app si chiuderà.");
    new AlertDialog.Builder(activity)
        .setTitle(text(activity,
            "Effacer les données du téléphone ?",
            "Daten auf dem Telefon löschen?",
            "Eliminare i dati dal telefono?"))
        .setMessage(message)
        .setNegativeButton(text(activity, "Annuler", "Abbrechen", "Annulla"),
            (dialog, which) -> onCancel.run())
        .setOnCancelListener(dialog -> onCancel.run())
        .setPositiveButton(text(activity, "Effacer", "Löschen", "Elimina"), (dialog, which) -> {
          // Pending background work is cancelled before the wipe so no queued job runs against
          // data that is being removed.
          WorkManager.getInstance(activity).cancelAllWork();
          ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
          // A false return means the wipe did not start; the user is then given the manual path
          // through Android settings.
          if (!manager.clearApplicationUserData()) {
            onCancel.run();
            new AlertDialog.Builder(activity)
                .setMessage(text(activity,
                    "Effacement indisponible. Utilisez les réglages Android : Applications, Autoplan, Stockage, Effacer les données.",
                    "Löschen nicht verfügbar. Öffnen Sie Android-Einstellungen: Apps, Autoplan, Speicher, Daten löschen.",
                    "Eliminazione non disponibile. Apri le impostazioni Android: App, Autoplan, Memoria, Cancella dati."))
                .setPositiveButton("OK", null)
                .show();
          }
        })
        .show();
  }
}

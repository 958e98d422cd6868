// Part of the phone stand-in: Robolectric runs no page script, so this WebView shadow keeps every
// script the app hands the page (nativeReply, its events, mobileBack) for the phone to read.
package ch.pelsavia.pro.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptedWebView extends ShadowWebView {
  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    Phone.SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}

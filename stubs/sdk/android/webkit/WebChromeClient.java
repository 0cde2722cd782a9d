// Compile-only: the public SDK's shape of android.webkit.WebChromeClient, read by kotlinc alone (android-all
// also holds a hidden openFileChooser). Nothing compiles or packages it; the real class runs.
package android.webkit;

import android.net.Uri;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {}

    public void onReceivedTitle(WebView view, String title) {}

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        return false;
    }

    public abstract static class FileChooserParams {}
}

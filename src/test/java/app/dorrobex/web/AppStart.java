/*
 * Launches MainActivity as Android would, asks its WebViewClient to serve the URL the WebView
 * loaded, and prints that URL with the served MIME type and byte count. It asserts nothing and
 * only reports what a start produces. request builds a bare main-frame GET request, which
 * MainActivityTest reuses for both interception and navigation checks.
 */
package app.dorrobex.web;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host as Android does: {@code mvn -q test -Dtest=AppStart}. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        WebResourceResponse r = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, request(url));
        System.out.println("loaded: " + url);
        // available() on the served stream gives its byte count before anything is read.
        System.out.println("served: " + r.getMimeType() + ", " + r.getData().available() + " bytes");
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with no redirect, no gesture and null headers; the URL is the only
        // varying part.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}

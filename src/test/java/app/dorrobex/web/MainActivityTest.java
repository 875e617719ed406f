package app.dorrobex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("DorrobexNative");
    }

    static WebResourceResponse serve(MainActivity a, String url) {
        return client(a).shouldInterceptRequest(a.web, AppStart.request(url));
    }

    static WebViewClient client(MainActivity a) { return shadowOf(a.web).getWebViewClient(); }

    static String text(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void launchLoadsTheBundledPage() throws Exception {
        MainActivity a = launch();
        assertEquals("https://pages.example/", shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(shadowOf(a.web).getJavascriptInterface("DorrobexNative"));
        WebResourceResponse r = serve(a, "https://pages.example/");
        assertEquals("text/html", r.getMimeType());
        assertTrue(text(r.getData()).contains("window.__khImport"));
    }

    @Test
    public void savedCrashShowsOnceInTheBanner() {
        RuntimeEnvironment.getApplication().getSharedPreferences("kh_diag", 0).edit().putString("crash", "boom").commit();
        assertEquals(View.VISIBLE, launch().banner.getVisibility());
        assertTrue(launch().banner.getVisibility() == View.GONE);
    }

    @Test
    public void bundledPageServesOnlyItsHostAndFallsBackToIndex() throws Exception {
        MainActivity a = launch();
        WebResourceResponse r = serve(a, "https://pages.example/some/route");
        assertEquals("text/html", r.getMimeType());
        assertTrue(text(r.getData()).contains("<title>ختمتي</title>"));
        assertNull(serve(a, "https://other.example/index.html"));
    }
}

/*
 * Tests MainActivity as the WebView host of a bundled page. It covers serving the page from the
 * app, a one-time move of old stored data into the page's storage, the crash banner, recovery from
 * a lost renderer, reloading on scale drift, back handling, resizing after configuration changes,
 * permissions and the bridge calls for settings and diagnostics. The launch, bridge and serve
 * helpers are also used by the adhan and alert tests. bridge fetches the object the activity
 * registers as "DorrobexNative", and serve sends a request through the activity's WebViewClient.
 */
package app.dorrobex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        // Reads the stream to its end, so a response's data can be inspected only once.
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
        // A saved crash is shown in the banner on the first launch only. The second launch hides
        // the banner, so the saved crash is consumed.
        app().getSharedPreferences("kh_diag", 0).edit().putString("crash", "boom").commit();
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.banner.getVisibility());
        assertTrue(a.banner.getText().toString().contains("boom"));
        assertEquals(View.GONE, launch().banner.getVisibility());
    }

    @Test
    public void bundledPageServesOnlyItsHostAndFallsBackToIndex() throws Exception {
        MainActivity a = launch();
        // An unknown path on the page's host is answered with the index page. Another host gets
        // null, leaving the request to the WebView.
        WebResourceResponse r = serve(a, "https://pages.example/some/route");
        assertEquals("text/html", r.getMimeType());
        assertTrue(text(r.getData()).contains("<title>ختمتي</title>"));
        assertNull(serve(a, "https://other.example/index.html"));
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    @Test
    public void oldStorageIsMigratedOnce() throws Exception {
        // Builds the old RKStorage database with a catalystLocalStorage row whose value contains
        // "</script>".
        File f = app().getDatabasePath("RKStorage");
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("INSERT INTO catalystLocalStorage VALUES (?, ?)", new Object[]{"dorrobex2.v1", "{\"n\":\"</script>\"}"});
        db.close();
        MainActivity a = launch();
        // With old data present, the launch loads the __migrate path instead of the root.
        assertEquals("https://pages.example/__migrate", shadowOf(a.web).getLastLoadedUrl());
        String html = text(serve(a, "https://pages.example/__migrate").getData());
        // The served page sets each key with a JSON-quoted value in which "</" is written as
        // "<\/". This keeps the stored text from closing the page's script tag.
        assertTrue(html, html.contains("localStorage.setItem('dorrobex2.v1',\"{\\\"n\\\":\\\"<\\/script>\\\"}\")"));
        // The migrated flag makes the next launch load the root again, so the migration runs only
        // once.
        assertTrue(app().getSharedPreferences("kh", 0).getBoolean("migrated", false));
        assertEquals("https://pages.example/", shadowOf(launch().web).getLastLoadedUrl());
    }

    @Test
    public void otherHostsOpenOutsideTheWebView() {
        MainActivity a = launch();
        // Links on the page's own host stay in the WebView (false). Other hosts open through
        // ACTION_VIEW while the activity keeps running.
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, AppStart.request("https://pages.example/x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client(a).shouldOverrideUrlLoading(a.web, AppStart.request("https://other.example/a")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://other.example/a"), i.getData());
        assertFalse(a.isFinishing());
    }

    @Test
    public void rendererLossRebuildsTheWebViewFiveTimes() {
        MainActivity a = launch();
        // The first five renderer losses each destroy the old WebView, build a new one that loads
        // the root, and append the count "(i)" to the banner.
        for (int i = 1; i <= 5; i++) {
            WebView old = a.web;
            client(a).onRenderProcessGone(old, null);
            assertNotSame(old, a.web);
            assertTrue(shadowOf(old).wasDestroyCalled());
            assertEquals("https://pages.example/", shadowOf(a.web).getLastLoadedUrl());
            assertTrue(a.banner.getText().toString().endsWith("(" + i + ")"));
        }
        // The sixth loss leaves no WebView and shows a failure message in the banner. Back then
        // simply finishes.
        client(a).onRenderProcessGone(a.web, null);
        assertNull(a.web);
        assertEquals(View.VISIBLE, a.banner.getVisibility());
        assertTrue(a.banner.getText().toString().startsWith("توقف عرض الصفحة أكثر من مرة"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void scaleDriftIsRecordedAndReloadedAtMostEvery15s() {
        MainActivity a = launch();
        float d = a.getResources().getDisplayMetrics().density;
        // A 10% scale change causes no reload, while doubling reloads once and logs "scale: " in
        // the err diag. Halving right afterwards is ignored because a reload already happened
        // within 15 s.
        client(a).onScaleChanged(a.web, d, d * 1.1f);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(a.web).getReloadInvocations());
        client(a).onScaleChanged(a.web, d, d * 2f);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        assertTrue(app().getSharedPreferences("kh_diag", 0).getString("err", "").startsWith("scale: "));
        client(a).onScaleChanged(a.web, d, d * 0.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
    }

    @Test
    public void backFinishesUnlessThePageKeepsIt() {
        MainActivity a = launch();
        a.onBackPressed();
        // Back asks the page through window.__khBack. The callback receives the JSON-quoted
        // result: "1" keeps the activity and "0" finishes it.
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("window.__khBack"));
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void configurationChangeKeepsTheActivityAndResizesThePageTwice() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // After 1 s of main-looper time, "mark" shows whether later scripts have run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.web.evaluateJavascript("mark", null);
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity survives the change. It dispatches a resize at once and again 300 ms later:
        // after 299 ms "mark" is still the last script, and one more millisecond brings the second
        // resize.
        c.configurationChange(landscape);
        assertSame(a, c.get());
        String resize = "window.dispatchEvent(new Event('resize'))";
        assertEquals(resize, shadowOf(a.web).getLastEvaluatedJavascript());
        a.web.evaluateJavascript("mark", null);
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertEquals("mark", shadowOf(a.web).getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(resize, shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test
    public void pagePermissionsAskAndAnswerThePage() {
        MainActivity a = launch();
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> allowed[0] = allow;
        // Without location permission, the prompt requests fine location with code 7 and answers
        // the page only after the result arrives. Two denials give false.
        chrome.onGeolocationPermissionsShowPrompt("https://pages.example", cb);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(7, r.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, r.requestedPermissions[0]);
        assertNull(allowed[0]);
        a.onRequestPermissionsResult(7, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(allowed[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, the prompt answers true at once, without a new request.
        chrome.onGeolocationPermissionsShowPrompt("https://pages.example", cb);
        assertTrue(allowed[0]);

        String[] granted = new String[1];
        // An audio-capture request from the page grants that resource and asks Android for
        // RECORD_AUDIO.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://pages.example"); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] res) { granted[0] = res[0]; }
            public void deny() {}
        });
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationPermissionIsExplainedOnceThenAsked() {
        // `asked` is static and outlives a launch, so it is reset to let the explanation dialog
        // appear.
        MainActivity.asked = false;
        MainActivity a = launch();
        MainActivity.Bridge page = bridge(a);
        assertFalse(page.hasNotifPerm());
        page.requestNotifPerm();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the explanation requests POST_NOTIFICATIONS with code 8. A second request
        // shows no dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(8, r.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
        ShadowAlertDialog.reset();
        page.requestNotifPerm();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A denial shows a dialog whose positive button opens the app's notification settings.
        a.onRequestPermissionsResult(8, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        page.openNotifSettings();
        assertEquals(a.getPackageName(), shadowOf(a).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page.hasNotifPerm());
    }

    @Test
    public void batteryExemptionIsAskedOrToldAndSettingsScreensOpen() {
        MainActivity a = launch();
        MainActivity.Bridge page = bridge(a);
        // When not yet exempt, askBattery opens the exemption request for this package. Once
        // exempt, it only shows a toast and starts nothing.
        assertFalse(page.batteryIgnored());
        page.askBattery();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:app.dorrobex.quran", i.getDataString());
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertTrue(page.batteryIgnored());
        page.askBattery();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("الاستثناء مفعّل بالفعل.", ShadowToast.getTextOfLatestToast());
        page.openSoundSettings();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        page.openDndSettings();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void diagnosticsReportAlertsErrorsAndSound() throws Exception {
        MainActivity a = launch();
        MainActivity.Bridge page = bridge(a);
        // Before any alert has arrived, the report says so.
        assertTrue(page.diag().contains("لم يصل أي تنبيه بعد"));
        // A delivered ALERT and a logged error appear in the report. The error line reads "tag:
        // exception toString".
        new AlarmReceiver().onReceive(a, new Intent("app.dorrobex.ALERT").putExtra("ti", "الظهر").putExtra("b", "x"));
        a.diagErr("test", new Exception("bad"));
        String d = page.diag();
        assertTrue(d, d.startsWith("أندرويد ") && d.contains("آخر تنبيه وصل: ") && d.contains("خطأ: test: java.lang.Exception: bad"));
        // After beepTest, soundDiag reports the alarm volume at its maximum, the beep line with "
        // vol=", the default advol of 100 and a non-empty last-fired entry.
        page.beepTest();
        JSONObject o = new JSONObject(page.soundDiag());
        assertEquals(o.getInt("alarmMax"), o.getInt("alarm"));
        assertTrue(o.getString("beep").contains(" vol="));
        assertEquals(100, o.getInt("advol"));
        assertFalse(o.getString("fired").isEmpty());
        assertTrue(page.hasAdhan());
        assertTrue(page.hasWidget());
    }
}

/*
 * Tests the scheduled alerts, the ongoing status notification and the home-screen prayer widget,
 * all driven through the bridge of a freshly launched MainActivity. Alarms are found by
 * PendingIntent request code. List entries use their index, while 99998, 99999 and 99997 are the
 * rearm, test-alert and status-tick alarms as these tests use them; the widget tick is found by
 * its action instead. Firing an alarm and idling the main looper delivers it to the app's
 * receiver. Widget tests build days of six times around local midnight and read the view the
 * shadow widget manager renders.
 */
package app.dorrobex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import app.dorrobex.quran.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    Application app;
    ShadowAlarmManager alarms;
    MainActivity.Bridge page;
    long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        page = MainActivityTest.bridge(MainActivityTest.launch());
        // Captured once so that each entry time is an offset from the same instant.
        now = System.currentTimeMillis();
    }

    /**
     * "a" 1 makes the fired alert start AdhanService; 0 posts a plain notification.
     */
    static JSONObject entry(long t, String ti, int a) throws Exception {
        return new JSONObject().put("t", t).put("ti", ti).put("b", "حان الوقت").put("a", a);
    }

    /**
     * Returns the first scheduled alarm with that code, or null, which the tests use to assert an
     * alarm is absent.
     */
    ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm s : alarms.getScheduledAlarms())
            if (shadowOf(s.operation).getRequestCode() == requestCode) return s;
        return null;
    }

    Notification notification(int id) { return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(id); }

    /**
     * Idling the main looper lets the broadcast from the fired alarm run before the test looks at
     * its effects.
     */
    void fire(ScheduledAlarm s) { alarms.fireAlarm(s); ShadowLooper.idleMainLooper(); }

    @Test
    public void scheduleReplacesTheListAndArmsFutureEntries() throws Exception {
        // The first list arms codes 0 to 2. The second list replaces it, so code 2 is cancelled,
        // and code 0 is not armed because its entry is in the past.
        page.schedule(new JSONArray().put(entry(now + 60000, "a", 0)).put(entry(now + 70000, "b", 0)).put(entry(now + 80000, "c", 0)).toString());
        page.schedule(new JSONArray().put(entry(now - 60000, "الفجر", 0)).put(entry(now + 3600000, "الظهر", 1)).toString());
        assertNull(alarm(0));
        assertNull(alarm(2));
        assertEquals(now + 3600000, alarm(1).triggerAtTime);
        Intent i = shadowOf(alarm(1).operation).getSavedIntent();
        assertEquals("الظهر", i.getStringExtra("ti"));
        assertTrue(i.getBooleanExtra("a", false));
        Calendar c = Calendar.getInstance();
        // Alarm 99998 is set to 00:10 local time, at its next occurrence within one day.
        c.setTimeInMillis(alarm(99998).triggerAtTime);
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, c.get(Calendar.MINUTE));
        assertTrue(alarm(99998).triggerAtTime > now && alarm(99998).triggerAtTime <= now + 86400000L);
    }

    @Test
    public void firedAlertPostsItsNotificationOrStartsTheAdhan() throws Exception {
        page.schedule(new JSONArray().put(entry(now + 60000, "العصر", 0)).put(entry(now + 70000, "المغرب", 1)).toString());
        // Entry 0 with "a" 0 posts notification 1000, its index added to 1000. Entry 1 with "a" 1
        // starts the adhan instead and posts nothing under 1001.
        fire(alarm(0));
        Notification n = notification(1000);
        assertEquals("العصر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("حان الوقت", n.extras.getString(Notification.EXTRA_TEXT));
        fire(alarm(1));
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("المغرب", svc.getStringExtra("ti"));
        assertNull(notification(1001));
    }

    @Test
    public void rearmAndBootArmTheSavedAlertsAgain() throws Exception {
        page.schedule(new JSONArray().put(entry(now + 60000, "العشاء", 0)).toString());
        page.setStatusNotif(true, new JSONArray().put(new JSONObject().put("t", now + 60000).put("n", "العشاء")).toString());
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        // Clearing alarms and notifications reproduces the state after a reboot, before
        // BootReceiver runs.
        ShadowAlarmManager.reset();
        ((NotificationManager) app.getSystemService(NotificationManager.class)).cancelAll();
        // Boot re-arms saved entry 0, reposts the status notification and redraws the widget. With
        // no widget data, the widget's day line shows the app title.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(now + 60000, alarm(0).triggerAtTime);
        assertNotNull(notification(StatusNotif.NID));
        assertEquals("ختمتي", ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.day)).getText().toString());

        page.schedule(new JSONArray().put(entry(now + 60000, "العشاء", 0)).toString());
        // The rearm alarm is kept and the schedule cleared. Firing it must re-arm entry 0 from
        // storage and arm 99998 again for the next night.
        ScheduledAlarm rearm = alarm(99998);
        alarms.getScheduledAlarms().clear();
        fire(rearm);
        assertEquals(now + 60000, alarm(0).triggerAtTime);
        assertNotNull(alarm(99998));
    }

    @Test
    public void testAlertArmsAlarm99999AndReportsTheState() throws Exception {
        page.schedule(new JSONArray().put(entry(now + 60000, "الظهر", 0)).toString());
        // testIn(30) arms 99999 about 30 s ahead without the adhan. The returned message reports
        // the delay, the notification permission as off and one scheduled alert.
        String msg = page.testIn(30);
        ScheduledAlarm s = alarm(99999);
        assertTrue(Math.abs(s.triggerAtTime - (now + 30000)) < 5000);
        assertFalse(shadowOf(s.operation).getSavedIntent().getBooleanExtra("a", true));
        assertTrue(msg, msg.contains("بعد 30 ثانية") && msg.contains("إذن الإشعارات: غير مفعّل") && msg.contains("تنبيهات مجدولة: 1."));
        // With the second argument true, the test alert carries the adhan flag and its own title.
        assertTrue(page.testIn(5, true).startsWith("تم ضبط أذان تجريبي بعد 5 ثانية"));
        assertTrue(shadowOf(alarm(99999).operation).getSavedIntent().getBooleanExtra("a", false));
        assertEquals("تجربة الأذان", shadowOf(alarm(99999).operation).getSavedIntent().getStringExtra("ti"));
    }

    @Test
    public void statusNotificationNamesTheNextEntryAndMovesOn() throws Exception {
        // The first entry is 1.5 s ahead. The tick alarm 99997 is armed 2000 ms after it, at first
        // + 2000.
        long first = System.currentTimeMillis() + 1500;
        page.setStatusNotif(true, new JSONArray()
            .put(new JSONObject().put("t", first).put("n", "الظهر"))
            .put(new JSONObject().put("t", now + 3600000).put("n", "العصر")).toString());
        assertTrue(page.getStatusNotif());
        Notification n = notification(StatusNotif.NID);
        assertEquals("الصلاة القادمة: الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        ScheduledAlarm tick = alarm(99997);
        assertEquals(first + 2000, tick.triggerAtTime);
        // Sleeps until the first entry has passed by 100 ms. The fired tick should then name the
        // next entry.
        Thread.sleep(Math.max(0, first + 100 - System.currentTimeMillis()));
        fire(tick);
        assertEquals("الصلاة القادمة: العصر", notification(StatusNotif.NID).extras.getString(Notification.EXTRA_TITLE));
        // Disabling removes both the notification and its tick alarm.
        page.setStatusNotif(false, "[]");
        assertFalse(page.getStatusNotif());
        assertNull(notification(StatusNotif.NID));
        assertNull(alarm(99997));
    }

    @Test
    public void statusNotificationGoesWhenNoEntryIsLeftAndKeepsABadList() throws Exception {
        // When every entry is past, no notification is posted. A list that isn't JSON is recorded
        // under statusErr instead of failing.
        page.setStatusNotif(true, new JSONArray().put(new JSONObject().put("t", now - 1000).put("n", "الفجر")).toString());
        assertNull(notification(StatusNotif.NID));
        page.setStatusNotif(true, "not json");
        assertNotNull(app.getSharedPreferences("kh_diag", 0).getString("statusErr", null));
    }

    // ---- widget ----

    static long midnight(int days) {
        // Local midnight, shifted by `days` whole days.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /**
     * Needs at least six times. They are stored under PrayerWidget.KEYS in order, with "h" holding
     * the Hijri text.
     */
    static JSONObject day(long... t) throws Exception {
        JSONObject d = new JSONObject().put("h", "1 رمضان");
        for (int i = 0; i < 6; i++) d.put(PrayerWidget.KEYS[i], t[i]);
        return d;
    }

    View widget(JSONArray days) {
        // The widget is created before the data is sent so that the update reaches it.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        page.setWidgetData(days.toString());
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    static TextView text(View v, int id) { return v.findViewById(id); }

    ScheduledAlarm tick() {
        for (ScheduledAlarm s : alarms.getScheduledAlarms())
            if (PrayerWidget.TICK.equals(shadowOf(s.operation).getSavedIntent().getAction())) return s;
        return null;
    }

    @Test
    public void widgetShowsTodayAndCountsDownToTheNextPrayer() throws Exception {
        // Row 0 is already past and row 1 is the nearest future time. Yet row 2 (dhuhr, 20 minutes
        // ahead) becomes the countdown target and the only highlighted name, because row 1 is
        // never a target.
        long m = midnight(0), dhuhr = now + 1200000;
        View v = widget(new JSONArray().put(day(m + 1, now + 600000, dhuhr, now + 1800000, now + 2400000, now + 3000000)));
        Calendar c = Calendar.getInstance();
        // The day name is DAYS indexed by DAY_OF_WEEK - 1 (Sunday is 1), and the Gregorian line is
        // the day of the month followed by the MONTHS name.
        assertEquals(PrayerWidget.DAYS[c.get(Calendar.DAY_OF_WEEK) - 1], text(v, R.id.day).getText().toString());
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + " " + PrayerWidget.MONTHS[c.get(Calendar.MONTH)], text(v, R.id.greg).getText().toString());
        assertEquals("1 رمضان", text(v, R.id.hij).getText().toString());
        assertEquals(PrayerWidget.hm(dhuhr), text(v, R.id.t2).getText().toString());
        assertEquals("الظهر", text(v, R.id.n2).getText().toString());
        assertEquals(0xFFFFD54F, text(v, R.id.n2).getCurrentTextColor());
        assertEquals(0xFFD9CCFF, text(v, R.id.n1).getCurrentTextColor());
        Chronometer cd = v.findViewById(R.id.cd);
        assertEquals(View.VISIBLE, cd.getVisibility());
        assertTrue(cd.isCountDown());
        assertTrue(cd.getFormat().startsWith("باقي على الظهر"));
        assertEquals(View.GONE, v.findViewById(R.id.msg).getVisibility());
        // The next tick comes 1.5 s after the target time, but no later than 5 s past the next
        // midnight.
        assertEquals(Math.min(dhuhr + 1500, midnight(1) + 5000), tick().triggerAtTime, 1000);
    }

    @Test
    public void widgetCountsDownToTomorrowsFajrNeverToSunrise() throws Exception {
        long m = midnight(0);
        // Every time today except row 1 is just after midnight, so only row 1 lies ahead. The
        // countdown skips it and targets row 0 of tomorrow's day, with a format marking tomorrow,
        // and leaves rows 0 and 1 in the normal colour.
        View v = widget(new JSONArray().put(day(m + 1, now + 600000, m + 2, m + 3, m + 4, m + 5))
            .put(day(midnight(1) + 1, 0, 0, 0, 0, 0)));
        Chronometer cd = v.findViewById(R.id.cd);
        assertEquals("باقي على الفجر (غدًا)  %s", cd.getFormat());
        assertEquals(0xFFD9CCFF, text(v, R.id.n1).getCurrentTextColor());
        assertEquals(0xFFD9CCFF, text(v, R.id.n0).getCurrentTextColor());
    }

    @Test
    public void widgetWithoutTodayShowsEmptyRowsAndTheMessage() throws Exception {
        // Only a day three days old is given. The rows show "--:--", the message replaces the
        // countdown and the tick comes about an hour later, or just after midnight if that is
        // sooner.
        View v = widget(new JSONArray().put(day(midnight(-3) + 1, 0, 0, 0, 0, 0)));
        assertEquals("--:--", text(v, R.id.t0).getText().toString());
        assertEquals("ختمتي", text(v, R.id.day).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.msg).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.cd).getVisibility());
        assertEquals(Math.min(now + 3600000L, midnight(1) + 5000), tick().triggerAtTime, 5000);
    }

    @Test
    public void widgetBroadcastsRefreshAndPinAsksTheLauncher() throws Exception {
        View v = widget(new JSONArray());
        alarms.getScheduledAlarms().clear();
        // A time change makes the widget rearm its tick and redraw even with an empty day list.
        new PrayerWidget().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNotNull(tick());
        assertEquals("--:--", text(v, R.id.t5).getText().toString());
        // pinWidget answers "no" until the launcher reports pin support, then "ok".
        assertEquals("no", page.pinWidget());
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        assertEquals("ok", page.pinWidget());
    }
}

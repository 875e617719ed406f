/*
 * Drives a home-screen widget that lists six stored times for today and counts down to the next
 * prayer. setData saves a JSON array of day objects under "kh_widget", and refresh picks today's
 * and tomorrow's entries by the local date of their "fajr" time, fills one RemoteViews and pushes
 * it to every placed widget. Each refresh books one TICK broadcast through arm. onReceive calls
 * refresh again on that tick or on clock, date and time-zone changes, so the display moves on
 * after each prayer and at midnight.
 */
package app.dorrobex.web;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import app.dorrobex.quran.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ساعة المواقيت: تعرض مواقيت اليوم المحفوظة ({@link #setData}) مع عدّاد تنازلي (Chronometer)
 * للصلاة التالية يُعدّ لنفسه بلا بثّ دوري.
 * التحديث: منبّه عند (الصلاة التالية + 1.5 ث) أو عند ~00:00:05 من اليوم التالي، أيهما أقرب.
 */
public class PrayerWidget extends AppWidgetProvider {
    static final String PREF = "kh_widget";
    static final String TICK = "app.dorrobex.WIDGET_TICK";
    /**
     * KEYS and NAMES are parallel: index i gives the stored field and the label for row i. Index 1
     * is sunrise, which is shown but never counted down to.
     */
    static final String[] KEYS  = {"fajr","sunrise","dhuhr","asr","maghrib","isha"};
    static final String[] NAMES = {"الفجر","الشروق","الظهر","العصر","المغرب","العشاء"};
    static final String[] DAYS  = {"الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"};
    static final String[] MONTHS = {"يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { refresh(ctx); }

    @Override
    public void onEnabled(Context ctx) { refresh(ctx); }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The superclass turns standard widget broadcasts into onUpdate and onEnabled calls; the
        // checks below add only the custom tick and clock changes.
        super.onReceive(ctx, intent);
        try {
            String a = intent == null ? null : intent.getAction();
            if (TICK.equals(a) || "android.intent.action.TIMEZONE_CHANGED".equals(a)
                    || "android.intent.action.DATE_CHANGED".equals(a)
                    || "android.intent.action.TIME_SET".equals(a)) refresh(ctx);
        } catch (Throwable e) { diag(ctx, e); }
    }

    static void diag(Context ctx, Throwable e) {
        try { ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE).edit().putString("widgetErr", String.valueOf(e)).apply(); } catch (Throwable ignored) {}
    }

    static String two(int n) { return n < 10 ? ("0" + n) : String.valueOf(n); }

    static String hm(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        // Twelve-hour clock without AM or PM: 13:05 shows as 01:05 and 00:30 as 12:30.
        int h = c.get(Calendar.HOUR_OF_DAY) % 12; if (h == 0) h = 12;
        return two(h) + ":" + two(c.get(Calendar.MINUTE));
    }
    static String dayKey(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        // Month is made 1-based and no part is zero-padded; the key serves only to compare two
        // timestamps by local calendar day.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    static int id(String p, int i) {
        // "n" selects the name views and any other prefix the time views; i must be 0 to 5.
        if (p.equals("n")) { int[] v = {R.id.n0,R.id.n1,R.id.n2,R.id.n3,R.id.n4,R.id.n5}; return v[i]; }
        int[] v = {R.id.t0,R.id.t1,R.id.t2,R.id.t3,R.id.t4,R.id.t5}; return v[i];
    }

    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
            // With no widget placed, nothing is drawn and no tick is booked, so ticks stop until
            // onEnabled or onUpdate runs again.
            if (ids == null || ids.length == 0) return;
            long now = System.currentTimeMillis();

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            v.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(ctx, 5, open, fl));
            // ضبط الأسماء والألوان الافتراضية لكل الصفوف (ثم تُبرَز الصلاة التالية)
            for (int i = 0; i < 6; i++) {
                v.setTextViewText(id("n", i), NAMES[i]);
                v.setTextColor(id("n", i), Color.parseColor("#D9CCFF"));
                v.setTextColor(id("t", i), Color.parseColor("#FFFFFF"));
            }

            JSONObject today = null, tomorrow = null;
            try {
                JSONArray arr = new JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("days", "[]"));
                String tk = dayKey(now), nk = dayKey(now + AlarmManager.INTERVAL_DAY);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject d = arr.getJSONObject(i);
                    // Days are matched by the local date of their fajr time; a later entry with
                    // the same date overwrites an earlier one.
                    String k = dayKey(d.getLong("fajr"));
                    if (k.equals(tk)) today = d; else if (k.equals(nk)) tomorrow = d;
                }
            } catch (Throwable ignored) {}
            if (today == null) {
                v.setTextViewText(R.id.day, "ختمتي"); v.setTextViewText(R.id.hij, ""); v.setTextViewText(R.id.greg, "");
                for (int i = 0; i < 6; i++) v.setTextViewText(id("t", i), "--:--");
                v.setViewVisibility(R.id.cd, View.GONE); v.setViewVisibility(R.id.msg, View.VISIBLE);
                v.setTextViewText(R.id.msg, "افتح ختمتي مرة لتحديث المواقيت");
                // Without today's data the widget retries in an hour, or at the next midnight tick
                // if that is sooner.
                push(ctx, mgr, ids, v); arm(ctx, now + AlarmManager.INTERVAL_HOUR); return;
            }

            Calendar tc = Calendar.getInstance();
            // DAY_OF_WEEK starts at 1 for Sunday, hence the minus 1; MONTH is already 0-based.
            // Both come from the current clock, not the stored day.
            v.setTextViewText(R.id.day, DAYS[tc.get(Calendar.DAY_OF_WEEK) - 1]);
            v.setTextViewText(R.id.greg, tc.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[tc.get(Calendar.MONTH)]);
            v.setTextViewText(R.id.hij, today.optString("h", ""));

            int nextIdx = -1; long nextTs = 0; boolean nextTomorrow = false;
            for (int i = 0; i < 6; i++) {
                long p = today.getLong(KEYS[i]);
                v.setTextViewText(id("t", i), hm(p));
                // Picks the first time after now, skipping sunrise; at 14:00 with asr at 15:30 and
                // dhuhr already past, index 3 is chosen.
                if (i != 1 && nextIdx < 0 && p > now) { nextIdx = i; nextTs = p; }
            }
            // After isha the countdown moves to tomorrow's fajr, if that day is stored.
            if (nextIdx < 0 && tomorrow != null) { nextIdx = 0; nextTs = tomorrow.getLong("fajr"); nextTomorrow = true; }
            if (nextIdx < 0 || nextTs <= now) {
                v.setViewVisibility(R.id.cd, View.GONE); v.setViewVisibility(R.id.msg, View.VISIBLE);
                v.setTextViewText(R.id.msg, "افتح ختمتي لتحديث المواقيت");
                arm(ctx, now + AlarmManager.INTERVAL_HOUR);
            } else {
                if (!nextTomorrow) {
                    v.setTextColor(id("n", nextIdx), Color.parseColor("#FFD54F"));
                    v.setTextColor(id("t", nextIdx), Color.parseColor("#FFD54F"));
                }
                v.setViewVisibility(R.id.cd, View.VISIBLE); v.setViewVisibility(R.id.msg, View.GONE);
                // The chronometer counts against elapsedRealtime, so the wall-clock gap is added
                // to it; with 90 minutes left the base is elapsedRealtime plus 5,400,000 ms, and
                // %s is filled with the remaining time.
                v.setChronometer(R.id.cd, SystemClock.elapsedRealtime() + (nextTs - now),
                        "باقي على " + NAMES[nextIdx] + (nextTomorrow ? " (غدًا)" : "") + "  %s", true);
                v.setChronometerCountDown(R.id.cd, true);
                // Waking 1.5 seconds after the prayer means that time is already past at the next
                // refresh, so the following prayer is chosen.
                arm(ctx, nextTs + 1500L);   // بعد تبديل الصلاة: أعِد الحساب
            }
            push(ctx, mgr, ids, v);
        } catch (Throwable e) { diag(ctx, e); }
    }

    static void push(Context ctx, AppWidgetManager mgr, int[] ids, RemoteViews v) {
        // A failure on one widget id is logged, and the remaining ids are still updated.
        for (int id : ids) { try { mgr.updateAppWidget(id, v); } catch (Throwable e) { diag(ctx, e); } }
    }

    static void arm(Context ctx, long at) {
        try {
            AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Calendar c5 = Calendar.getInstance();
            c5.add(Calendar.DATE, 1); c5.set(Calendar.HOUR_OF_DAY, 0); c5.set(Calendar.MINUTE, 0); c5.set(Calendar.SECOND, 5);
            // Example: at 23:00 with fajr tomorrow at 04:30, the tick fires at 00:00:05 so the new
            // day's row loads; the earlier of the two times always wins.
            long when = Math.min(at, c5.getTimeInMillis());
            Intent i = new Intent(ctx, PrayerWidget.class); i.setAction(TICK);
            int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The fixed request code 6 and the same TICK intent mean each call replaces the
            // pending tick rather than adding another.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 6, i, fl);
            // دقيق (للوصول لثانية الانقضاء) مع بديل غير دقيق لو الصلاحية الدقيقة مسحوبة
            boolean exact; try { exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || al.canScheduleExactAlarms(); } catch (Throwable e) { exact = false; }
            // RTC, unlike RTC_WAKEUP, does not wake the device; a missed tick is delivered when it
            // next wakes.
            if (exact) al.setExactAndAllowWhileIdle(AlarmManager.RTC, when, pi);
            else al.setAndAllowWhileIdle(AlarmManager.RTC, when, pi);
        } catch (Throwable e) { diag(ctx, e); }
    }

    /** يحفظ مواقيت الأيام (JSON) ويحدّث الساعة فورًا. */
    static void setData(Context ctx, String json) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("days", json).apply();
        // apply updates the in-memory preferences at once, so refresh already reads the new list.
        refresh(ctx);
    }
}

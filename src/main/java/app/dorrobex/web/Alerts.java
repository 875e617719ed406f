/*
 * Stores a JSON list of timed alerts in the "kh_alerts" preferences and books one AlarmManager
 * broadcast to AlarmReceiver per future entry, using the entry's list position as the
 * PendingIntent request code. replace swaps the list after cancelling the old alarms, armAll books
 * the list, and scheduleRearm adds a daily 00:10 broadcast whose handler calls armAll and
 * scheduleRearm again. Each entry holds "t" in epoch milliseconds, "ti" and "b" text, and an
 * optional "a" equal to 1 for adhan alerts.
 */
package app.dorrobex.web;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alerts {
    static final String PREF = "kh_alerts";

    static PendingIntent pi(Context ctx, int id, String ti, String b) {
        return pi(ctx, id, ti, b, false);
    }

    /**
     * Android matches PendingIntents by request code and intent without comparing extras, so a
     * null title gives a bare intent that still matches the booked alarm; replace relies on this
     * to cancel by index. FLAG_UPDATE_CURRENT lets a new booking overwrite the stored extras.
     */
    static PendingIntent pi(Context ctx, int id, String ti, String b, boolean adhan) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction("app.dorrobex.ALERT");
        if (ti != null) { i.putExtra("ti", ti); i.putExtra("b", b); i.putExtra("id", id); i.putExtra("a", adhan); }
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(ctx, id, i, flags);
    }

    static void replace(Context ctx, String json) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // إلغاء التنبيهات القديمة
        try {
            JSONArray old = new JSONArray(p.getString("list", "[]"));
            // Cancels request codes 0 up to the old length minus 1, so alarms booked from the
            // previous list are dropped before the new list reuses those codes.
            for (int i = 0; i < old.length(); i++) al.cancel(pi(ctx, i, null, null));
        } catch (Throwable ignored) {}
        p.edit().putString("list", json).apply();
        armAll(ctx);
        scheduleRearm(ctx);
    }

    /** يضبط المنبهات المحفوظة التي لم يحن وقتها بعد، بدقّة إن كان ذلك مسموحًا. */
    static void armAll(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        try {
            JSONArray arr = new JSONArray(p.getString("list", "[]"));
            boolean exact = false;
            // Below Android S exact alarms need no permission; from S on the permission check
            // decides, and a throw leaves the inexact path.
            try { exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || al.canScheduleExactAlarms(); } catch (Throwable ignored) {}
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long t = o.getLong("t");
                // Past entries are skipped but keep their index, so request codes stay aligned
                // with list positions.
                if (t <= now) continue;
                // A missing "t", "ti" or "b" throws, and the outer catch then stops booking the
                // remaining entries.
                PendingIntent pi = pi(ctx, i, o.getString("ti"), o.getString("b"), o.optInt("a", 0) == 1);
                try {
                    if (exact) al.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                    else       al.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                } catch (Throwable ex) {
                    // If the idle-allowed call throws, a plain alarm is tried as a last resort.
                    try { al.set(AlarmManager.RTC_WAKEUP, t, pi); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignore) {}
    }

    /** يجدول تجديدًا يوميًّا (00:10) لإعادة ضبط المنبهات. */
    static void scheduleRearm(Context ctx) {
        try {
            AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, AlarmReceiver.class); i.setAction("app.dorrobex.REARM");
            int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 99998, i, fl);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 10); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            // Example: at 23:00 today's 00:10 has passed, so the alarm goes to 00:10 tomorrow; at
            // 00:05 it stays today. Request code 99998 with FLAG_UPDATE_CURRENT replaces any
            // earlier rearm instead of stacking another.
            if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
            al.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } catch (Throwable ignored) {}
    }

    static int count(Context ctx) {
        try {
            JSONArray a = new JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("list", "[]"));
            long now = System.currentTimeMillis(); int c = 0;
            // Counts only entries still in the future; a parse error gives 0.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("t") > now) c++;
            return c;
        } catch (Throwable e) { return 0; }
    }

    /** تنبيه تجريبي بعد عدد من الثواني. audible=true يجرّب الأذان. */
    static void test(Context ctx, int seconds, boolean audible) {
        try { test0(ctx, seconds, audible); }
        catch (Throwable e) { try { ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE).edit().putString("testErr", String.valueOf(e)).apply(); } catch (Throwable ignored) {} }
    }
    static void test0(Context ctx, int seconds, boolean audible) {
        AlarmManager al = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by 1000L keeps large second counts from overflowing int.
        long when = System.currentTimeMillis() + seconds * 1000L;
        String ti = audible ? "تجربة الأذان" : "تنبيه تجريبي من ختمتي";
        String b  = "التنبيهات شغّالة تمام";
        // Request code 99999 keeps the test alarm apart from list entries, which use their
        // indices.
        PendingIntent pi = pi(ctx, 99999, ti, b, audible);
        boolean exact = false;
        try { exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || al.canScheduleExactAlarms(); } catch (Throwable ignored) {}
        if (!exact) al.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        else        al.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
    }

}

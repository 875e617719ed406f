/*
 * Keeps an ongoing status-bar notification that counts down to the next prayer, taken from a JSON
 * list saved in preferences, and re-arms an alarm so the notification can be rebuilt after each
 * prayer passes. set() stores the on flag and the list, then calls refresh(). refresh() reads both
 * back, picks the first entry whose time "t" is still in the future, posts the notification, and
 * schedules the broadcast from pi() two seconds after that time. Any failure is recorded as text
 * under "statusErr" in a separate preferences file.
 */
package app.dorrobex.web;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** إشعار الصلاة المستمر شريط الحالة + التحديث التلقائي بعد كل صلاة. */
public class StatusNotif {
    static final String PREF = "kh_status";
    static final String CH = "dorrobex_status";
    /**
     * A fixed id means each refresh replaces the same notification, and cancel(NID) removes it.
     */
    static final int NID = 4242;

    /** حفظ الحالة وتحديث الإشعار فوراً. */
    static void set(Context ctx, boolean on, String listJson) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
           .edit().putBoolean("on", on).putString("list", listJson != null ? listJson : "[]").apply();
        refresh(ctx);
    }

    static PendingIntent pi(Context ctx) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction("app.dorrobex.STATUS");
        // The fixed request code and action make every call build an equal PendingIntent, so a new
        // alarm replaces the previous one and am.cancel(pi(ctx)) matches it.
        return PendingIntent.getBroadcast(ctx, 99997, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** يحسب أقرب صلاة قادمة، يرسم الإشعار ويضبط المؤقت للصلاة بعدها. */
    static void refresh(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (nm == null) return;
            if (!prefs.getBoolean("on", false)) {
                nm.cancel(NID);
                try { am.cancel(pi(ctx)); } catch (Throwable ignored) {}
                return;
            }

            long now = System.currentTimeMillis();
            String nextName = null;
            long nextTime = 0;
            JSONArray arr = new JSONArray(prefs.getString("list", "[]"));
            // The loop takes the first entry later than now and stops, so the list must be in
            // ascending time order. For example, with [{t:1000},{t:5000}] and now=2000, the loop
            // picks 5000.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long t = o.getLong("t");
                if (t > now) { nextName = o.getString("n"); nextTime = t; break; }
            }
            // When no prayer is left, the notification is removed and no alarm is set, so updates
            // stop until set() is called again.
            if (nextName == null) { nm.cancel(NID); return; }

            // رسم الإشعار
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CH, "الصلاة القادمة",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, CH)
                    : new Notification.Builder(ctx);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.setContentIntent(PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            String when = new SimpleDateFormat("h:mm a", new Locale("ar")).format(new Date(nextTime));
            b.setContentTitle("الصلاة القادمة: " + nextName)
             .setContentText(when + " (متبقي)")
             .setOngoing(true).setOnlyAlertOnce(true);
            // موقّت عكسي حي حتى وقت الصلاة القادمة
            b.setWhen(nextTime).setShowWhen(true);
            // With the countdown chronometer, the shown time counts down live to nextTime, the
            // value given to setWhen.
            b.setUsesChronometer(true);
            b.setChronometerCountDown(true);
            int icon = ctx.getApplicationInfo().icon;
            // Falls back to a system icon when the app info has no icon, since a notification
            // needs a small icon.
            b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info);
            nm.notify(NID, b.build());

            // تحديث بعد الصلاة القادمة بثانيتين؛ أخطاء الجدولة تُتجاهل
            try {
                // The two-second margin makes now exceed nextTime when the alarm fires. For a
                // prayer at T, a refresh at T+2000 skips it and picks the following entry.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime + 2000L, pi(ctx));
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            try {
                ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE)
                   .edit().putString("statusErr", String.valueOf(e)).apply();
            } catch (Throwable ignored) {}
        }
    }
}

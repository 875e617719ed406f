/*
 * Handles every broadcast sent to this receiver. A status action only refreshes the persistent
 * notification, a rearm action books the stored alerts and the next daily rearm again, and any
 * other intent is treated as an alert built by Alerts.pi. An alert flagged "a" is handed to
 * AdhanService as a started service; if starting it throws, or the flag is off, a high-priority
 * notification is posted instead. Stages write timestamps or errors into the "kh_diag" preferences
 * so failures can be read back later, and exceptions are swallowed so the broadcast does not
 * crash.
 */
package app.dorrobex.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    static final String CH = "dorrobex";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // تحديث الإشعار الدائم
        if (intent != null && "app.dorrobex.STATUS".equals(intent.getAction())) {
            StatusNotif.refresh(ctx);
            return;
        }
        // تجديد يومي (00:10) للمنبهات المحفوظة
        if (intent != null && "app.dorrobex.REARM".equals(intent.getAction())) {
            // Rearming here keeps the daily chain going: scheduleRearm books the next 00:10
            // broadcast, which comes back into this same branch.
            try { Alerts.armAll(ctx); Alerts.scheduleRearm(ctx); } catch (Throwable ignored) {}
            try { StatusNotif.refresh(ctx); } catch (Throwable ignored) {}
            return;
        }
        try {
            // These extras come from Alerts.pi, which attaches them only when a title is given; an
            // intent without "ti" is dropped on the next line.
            String ti = intent.getStringExtra("ti");
            String b  = intent.getStringExtra("b");
            int id = intent.getIntExtra("id", 0);
            if (ti == null) return;
            // تشخيص: تسجيل أن المنبه أُطلق فعلاً
            try { ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE).edit()
                    .putLong("fired", System.currentTimeMillis())
                    .putString("firedTitle", ti).apply(); } catch (Throwable ignored) {}

            // الأذان عبر خدمة في المقدمة؛ عند تعذّر تشغيلها يُعرض إشعار عادي
            if (intent.getBooleanExtra("a", false)) {
                try {
                    ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE).edit()
                            .putString("adhanTry", new SimpleDateFormat("HH:mm:ss").format(new Date())).apply();
                    Intent svc = new Intent(ctx, AdhanService.class);
                    svc.putExtra("ti", ti); svc.putExtra("b", b);
                    // From Android O on, a background start needs startForegroundService.
                    // Returning here skips the plain notification below, so the alert is not shown
                    // twice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc); else ctx.startService(svc);
                    return;
                } catch (Throwable e) {
                    try { ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE).edit().putString("adhanErr", "start " + e).apply(); } catch (Throwable ignored) {}
                }
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    nm.createNotificationChannel(new NotificationChannel(CH, "تنبيهات ختمتي",
                            NotificationManager.IMPORTANCE_HIGH));
                } catch (Throwable ignored) {}
                try {
                    // قناة الأذان بلا صوت
                    NotificationChannel adh = new NotificationChannel("adhan", "الأذان", NotificationManager.IMPORTANCE_HIGH);
                    adh.setSound(null, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    nm.createNotificationChannel(adh);
                } catch (Throwable ignored) {}
                // Adhan alerts that reach this point went through the failed service start and use
                // the silent "adhan" channel; all others use the general channel.
                String ch = intent.getBooleanExtra("a", false) ? "adhan" : CH;
                nb = new Notification.Builder(ctx, ch);
            } else {
                nb = new Notification.Builder(ctx);
                try { nb.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL); } catch (Throwable ignored) {}
            }
            // عند الضغط على الإشعار يُفتح التطبيق
            try {
                Intent openIt = new Intent(ctx, MainActivity.class);
                openIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Recent Android versions require a PendingIntent to state its mutability. Request
                // code 0 with FLAG_UPDATE_CURRENT means every notification shares one open-app
                // intent.
                int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                nb.setContentIntent(PendingIntent.getActivity(ctx, 0, openIt, fl));
            } catch (Throwable ignored) {}
            nb.setContentTitle(ti).setContentText(b).setAutoCancel(true);
            // أيقونة صغيرة صحيحة وإلا فلن يظهر الإشعار إطلاقًا
            int icon = ctx.getApplicationInfo().icon;
            nb.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info);
            // Offsetting by 1000 gives each alert index its own notification id; index 3 posts as
            // 1003, and a later alert with the same index replaces that notification.
            nm.notify(id + 1000, nb.build());
        } catch (Throwable e) {
            try { ctx.getSharedPreferences("kh_diag", Context.MODE_PRIVATE).edit().putString("recvErr", String.valueOf(e)).apply(); } catch (Throwable ignored) {}
        }
    }
}

package app.dorrobex.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُعيد ضبط التنبيهات والإشعار الدائم والودجت بعد إعادة التشغيل. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // armAll and scheduleRearm catch their own errors, so the calls below still run. The
        // reboot cleared the daily 00:10 rearm too, so it is booked again.
        Alerts.armAll(ctx);          // يعيد ضبط المنبهات المحفوظة
        Alerts.scheduleRearm(ctx);
        try { StatusNotif.refresh(ctx); } catch (Throwable ignored) {} // يعيد الإشعار الدائم بعد الإقلاع
        try { PrayerWidget.refresh(ctx); } catch (Throwable ignored) {} // يعيد الساعة بعد الإقلاع
    }
}

package app.dorrobex.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُعيد ضبط التنبيهات والإشعار الدائم والودجت بعد إعادة التشغيل. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // armAll catches its own errors, so the calls below still run.
        Alerts.armAll(ctx);          // يعيد ضبط المنبهات المحفوظة
        try { StatusNotif.refresh(ctx); } catch (Throwable ignored) {} // يعيد الإشعار الدائم بعد الإقلاع
        try { PrayerWidget.refresh(ctx); } catch (Throwable ignored) {} // يعيد الساعة بعد الإقلاع
    }
}

/*
 * Handles the periodic report alarm through the shared CellMonitor. When countConflicts is set and
 * both a uri and a carrier are known, it starts a report once at least 10 rows exist. It bumps
 * lastBand as the report number, logs an event describing the schedule and destinations read from
 * the brabevik preferences, starts the report service with that number as the part, and notifies
 * listeners. Otherwise it cancels the alarm that delivers it.
 */
package com.example.brabevik;

import app.brabevik.CellMonitor;
import app.brabevik.CellAnalysis2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class ReportAlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Context app = ctx.getApplicationContext();
        Intrinsics.checkNotNull(app);
        CellMonitor monitor = CellMonitor.getInstance(app);
        Uri uri = monitor.uri;
        String carrier = monitor.carrier;
        boolean active = monitor.countConflicts;
        Context context = monitor.context;
        if (active && uri != null && carrier != null) {
            int rowCount = monitor.rowCount;
            // 10 is the minimum row count; below it the alarm does nothing. The same variable
            // later carries the part number.
            int fileIndex = 10;
            if (rowCount >= fileIndex) {
                monitor.lastBand++;
                Intrinsics.checkNotNullParameter(context, "ctx");
                String prefsName = "brabevik";
                SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
                boolean driveEnabled = prefs.getBoolean("drive_on", false);
                String destinations = driveEnabled ? "PDF + Drive" : "PDF";
                int band = monitor.lastBand;
                String offValue = "off";
                String periodic = prefs.getString("report_schedule", "off");
                if (periodic == null) {
                    periodic = offValue;
                }
                // Any schedule value other than hourly or daily is shown as off. Example: band 3,
                // hourly, 120 rows and Drive on give "Scheduled report 3 · every hour · 120 rows ·
                // PDF + Drive".
                String scheduleText = periodic.equals("hourly") ? "every hour" : periodic.equals("daily") ? "every day" : offValue;
                String label = "Scheduled report " + band + " \u00b7 " + scheduleText + " \u00b7 " + monitor.rowCount + " rows \u00b7 " + destinations;
                monitor.recordEvent(label, true);
                int marker = ReportService.INIT_MARKER;
                String uriString = uri.toString();
                Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");
                fileIndex = monitor.lastBand;
                CellAnalysis2.startReportService(monitor.context, uriString, carrier, false, fileIndex);
                monitor.notifyChanged();
            }
        } else {
            // The check is on the monitor's context, not on ctx, and the cancel below uses that
            // context too.
            Intrinsics.checkNotNullParameter(context, "ctx");
            int slot = 11;
            try {
                AlarmManager am = context.getSystemService(AlarmManager.class);
                if (am != null) {
                    Intent intent2 = new Intent(context, ReportAlarmReceiver.class);
                    String action = "com.example.brabevik.PERIODIC_REPORT";
                    Intent adjustedIntent = intent2.setAction(action);
                    Intrinsics.checkNotNullExpressionValue(adjustedIntent, "setAction(...)");
                    // Request code 11, this receiver and the PERIODIC_REPORT action must all match
                    // the scheduled PendingIntent for cancel to remove the alarm.
                    int flags = 67108864 | 134217728;
                    PendingIntent pi = PendingIntent.getBroadcast(context, slot, adjustedIntent, flags);
                    Intrinsics.checkNotNullExpressionValue(pi, "getBroadcast(...)");
                    am.cancel(pi);
                }
            } catch (Exception exc) {
            }
        }
    }
}

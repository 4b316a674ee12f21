/*
 * Runs the monitoring session as a foreground location service around the CellMonitor returned by
 * getInstance. Each start command that is not the stop action creates the recording channel, posts
 * buildNotification's notification under id 1, turns monitoring on and schedules the ticker on the
 * main-thread handler 15 seconds ahead. The notification's Stop button sends the stop action back
 * to onStartCommand, which stores "notification" in the monitor's alertText and calls stopSelf.
 * onDestroy then cancels the ticker, passes that text to stopRecording as the reason and turns
 * monitoring off.
 */
package com.example.brabevik;

import tasks.TickRunnable;

import app.brabevik.CellMonitor;
import app.brabevik.ViewUtilsKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

public final class MonitorService extends Service {

    /**
     * Main-looper handler, so the ticker runs on the UI thread; onDestroy removes its pending
     * posts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TickRunnable notificationTicker = new TickRunnable(3, this);

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        MonitorService service = this;
        service.handler.removeCallbacks(service.notificationTicker);
        CellMonitor monitor = CellMonitor.getInstance(service);
        String reason = monitor.alertText;
        // With no reason stored by the stop action, an ordinary destruction is recorded as
        // service_destroyed.
        if (reason == null) {
            reason = "service_destroyed";
        }
        monitor.stopRecording(reason);
        monitor.setMonitoring(false);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent is treated as an ordinary start, not a stop.
        if (intent == null) {
            action = null;
        } else {
            action = intent.getAction();
        }
        if (Intrinsics.areEqual(action, "com.example.brabevik.STOP")) {
            CellMonitor.getInstance(this).alertText = "notification";
            stopSelf();
            return 2;
        }
        NotificationManager svc = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("brabevik_recording", "BrabeVik recording", 2);
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on every start is harmless.
        svc.createNotificationChannel(channel);
        Notification notification = buildNotification();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        CellMonitor.getInstance(this).setMonitoring(true);
        // Removing first keeps a single pending tick even when start commands repeat.
        handler.removeCallbacks(notificationTicker);
        handler.postDelayed(notificationTicker, 15000L);
        return 2;
    }

    public final Notification buildNotification() {
        CellMonitor monitor = CellMonitor.getInstance(this);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 67108864);
        Intent stopIntent = new Intent(this, MonitorService.class).setAction("com.example.brabevik.STOP");
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent, 67108864);
        Icon icon = Icon.createWithResource(this, android.R.drawable.ic_media_pause);
        String text = "Stop";
        // text holds the action title here and is reused below for the content line.
        Notification.Action.Builder builder = new Notification.Action.Builder(icon, text, stopPi);
        Notification.Action action = builder.build();
        Intrinsics.checkNotNullExpressionValue(action, "build(...)");
        Notification.Builder b = new Notification.Builder(this, "brabevik_recording").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("BrabeVik recording");
        boolean isBusy = monitor.updating;
        int rowCount = monitor.rowCount;
        // Example: 42 rows and carrier X give "Rows: 42  |  X"; while updating is true the line
        // warns NO DATA and still shows the row count.
        if (isBusy) {
            String inner = ViewUtilsKt.concatStringInt("NO DATA - check battery settings  |  rows: ", rowCount);
            text = inner;
        } else {
            String carrier = monitor.carrier;
            if (carrier == null) {
                carrier = "";
            }
            String inner = "Rows: " + rowCount + "  |  " + carrier;
            text = inner;
        }
        Notification.Builder builder1 = b.setContentText(text).setContentIntent(openPi).setOngoing(true).addAction(action);
        Notification notification = builder1.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }
}

package tasks;

import android.app.NotificationManager;

import com.example.brabevik.MonitorService;

/**
 * Runnable posted on the recording service's main-looper handler. Kind 3 refreshes the service's
 * notification and posts itself again.
 */
public final class TickRunnable implements Runnable {
    public final int kind;
    public final MonitorService service;

    public TickRunnable(int kind, MonitorService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
            default: {
                MonitorService service = this.service;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "this$0");
                // Notification id 1 is the one startForeground posted, so the text ("Rows: n |
                // carrier" or the NO DATA warning) is replaced in place.
                NotificationManager manager = service.getSystemService(NotificationManager.class);
                manager.notify(1, service.buildNotification());
                // The next tick follows 15 s later, the same delay as the first one;
                // onDestroy removes it.
                service.handler.postDelayed(this, 15000L);
                return;
            }
        }
    }
}

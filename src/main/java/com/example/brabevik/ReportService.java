/*
 * Builds reports in the foreground. onStartCommand reads the export uri, name, from_stop flag,
 * part number and optional rrc_uri from the intent. It then posts a progress notification under id
 * 2 and launches reportServiceJob on a scope backed by the default dispatcher, handing it this
 * service and the start id. showReportNotification posts a result notification on the same channel
 * under a separate id, and a tap on it can open the PDF.
 */
package com.example.brabevik;

import app.brabevik.ReportServiceJobKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class ReportService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Scope on Dispatchers.Default; the report jobs launched by onStartCommand run in it.
	 */
	public final CoroutineScope scope;

	public ReportService() {
		CoroutineDispatcher dispatcher = Dispatchers.getDefault();
		// CoroutineScope adds a Job only when the dispatcher has no element under Job.Key.
		scope = CoroutineScopeKt.CoroutineScope(dispatcher);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final boolean fromStop;
		final String uri = intent != null ? intent.getStringExtra("uri") : null;
		String carrier;
		if (intent != null) {
			carrier = intent.getStringExtra("name");
		} else {
			carrier = null;
		}
		String carrier3;
		if (carrier == null) {
			carrier3 = "recording";
		} else {
			carrier3 = carrier;
		}
		if (intent != null) {
			fromStop = intent.getBooleanExtra("from_stop", false);
		} else {
			fromStop = false;
		}
		int reportFilePart;
		if (intent != null) {
			// part defaults to 0 when the extra is absent or there is no intent.
			reportFilePart = intent.getIntExtra("part", 0);
		} else {
			reportFilePart = 0;
		}
		final String rrcUri = intent != null ? intent.getStringExtra("rrc_uri") : null;
		NotificationManager manager = getSystemService(NotificationManager.class);
		String reportNotificationChannelId = "brabevik_report";
		manager.createNotificationChannel(new NotificationChannel(reportNotificationChannelId, "BrabeVik reports", 2));
		Notification builder = new Notification.Builder(this, reportNotificationChannelId).setSmallIcon(android.R.drawable.ic_menu_agenda).setContentTitle("BrabeVik").setContentText("Creating the report...").setOngoing(true).build();
		Intrinsics.checkNotNullExpressionValue(builder, "build(...)");
		// startForeground runs before the uri check, so even a start without a uri posts the
		// foreground notification before stopping.
		startForeground(2, builder, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		if (uri == null) {
			// stopSelf with a start id stops the service only when this is the most recent start,
			// leaving newer starts unaffected.
			stopSelf(startId);
		} else {
			final Context appContext = getApplicationContext();
			final String exportUri = uri;
			// Runs off the main thread. The job gets the application context for its context
			// argument, plus the service itself and the start id.
			BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
					(s, cont) -> ReportServiceJobKt.reportServiceJob(appContext, exportUri, carrier3, fromStop, reportFilePart, rrcUri, this, startId, (Continuation) cont));
		}
		// Not sticky: if the process is killed, the service is not recreated unless new start
		// intents are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Posts the outcome of a report job on the report channel. With a uri (the saved PDF), tapping
	 * the notification opens it.
	 */
	public static void showReportNotification(Context context, String title, String text, Uri uri) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// Created here too, with the same id and name as in onStartCommand, so the channel exists
		// even if the service never ran.
		manager.createNotificationChannel(new NotificationChannel("brabevik_report", "BrabeVik reports", 2));
		Notification.Builder builder = new Notification.Builder(context, "brabevik_report").setSmallIcon(android.R.drawable.ic_menu_agenda).setContentTitle(title).setContentText(text).setAutoCancel(true);
		if (uri != null) {
			// The read grant lets the chosen viewer open the content uri.
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, view, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Id 3: the service's own foreground notification uses 2, and it goes when the service stops.
		manager.notify(3, builder.build());
	}

	public static final int INIT_MARKER;

	static {
		INIT_MARKER = 0;
	}
}

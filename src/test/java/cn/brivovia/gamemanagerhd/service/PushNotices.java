package cn.brivovia.gamemanagerhd.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * The host's part for NotificationsPushService in tests: creates it from the start the app asked
 * for, hands it each later start, and fires its alarms (through NotificationsBroadcast, as their
 * PendingIntents say).
 */
final class PushNotices {

	private static NotificationsPushService service;
	private static int delivered;

	private PushNotices() {
	}

	/**
	 * Runs each start the app has asked of NotificationsPushService since the last call, creating
	 * the service on the first; returns how many there were.
	 */
	static int deliverStarts() {
		if (service != null && service.getApplication() != RuntimeEnvironment.getApplication()) {
			service = null;
			delivered = 0;
		}
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		int n = 0;
		while (delivered < started.size()) {
			Intent intent = started.get(delivered++);
			if (intent.getComponent() != null && NotificationsPushService.class.getName().equals(intent.getComponent().getClassName())) {
				if (service == null) {
					service = Robolectric.buildService(NotificationsPushService.class, intent).create().get();
				}
				service.onStartCommand(intent, 0, delivered);
				n++;
			}
		}
		return n;
	}

	/** The one scheduled alarm whose broadcast has this action. */
	static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Fires the alarm as AlarmManager would at its time: its explicit broadcast reaches the
	 * manifest's NotificationsBroadcast only (Robolectric's own delivery would hand it to the
	 * service's dynamically registered NotificationsBroadcast too); then the service gets what
	 * that started.
	 */
	static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		Application app = RuntimeEnvironment.getApplication();
		new NotificationsBroadcast().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		deliverStarts();
	}

	/** The notification shown under this id, or null. */
	static Notification shown(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}
}

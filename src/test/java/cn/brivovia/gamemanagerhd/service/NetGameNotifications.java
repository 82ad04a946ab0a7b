package cn.brivovia.gamemanagerhd.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for NetGameNotificationPushServ in tests: hands it the intents the app started
 * it with, and fires its alarms as AlarmManager would at their time.
 */
public final class NetGameNotifications {

	private static NetGameNotificationPushServ service;
	private static int delivered;

	private NetGameNotifications() {
	}

	/** Runs each start the app has asked of NetGameNotificationPushServ since the last call; returns their actions. */
	public static List<String> deliverStarts() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		List<String> actions = new ArrayList<String>();
		if (delivered > started.size()) {
			delivered = 0;
		}
		while (delivered < started.size()) {
			Intent intent = started.get(delivered++);
			if (intent.getComponent() != null && NetGameNotificationPushServ.class.getName().equals(intent.getComponent().getClassName())
					|| intent.getComponent() == null && intent.getAction() != null && intent.getAction().startsWith("cn.brivovia.gamemanager.notifications.")) {
				handle(intent);
				actions.add(intent.getAction());
			}
		}
		return actions;
	}

	/** Hands the intent to the service, as its worker thread would. */
	public static void handle(Intent intent) {
		if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
			service = Robolectric.buildService(NetGameNotificationPushServ.class).create().get();
		}
		service.onHandleIntent(intent);
	}

	/** The scheduled alarms whose service intent has this action. */
	public static List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			PendingIntent operation = alarm.operation;
			if (operation != null && action.equals(shadowOf(operation).getSavedIntent().getAction())) {
				out.add(alarm);
			}
		}
		return out;
	}

	/** Fires an alarm: its PendingIntent starts the service with the saved intent. */
	public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		handle(shadowOf(alarm.operation).getSavedIntent());
	}

	/** The posted notifications. */
	public static List<Notification> shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** A shown notification's title: what its own view (CustomNotification's layout) shows. */
	public static String title(Notification n) {
		return viewText(n, cn.brivovia.gamemanagerhd.R.id.tv_title);
	}

	/** A shown notification's message line. */
	public static String text(Notification n) {
		return viewText(n, cn.brivovia.gamemanagerhd.R.id.tv_content);
	}

	private static String viewText(Notification n, int id) {
		if (n.contentView == null) {
			return null;
		}
		android.view.View v = n.contentView.apply(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
		android.widget.TextView t = (android.widget.TextView) v.findViewById(id);
		return t == null ? null : String.valueOf(t.getText());
	}
}

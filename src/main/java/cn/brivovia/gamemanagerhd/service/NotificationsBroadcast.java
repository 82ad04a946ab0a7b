/*
 * Forwards each received broadcast to NotificationsPushService as a service intent with the same
 * action, type, data and extras. It then also starts BackgroundService and asks
 * NetGameNotificationPushServ to reschedule its game-event check alarm. The start-check request is
 * sent on every broadcast, whatever its action.
 */
package cn.brivovia.gamemanagerhd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.brivovia.gamemanagerhd.util.Logger;

public class NotificationsBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.verbose("NotificationsBroadcast", "action == " + intent.getAction());
		Intent newIntent = new Intent(context, NotificationsPushService.class);
		newIntent.setAction(intent.getAction());
		newIntent.setType(intent.getType());
		newIntent.setData(intent.getData());
		Bundle bundle = intent.getExtras();
		// getExtras returns null for an intent with no extras, so copying is skipped then.
		if (bundle != null)
			newIntent.putExtras(bundle);
		context.startService(newIntent);
		context.startService(new Intent(context, BackgroundService.class));
		Intent gameEventIntent = new Intent(context, NetGameNotificationPushServ.class);
		gameEventIntent.setAction("cn.brivovia.gamemanager.notifications.startCheckGameEvents");
		context.startService(gameEventIntent);
	}

}

/*
 * Handles the repeating alarm broadcast that TimestampService schedules. It sets up the native
 * side with the app's files directory once, then runs the native call on every tick.
 */
package org.cocos2dx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.service.TimestampService;

public class CallReceiver extends BroadcastReceiver {

	private boolean isInit = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("sxd.intent.action.CALL_RECEIVER".equals(intent.getAction())) {
			// isInit belongs to the receiver instance, so init runs before the first call made
			// through each instance.
			if (!isInit) {
				TimestampService.init(context.getFilesDir()
						.getAbsolutePath());
				isInit = true;
			}
			TimestampService.call(context);
		}
	}

}

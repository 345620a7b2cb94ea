/*
 * When its custom action arrives, this receiver starts TimestampService through
 * Commons.startService, which does nothing if the service is already running.
 */
package org.cocos2dx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.common.Commons;
import org.cocos2dx.service.TimestampService;

public class ServiceManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("sxd.intent.action.SERVICE_MANAGER_RECEIVER".equals(intent.getAction())) {
			Commons.startService(context, TimestampService.class);
		}
	}

}

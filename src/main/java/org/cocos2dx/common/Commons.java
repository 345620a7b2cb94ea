/*
 * Static Android helpers used by the receivers, the service and the analytics code. They start a
 * service only when it is not already running, post tappable notifications that reopen
 * AppActivity, and classify the SIM operator into a SimType. That SimType is turned into the
 * integer that Statistics.pay sends. TYPE is the only shared state, and pay reads it on every
 * call.
 */
package org.cocos2dx.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.sxd.plane.ltxz.mv.egame.R;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class Commons {

	/**
	 * Operator classes that getSimeType returns; NONE covers any operator code that none of the
	 * comparisons match.
	 */
	enum SimType {
		NONE, YIDONG, LIANTONG, DIANXIN
	}

	/**
	 * Process-wide; AppActivity sets it from getSimeType at game start, and pay() reports it.
	 */
	public static SimType TYPE = SimType.NONE;

	public static void startService(Context context, Class<?> service) {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the match on the fully qualified
		// class name sees the whole list.
		for (RunningServiceInfo info : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(info.service.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}
		// The service is started only when no running service matched, so repeated calls do not
		// send a fresh start request to an instance that already exists.
		if (!isServiceRunning) {
			Intent i = new Intent(context, service);
			context.startService(i);
		}
	}

	public static boolean isGameBackgroundRunning(Context context) {
		boolean isBackgroundRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo runningProcessInfo : procInfos) {
			// This is true only for a process named exactly like the package at
			// IMPORTANCE_BACKGROUND. Any other importance, or no matching process, leaves the
			// result false.
			if (context.getPackageName().equals(runningProcessInfo.processName)
					&& runningProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
				isBackgroundRunning = true;
				break;
			}
		}
		return isBackgroundRunning;
	}

	/**
	 * Posting with an id already in use replaces that notification, so each caller keeps one fixed
	 * id per kind of message.
	 */
	public static void notify(Context context, int id, String title,
			String content) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notion = new Notification(R.drawable.icon, "你有一条新消息",
				System.currentTimeMillis());
		notion.defaults = Notification.DEFAULT_SOUND;
		notion.ledARGB = Color.RED;
		// A 1 ms on and 0 ms off cycle, together with FLAG_SHOW_LIGHTS, asks for a steadily lit
		// red LED on devices that support it.
		notion.ledOnMS = 1;
		notion.ledOffMS = 0;
		notion.flags |= Notification.FLAG_SHOW_LIGHTS;
		notion.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, AppActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings an existing AppActivity forward instead of stacking a
		// new one. Because the request code is fixed and FLAG_UPDATE_CURRENT is set, every
		// notification shares one PendingIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(context,
				R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notion.setLatestEventInfo(context, title, content, pIntent);
		nm.notify(id, notion);
	}

	public static SimType getSimeType(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = mTelephonyManager.getSimOperator();
		// getSimOperator returns the operator's MCC+MNC string. Three codes map to YIDONG, one to
		// LIANTONG and one to DIANXIN, and any other value gives NONE.
		if ("46000".equals(operator) || "46002".equals(operator)
				|| "46007".equals(operator)) {
			return SimType.YIDONG;
		} else if ("46001".equals(operator)) {
			return SimType.LIANTONG;
		} else if ("46003".equals(operator)) {
			return SimType.DIANXIN;
		} else {
			return SimType.NONE;
		}
	}

	/**
	 * Maps a SimType to the integer that Statistics.pay passes to UMGameAgent.pay as its last
	 * argument. YIDONG, LIANTONG and DIANXIN give 5, 6 and 7, and NONE gives 0.
	 */
	public static int convertToUmengType(SimType simType) {
		if (simType == SimType.YIDONG) {
			return 5;
		} else if (simType == SimType.LIANTONG) {
			return 6;
		} else if (simType == SimType.DIANXIN) {
			return 7;
		} else {
			return 0;
		}
	}

}

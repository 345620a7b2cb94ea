/*
 * A foreground service whose onCreate posts its own ongoing notification and schedules a repeating
 * 5-second alarm aimed at CallReceiver. That receiver drives the native init and call methods
 * declared at the end of the class. The static block loads the native library so those methods can
 * link. The notify helpers post fixed messages under ids 1 to 4 through Commons.notify.
 */
package org.cocos2dx.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sxd.plane.ltxz.mv.egame.R;

import org.cocos2dx.common.Commons;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.receiver.CallReceiver;

public class TimestampService extends Service {

	// 一打开就会加载ndk代码
	static {
		System.loadLibrary("cocos2dcpp");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when it is started.
		return null;
	}

	@Override
	public void onCreate() {
		improvePriority();
		// 给AlarmManager设置时钟
		AlarmManager alarmManager = (AlarmManager) getBaseContext()
				.getSystemService(Context.ALARM_SERVICE);
		Intent mIntent = new Intent(getBaseContext(), CallReceiver.class);
		mIntent.setAction("sxd.intent.action.CALL_RECEIVER");
		// With request code 22 and flags 0, a later onCreate gets a matching PendingIntent, so
		// setRepeating replaces the existing alarm instead of adding a second one.
		@SuppressWarnings("deprecation")
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getBaseContext(), 22, mIntent, 0);
		// RTC_WAKEUP wakes the device; the alarm first fires 5000 ms from now and then every 5000
		// ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 5000, 5000, pendingIntent);
	}

	@SuppressWarnings("deprecation")
	private void improvePriority() {
		Intent intent = new Intent(this, AppActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Notification notification = new Notification(R.drawable.icon, "体力恢复服务",
				System.currentTimeMillis());
		// Plain assignment clears any earlier flags and leaves FLAG_INSISTENT as the only flag set
		// here.
		notification.flags = Notification.FLAG_INSISTENT;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.setLatestEventInfo(this, "体力恢复服务", "关闭此服务会影响体力的正常回复!",
				pendingIntent);
		// Foreground id 5 is separate from ids 1 to 4 used by the notify helpers, so those
		// messages never replace this notification.
		startForeground(5, notification);
	}

	public static void notifyTL(Context context) {
		Commons.notify(context, 1, "提示","你的体力已经恢复满，点击进入游戏!");
	}

	public static void notifyJH(Context context) {
		Commons.notify(context, 2, "提示","晶核产出已满，点击进入游戏领取!");
	}

	public static void notifyKJ(Context context) {
		Commons.notify(context, 3, "提示","科技点产出已满，点击进入游戏领取!");
	}

	public static void notifyDJ(Context context) {
		Commons.notify(context, 4, "提示","道具产出已满，点击进入游戏领取!");
	}

	public static native void call(Context context);

	public static native void init(String path);

}

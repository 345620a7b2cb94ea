/*
 * Checks the game's background side under Robolectric. The launcher reads the carrier and asks
 * ServiceManagerReceiver to start TimestampService, which goes foreground and sets a repeating
 * alarm. That alarm's tick reads the timestamps file and notifies what is due, posting nothing
 * while the game is not in the background or for actions other than CALL. The tests also check
 * notification texts and targets, the carrier code mapping, and Statistics calls, read back from
 * UMGameAgent's log lines. startGame and gameInBackground set the shadowed telephony and process
 * state these paths read.
 */
package org.cocos2dx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.receiver.CallReceiver;
import org.cocos2dx.receiver.ServiceManagerReceiver;
import org.cocos2dx.service.TimestampService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private static final String CALL = "sxd.intent.action.CALL_RECEIVER";

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ActivityManager activities = (ActivityManager) app
			.getSystemService(Context.ACTIVITY_SERVICE);

	private void startGame(String simOperator) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator(simOperator);
		Robolectric.buildActivity(AppActivity.class).create();
		// The broadcast sent in onCreate is delivered on the main looper, so idling lets
		// ServiceManagerReceiver act before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void gameInBackground() {
		RunningAppProcessInfo game = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		// The app's own process at background importance is the state in which the tick posts
		// notifications.
		game.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(activities).setProcesses(List.of(game));
	}

	private static String text(Notification n, String key) {
		// Throws a NullPointerException if the notification lacks that extra.
		return n.extras.getCharSequence(key).toString();
	}

	@Test
	public void gameStartReadsTheCarrierAndStartsTheService() {
		startGame("46001");
		assertEquals(Commons.SimType.LIANTONG, Commons.TYPE);
		assertEquals(new ComponentName(app, TimestampService.class),
				shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void serviceIsNotStartedAgainWhileRunningNorOnOtherActions() {
		new ServiceManagerReceiver().onReceive(app, new Intent("other"));
		assertNull(shadowOf(app).getNextStartedService());
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, TimestampService.class);
		// With TimestampService reported running, the launcher's broadcast starts no second copy.
		shadowOf(activities).setServices(List.of(running));
		startGame("46000");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void staminaServiceGoesForegroundAndItsAlarmTickNotifiesWhatIsDue() throws Exception {
		ShadowService service = shadowOf(Robolectric.buildService(TimestampService.class).create().get());
		// A non-zero id shows the service went foreground during onCreate.
		int id = service.getLastForegroundNotificationId();
		assertNotEquals(0, id);
		assertEquals("体力恢复服务", text(shadowOf(notifications).getNotification(id), Notification.EXTRA_TITLE));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm wakes the device on wall-clock time and repeats every 5000 ms.
		assertEquals(5000, alarm.interval);

		File stamps = new File(app.getFilesDir(), "timestamps");
		// One key and number per line; TL 1000 and DJ 2000 are expected due and KJ 99999999999999
		// not.
		Files.writeString(stamps.toPath(), "TL 1000\nKJ 99999999999999\nDJ 2000\n");
		gameInBackground();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The service's foreground notification plus TL at id 1 and DJ at id 4, the ids notifyTL
		// and notifyDJ use.
		assertEquals(3, shadowOf(notifications).size());
		assertEquals("你的体力已经恢复满，点击进入游戏!", text(shadowOf(notifications).getNotification(1), Notification.EXTRA_TEXT));
		assertEquals("道具产出已满，点击进入游戏领取!", text(shadowOf(notifications).getNotification(4), Notification.EXTRA_TEXT));
		// Due entries are dropped from the file and the pending KJ line stays.
		assertEquals("KJ 99999999999999\n", Files.readString(stamps.toPath()));
	}

	@Test
	public void tickNotifiesNothingWhileTheGameIsInFrontOrOnOtherActions() throws Exception {
		Files.writeString(new File(app.getFilesDir(), "timestamps").toPath(), "JH 1000\n");
		// This CALL tick comes before gameInBackground, so the default process state blocks the
		// due JH entry.
		new CallReceiver().onReceive(app, new Intent(CALL));
		gameInBackground();
		// Once in the background, an action other than CALL still posts nothing.
		new CallReceiver().onReceive(app, new Intent("other"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void notificationsCarryTheirTextsAndOpenTheGame() {
		TimestampService.notifyTL(app);
		TimestampService.notifyJH(app);
		TimestampService.notifyKJ(app);
		TimestampService.notifyDJ(app);
		String[] texts = { "你的体力已经恢复满，点击进入游戏!", "晶核产出已满，点击进入游戏领取!",
				"科技点产出已满，点击进入游戏领取!", "道具产出已满，点击进入游戏领取!" };
		// notifyTL, notifyJH, notifyKJ and notifyDJ post ids 1 to 4 in that order, sharing one
		// title and all opening AppActivity.
		for (int id = 1; id <= 4; id++) {
			Notification n = shadowOf(notifications).getNotification(id);
			assertEquals("提示", text(n, Notification.EXTRA_TITLE));
			assertEquals(texts[id - 1], text(n, Notification.EXTRA_TEXT));
			assertEquals(new ComponentName(app, AppActivity.class),
					shadowOf(n.contentIntent).getSavedIntent().getComponent());
		}
	}

	@Test
	public void carrierFollowsTheSimOperator() {
		// The 46011 and empty operators map to 0, as does a null type below.
		String[] operators = { "46000", "46002", "46007", "46001", "46003", "46011", "" };
		int[] codes = { 5, 5, 5, 6, 7, 0, 0 };
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		for (int i = 0; i < operators.length; i++) {
			shadowOf(telephony).setSimOperator(operators[i]);
			// The operator string is the failure message, naming the case that broke.
			assertEquals(operators[i], codes[i], Commons.convertToUmengType(Commons.getSimeType(app)));
		}
		assertEquals(0, Commons.convertToUmengType(null));
	}

	@Test
	public void statisticsReachTheAgentWithTheCarrierReadAtGameStart() {
		// The 7 in the pay line is the code carrierFollowsTheSimOperator gives 46003, read when
		// the launcher started.
		startGame("46003");
		Statistics.startLevel(3);
		Statistics.finishLevel(3);
		Statistics.failLevel(4);
		// pay("gem", 6, 2) logs rmb=6 and number=2 with price 0; level numbers reach the agent as
		// decimal strings.
		Statistics.pay("gem", 6, 2);
		Statistics.buy("gem", 2, 30);
		Statistics.use("gem", 1);
		assertEquals(List.of("startLevel level=3", "finishLevel level=3", "failLevel level=4",
				"pay rmb=6 item=gem number=2 price=0 carrier=7", "buy item=gem number=2 price=30",
				"use item=gem number=1 price=0"),
				ShadowLog.getLogsForTag("UMGameAgent").stream().map(log -> log.msg)
						.collect(Collectors.toList()));
	}
}

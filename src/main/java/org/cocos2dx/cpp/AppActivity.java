package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.common.Commons;

/**
 * The game's launcher. The cocos2d-x engine activity it would extend is not part of this
 * project; its screen belongs to the engine.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.TYPE = Commons.getSimeType(this);
		// ServiceManagerReceiver starts TimestampService unless it is already running.
		sendBroadcast(new Intent("sxd.intent.action.SERVICE_MANAGER_RECEIVER"));
	}

}

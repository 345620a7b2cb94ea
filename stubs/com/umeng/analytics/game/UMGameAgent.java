package com.umeng.analytics.game;

import android.util.Log;

/**
 * Stand-in for Umeng's game analytics agent, which is not served here: each call only logs the
 * event and its values under the tag UMGameAgent.
 */
public class UMGameAgent {

	private static final String TAG = "UMGameAgent";

	public static void startLevel(String level) {
		Log.i(TAG, "startLevel level=" + level);
	}

	public static void finishLevel(String level) {
		Log.i(TAG, "finishLevel level=" + level);
	}

	public static void failLevel(String level) {
		Log.i(TAG, "failLevel level=" + level);
	}

	public static void pay(int rmb, String item, int number, int price, int carrier) {
		Log.i(TAG, "pay rmb=" + rmb + " item=" + item + " number=" + number + " price=" + price
				+ " carrier=" + carrier);
	}

	public static void buy(String item, int number, int price) {
		Log.i(TAG, "buy item=" + item + " number=" + number + " price=" + price);
	}

	public static void use(String item, int number, int price) {
		Log.i(TAG, "use item=" + item + " number=" + number + " price=" + price);
	}

}

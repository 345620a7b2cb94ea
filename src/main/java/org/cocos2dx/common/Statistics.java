/*
 * A thin analytics layer: each method prints its arguments to stdout and then forwards them to
 * UMGameAgent. Level numbers are converted to strings, so level 3 is reported as "3".
 */
package org.cocos2dx.common;

import com.umeng.analytics.game.UMGameAgent;

public class Statistics {

	public static void startLevel(int level) {
		System.out.println("startLevel:level=" + level);
		UMGameAgent.startLevel(Integer.toString(level));
	}

	public static void finishLevel(int level) {
		System.out.println("finishLevel:level=" + level);
		UMGameAgent.finishLevel(Integer.toString(level));
	}

	public static void failLevel(int level) {
		System.out.println("failLevel:level=" + level);
		UMGameAgent.failLevel(Integer.toString(level));
	}

	public static void pay(String item, int rmb, int number) {
		System.out.println("pay:item=" + item + ",rmb=" + rmb + ",number="
				+ number);
		// The operator value is read from Commons.TYPE at the moment of the call, so it is
		// reported as 0 while TYPE is still NONE.
		UMGameAgent.pay(rmb, item, number, 0,Commons.convertToUmengType(Commons.TYPE));
	}

	public static void buy(String item, int number, int price) {
		System.out.println("buy=" + item + ",number=" + number + ",price="
				+ price);
		UMGameAgent.buy(item, number, price);
	}

	public static void use(String item, int number) {
		System.out.println("use=" + item + ",number=" + number);
		UMGameAgent.use(item, number, 0);
	}

}

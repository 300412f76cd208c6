package com.umeng.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Umeng analytics' MobclickAgent: nothing is sent anywhere. Page starts and ends are
 * only recorded here, in call order.
 */
public class MobclickAgent {
	public static final List<String> startedPages = new ArrayList<>();
	public static final List<String> endedPages = new ArrayList<>();

	public static void onPageStart(String page) {
		startedPages.add(page);
	}

	public static void onPageEnd(String page) {
		endedPages.add(page);
	}
}

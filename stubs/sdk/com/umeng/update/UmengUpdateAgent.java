package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateAgent. No update service exists, so a check
 * finds no update and shows nothing.
 */
public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}

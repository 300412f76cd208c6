package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's UpdateConfig. There is no debug output to switch on.
 */
public class UpdateConfig {
	public static void setDebug(boolean debug) {
	}
}

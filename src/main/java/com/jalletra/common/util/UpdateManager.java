package com.jalletra.common.util;

import com.alverel.core.ContextProvider;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateConfig;

/**
 * Starts an Umeng update check against the application context, with the SDK's debug mode switched
 * on first.
 */
public class UpdateManager {

	public void prepare4UmengUpdate() {
		UpdateConfig.setDebug(true);
		UmengUpdateAgent.update(ContextProvider.getContext());
	}
	
}

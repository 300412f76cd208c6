/*
 * Registers this device for push delivery and routes incoming push events to the handlers that are
 * registered. Loading the class initializes the JPush SDK. registerPush then sends the SDK's
 * registration id and the app type to the server's /push/reg endpoint, so setAppType must be
 * called first to change the default driver type. process offers an event to the registered
 * handlers in turn until one reports that it consumed it.
 */
package com.jalletra.common.manager;

import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.core.ModelManager;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelParser;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.util.SingletonFactory;

import java.util.HashSet;

public class PushManager extends ModelManager<PushEvent, PushModel> {
	public static final String APP_TYPE_CARGO = "1";
	public static final String APP_TYPE_DRVIER = "2";

	/**
	 * Defaults to APP_TYPE_DRVIER and is read only when registerPush builds its request.
	 */
	private String appType = APP_TYPE_DRVIER;

	static {
		// Runs once when the class loads, before any static method such as getInstance executes,
		// so the SDK is initialized before a registration id is read.
		JPushInterface.init(ContextProvider.getContext());
		JPushInterface.setDebugMode(true);
	}

	public static PushManager getInstance() {
		return SingletonFactory.getInstance(PushManager.class);
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	/**
	 * Only logs the server's description; the registration result is not stored.
	 */
	private HttpRequest.ResultListener<ModelResult<Void>> registerListener = new HttpRequest.ResultListener<ModelResult<Void>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
			Log.e("xx", "registerPush:" + data.getDesc());
		}
	};

	public void registerPush() {
		String id = JPushInterface.getRegistrationID(ContextProvider.getContext());
		Log.e("xx", "registerID:" + id);
		// An empty id means the SDK has not assigned one yet; no request is sent and nothing here
		// retries.
		if(!TextUtils.isEmpty(id)) {
			String url = ContextProvider.getBaseURL() + "/push/reg";
			HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, registerListener);
			req.setMethod(Request.Method.POST);
			req.addParam("apptype", appType);
			req.addParam("devicetype", "1");
			req.addParam("openid", id);
			req.setParser(new ModelParser<Void>(Void.class));
			req.setErrorListener(new HttpRequest.ErrorListener() {
				@Override
				public void onError(HttpRequest<?> request, HttpError error) {
					Log.e("xx", "reg error:" + error.getErrorMsg());
				}
			});
			VolleyDispatcher.getInstance().dispatch(req);
		}
	}

	public static interface MsgHandler {
		public boolean handleMsg(PushEvent evnet, JSONModel m);
	}

	/**
	 * A HashSet, so registering the same handler twice keeps one entry, and the order in which
	 * handlers are tried is not defined.
	 */
	private HashSet<MsgHandler> handlers = new HashSet<PushManager.MsgHandler>();

	public void registerMsgHandler(MsgHandler handler) {
		handlers.add(handler);
	}

	public void unregisterMsgHandler(MsgHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * Returns true at the first handler whose handleMsg returns true and skips the rest; with no
	 * handlers, or none consuming the event, it returns false.
	 */
	public boolean process(PushEvent event, JSONModel m) {
		Log.e("xx", "process");
		boolean consumed = false;
		for (MsgHandler handler : handlers) {
			if (handler.handleMsg(event, m)) {
				consumed = true;
				break;
			}
		}
		
		return consumed;
	}

}

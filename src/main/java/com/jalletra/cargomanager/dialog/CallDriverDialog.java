/*
 * Shows a sheet with two buttons that dial a driver's phone numbers, each number fetched from the
 * server first. setDriverMobile supplies two request URLs, and onConfigureView POSTs both of them.
 * Each response stores a number in moblieStr or moblieBarStr. A click on the matching button opens
 * the dialer with that number and dismisses the ActionSheet given through setActionSheet. Both
 * setters must run before the view is configured and before any click that gets past the empty
 * check.
 */
package com.jalletra.cargomanager.dialog;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@Layout(id = R.layout.dialog_call_driver)
public class CallDriverDialog extends ViewController {

	private Binder binder = new Binder();
	
	@Binding(id = R.id.driver_mobile_bar)
	TextView driverMobileBarButton;
	
	private String driverMobile;
	private String driverMobileBar;
	private ActionSheet actionSheet;
	/**
	 * Set only by callMobileListener on success; it stays null until then, so an early click on
	 * the first button does nothing.
	 */
	private String moblieStr;
	private String moblieBarStr;
	public void setActionSheet(ActionSheet actionSheet) {
		this.actionSheet = actionSheet;
	}
	
	/**
	 * Both arguments are used as request URLs, not as phone numbers; they are sent only once, from
	 * onConfigureView.
	 */
	public void setDriverMobile(String driverMobile,String driverMobileBar) {
		this.driverMobile = driverMobile;
		this.driverMobileBar = driverMobileBar;
	}
	
	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		binder.bindView(this, getView());
		// Both requests are asynchronous, so their responses can arrive in either order and each
		// one writes only its own field.
		callMobileBar(driverMobileBar);
		callMobile(driverMobile);
	}
	
	@OnClick(id = R.id.driver_mobile)
	private View.OnClickListener driverMobileClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Covers both "response not yet arrived" and "server returned no number"; the click is
			// ignored and the sheet stays open.
			if (TextUtils.isEmpty(moblieStr)) {
				return;
			}
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + moblieStr));
			// The context from ContextProvider is not necessarily an Activity, and starting an
			// activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextProvider.getContext().startActivity(it);
			// actionSheet must have been set through setActionSheet, or this line throws after the
			// dialer has already started.
			actionSheet.dismiss();
		}
	};
	@OnClick(id = R.id.driver_mobile_bar)
	private View.OnClickListener driverMobileBarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (TextUtils.isEmpty(moblieBarStr)) {
				return;
			}
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + moblieBarStr));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextProvider.getContext().startActivity(it);
			actionSheet.dismiss();
		}
	};
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> callMobileListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				// Reads the "mobile" field of the returned model; a missing field leaves the first
				// button in place but inert.
				moblieStr = data.getModel().getString("mobile");
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CallDriverDialog.this, data);
			}
		}
	};
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> callMobileBarListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				moblieBarStr = data.getModel().getString("mobile");
				// An empty number hides the second button entirely, rather than leaving a button
				// that would do nothing.
				if (TextUtils.isEmpty(moblieBarStr)) {
					driverMobileBarButton.setVisibility(View.GONE);
				}
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CallDriverDialog.this, data);
				// On a server-side failure the second button is hidden as well, after ErrorHandler
				// has handled the response.
				driverMobileBarButton.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * POST with no parameters; a transport error only shows a toast, and moblieStr keeps its
	 * previous value.
	 */
	private void callMobile(String url) {
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, callMobileListener);
		req.setMethod(Request.Method.POST);
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				ToastUtil.showShort(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private void callMobileBar(String url) {
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, callMobileBarListener);
		req.setMethod(Request.Method.POST);
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				ToastUtil.showShort(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}

	
}

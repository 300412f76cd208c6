/*
 * Sends one request, with no parameters, to the URL passed in the ORDER_LOAD_URL intent extra as
 * soon as the view is configured. Success is silent. On failure, ErrorHandler handles the result
 * and its description is shown as a long toast.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.view.View;

import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Layout;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@Layout(id=R.layout.fragment_cargo_order_load_layout)
@Statistics(page="装货")
public class CargoOrderLoadFragment extends BaseFragment {
	/**
	 * Same key string as CargoOrderLoadCalculateFragment.ORDER_LOAD_URL, so one intent extra
	 * serves either screen.
	 */
	public static final String ORDER_LOAD_URL="order.load.url";


	private String orderLoadUrl;
	
	private Binder binder = new Binder();
	

	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		orderLoadUrl=activity.getIntent().getStringExtra(ORDER_LOAD_URL);
		

	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		showContent();

		// The request fires every time the view is configured, with no user action needed.
		load(orderLoadUrl);
	}


	private DefaultActionBarController actionBarController  = new DefaultActionBarController();
	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> orderLoadListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {
			// A successful reply shows nothing and leaves the screen open.
			if(!data.isSuccess()){
				ErrorHandler e  = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CargoOrderLoadFragment.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	private void load(String orderLoadUrl) {
		
		

		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(orderLoadUrl, orderLoadListener);
		req.setParser(new JSONModelParser());

		VolleyDispatcher.getInstance().dispatch(req);
	}


	
	
}

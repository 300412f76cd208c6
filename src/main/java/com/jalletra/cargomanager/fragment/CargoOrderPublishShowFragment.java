/*
 * Collects the tare and total weight of the cargo a driver carried away, shows the net weight as
 * the user types, and POSTs both weights to the load URL given by the launching intent.
 * onActivityCreated copies the intent extras into fields. onConfigureView binds the views, fills
 * them from those fields and attaches one shared TextWatcher that recomputes the net label. The
 * submit listener validates the input and calls load. load sends the request, and its result
 * listener either reports success, sets the cargo status and closes the activity, or passes the
 * error to ErrorHandler.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.cargomanager.model.OrderParametersModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.Format;
import com.jalletra.common.util.InputUtil;
import com.jalletra.common.util.ToastUtil;

/**
 * 发货界面
 * @category Fragment.
 */
@Layout(id=R.layout.fragment_cargo_order_load_show)
@ActionBar(title="发货")
@Statistics(page="发货")
public class CargoOrderPublishShowFragment extends BaseFragment {

	/**
	 * Intent extra keys a caller uses to pass in the load URL, the order model, the order id and
	 * any tare and total weighed earlier.
	 */
	public static final String ORDER_LOAD_URL = "order.load.url";  //装货
	public static final String ORDER_PARAMETERS = "order.parameters";//货物详情
	public static final String ORDER_ID = "order.id";
	public static final String KEY_LOAD_TARE = "key.load.Tare";//实际皮重
	public static final String KEY_LOAD_TOTAL = "key.load.Total";//实际总重
	
	@Binding(id = R.id.weight_total)
	EditText weightTotal;
	@Binding(id = R.id.weight_tare)
	EditText weightTare;
	@Binding(id = R.id.weight_calculate)
	TextView weightCalculate;
	@Binding(id = R.id.content)
	TextView contentTitle;
	
	private String orderLoadUrl;
	private OrderParametersModel orderParametersModel;
	private String orderId;
	private String loadTare;
	private String loadTotal;
	private Binder binder = new Binder();
	
	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		orderLoadUrl = activity.getIntent().getStringExtra(ORDER_LOAD_URL);
		orderParametersModel = (OrderParametersModel) activity.getIntent().getSerializableExtra(ORDER_PARAMETERS);
		orderId = activity.getIntent().getStringExtra(ORDER_ID);
		loadTare = activity.getIntent().getStringExtra(KEY_LOAD_TARE);
		loadTotal = activity.getIntent().getStringExtra(KEY_LOAD_TOTAL);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		this.showContent();
		
		// A missing weight, or one that is exactly "0", becomes empty so the field starts blank.
		// The submit checks later treat a non-empty value here as a recorded weighing.
		if (TextUtils.isEmpty(loadTare) || "0".equals(loadTare)){
			loadTare = "";
		}
		if (TextUtils.isEmpty(loadTotal) || "0".equals(loadTotal)) {
			loadTotal = "";
		}
		
		contentTitle.setText("请输入司机运走的货物重量");
		weightTare.setText(loadTare);
		weightTotal.setText(loadTotal);
		// Focus goes to the tare field only when a tare was prefilled.
		if (!TextUtils.isEmpty(loadTare)) {
			weightTare.requestFocus();
		}
		// The listeners are added after setText, so filling the fields does not call updateWeight.
		// The net label keeps its layout text until the first edit.
		weightTare.addTextChangedListener(textWatcher);
		weightTotal.addTextChangedListener(textWatcher);
		
		InputUtil.limit(weightTare, 99999, 2);
		InputUtil.limit(weightTotal, 99999, 2);
	}
	
	/**
	 * One watcher serves both fields, and only afterTextChanged does any work.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			CargoOrderPublishShowFragment.this.updateWeight();
		}
	};


	/**
	 * Shows the net weight, total minus tare, or the "total must exceed tare" message when either
	 * field is empty or the result is negative. For example, total 40 and tare 10.5 show 净重 29.5
	 * 吨. Equal weights show a net of 0 here, but load rejects a net of 0 or less.
	 */
	private void updateWeight() {
		if(TextUtils.isEmpty(this.weightTare.getText().toString())
				|| TextUtils.isEmpty(this.weightTotal.getText().toString())){
			weightCalculate.setText("总重必须大于皮重");
		}else{
			// Stays -1 while a field does not parse yet, such as a lone ".".
			float calculateWeight = -1;
			try {
				calculateWeight = Float.valueOf(this.weightTotal.getText().toString()) - Float.valueOf(this.weightTare.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (calculateWeight >= 0) {
				weightCalculate.setText(htmlString("净重", ""+Format.format(calculateWeight), "吨"));	
			} else {
				weightCalculate.setText("总重必须大于皮重");
			}
		}
	}

	@OnClick(id = R.id.submit_button)
	private View.OnClickListener	submitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The non-short-circuit & evaluates both tests and blocks only when both fields are
			// empty. If only one is empty, the input passes on to load, which sends "0" for that
			// field.
			if(TextUtils.isEmpty(weightTotal.getText().toString())& TextUtils.isEmpty(weightTare.getText().toString())){
				ToastUtil.showShort("请输入正确的数据");
				return;
			}
			// When a tare was prefilled, the tare field may not be cleared or set to exactly "0".
			// The text test does not catch "0.0".
			if (!TextUtils.isEmpty(loadTare) && (TextUtils.isEmpty(weightTare.getText().toString())||"0".equals(weightTare.getText().toString()))){
				ToastUtil.showShort("皮重有称重，必须大于0");
				return;
			}
			// The same rule applies to the total when a total was prefilled.
			if (!TextUtils.isEmpty(loadTotal) && (TextUtils.isEmpty(weightTotal.getText().toString())||"0".equals(weightTotal.getText().toString()))){
				ToastUtil.showShort("总重有称重，必须大于0");
				return;
			}
			
			load(orderLoadUrl);
		}
	};
	
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	@Override
	protected ActionBarController getActionBarController() {
		return this.actionBarController;
	}
	
	/**
	 * 发货在途
	 *
	 * param tare : string 皮重
	 * param total_weight : string 总重
	 */
	private void load(String url) {
		// The net check runs only when both fields are filled, and it needs a positive net. A
		// parse failure leaves -1, so that input is also rejected without sending a request.
		float calculateWeight = -1;
		if (!TextUtils.isEmpty(weightTotal.getText().toString()) & !TextUtils.isEmpty(weightTare.getText().toString())) {
			try {
			    calculateWeight = Float.valueOf(weightTotal.getText().toString()) - Float.valueOf(weightTare.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (calculateWeight <= 0) {
				ToastUtil.showLong("请输入正确的数据");
				return;
			}
		}

		// The request goes to orderLoadListener, is parsed by JSONModelParser and is queued
		// through the VolleyDispatcher singleton.
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
				url, this.orderLoadListener);
		req.setMethod(Request.Method.POST);
		// An empty field is sent as "0". For example, tare "" and total "35" post tare=0 and
		// total_weight=35.
		if (!TextUtils.isEmpty(weightTare.getText().toString())) {
			req.addParam("tare", weightTare.getText().toString());
		} else {
			req.addParam("tare", "0");
		}
		if (!TextUtils.isEmpty(weightTotal.getText().toString())) {
			req.addParam("total_weight", weightTotal.getText().toString());
		}else{
			req.addParam("total_weight", "0");
		}
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> orderLoadListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
							 ModelResult<JSONModel> data) {
			// On success the fragment shows the server's message, sets the PUBLISH_SUCC cargo
			// status and finishes the host activity. The null check covers a response that arrives
			// after the fragment has been detached.
			if (data.isSuccess()) {
				ToastUtil.showLong(data.getDesc());
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC,"");
				if (getActivity() != null) {
					getActivity().finish();
				}
			} else {
				// Failures go to ErrorHandler, configured with SplashFragment, and the server's
				// message is then shown as well.
				ErrorHandler errorHandler = new ErrorHandler();
				errorHandler.setSplashFragment(SplashFragment.class);
				errorHandler.handleError(CargoOrderPublishShowFragment.this, data);
				
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	/** 拼接&&颜色*/
	private Spanned htmlString(String name, String value, String unit) {
		// The result is black name text, a red value and blue unit text.
		return Html.fromHtml("<font color='#000000'>" + name
				+ "  </font><font color='#FF432F'>  " + value + "  </font><font color='#2A91BD'>  "
				+ unit + "</font>");
	}
	
}

/*
 * Shows the unloading settlement for one order and submits it. onActivityCreated reads every input
 * from the activity's intent: the submit URL, the order parameters, a status and numeric strings
 * for the delivered weight, loss weight, unit price, tare and total weight. onConfigureView works
 * out the loaded net weight and the total freight, then picks an icon, a colour, a label and one
 * of three HTML summaries from the status. Submitting posts the tare and total weight, plus the
 * loss fields for a loss, and on success publishes PUBLISH_SUCC and closes the activity.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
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
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.cargomanager.model.OrderParametersModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.Format;
import com.jalletra.common.util.ToastUtil;

@ActionBar(title = "卸货")
@Layout(id=R.layout.fragment_cargo_order_load_calculate_show)
@Statistics(page="卸货")
public class CargoOrderLoadCalculateFragment extends BaseFragment {
	/**
	 * Intent extra keys read in onActivityCreated; the code that starts this screen must use the
	 * same strings.
	 */
	public static final String ORDER_PARAMETERS = "order.parameters";
	public static final String KEY_ORDER_ID = "orderId";
	public static final String TARE = "tare";
	public static final String KEY_WEIGHT_MINUS = "key.weight.minus";
	public static final String TOTAL_WEIGHT = "total.weight";
	public static final String CALCULATE_STATUS = "calculate.status";
	public static final String ORDER_LOAD_URL="order.load.url";

	public static final String CALCULATE_NUM = "calculate.num";

	public static final String CALCULATE_PRICE = "calculate.price";

	/**
	 * Values of the CALCULATE_STATUS extra. A missing extra reads as 0, which matches none of
	 * them.
	 */
	public static final int STATUS_PLUS=1;
	public static final int STATUS_EVEN=2;
	public static final int STATUS_MINUS=3;
	private String orderLoadUrl;
	private OrderParametersModel orderParametersModel;
	private int calculateStatus;
	private String calculateNum;
	private String calculatePrice;
	@Binding(id=R.id.status_view)
	TextView status_view;

	@Binding(id=R.id.status_content)
	TextView status_content;

	
	private Binder binder = new Binder();
	String tare;
	String totalWeight;
	String weightMinus;
	private String orderId;

	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		// Each string stays null if its extra is absent. onConfigureView needs
		// orderParametersModel and a numeric calculateNum.
		orderLoadUrl=activity.getIntent().getStringExtra(ORDER_LOAD_URL);
		orderParametersModel=(OrderParametersModel) activity.getIntent().getSerializableExtra(ORDER_PARAMETERS);
		calculateStatus=activity.getIntent().getIntExtra(CALCULATE_STATUS, 0);
		calculateNum=activity.getIntent().getStringExtra(CALCULATE_NUM);
		calculatePrice=activity.getIntent().getStringExtra(CALCULATE_PRICE);
		tare=activity.getIntent().getStringExtra(TARE);
		totalWeight=activity.getIntent().getStringExtra(TOTAL_WEIGHT);
		weightMinus=activity.getIntent().getStringExtra(KEY_WEIGHT_MINUS);
		orderId=activity.getIntent().getStringExtra(KEY_ORDER_ID);
		

	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		showContent();
		int imgId=0;
		int colorId=0;
		String status="";
		// Net weight the driver loaded: for example, a load_total of 30 minus a load_tare of 10
		// gives 20.
		loadNetWeight=orderParametersModel.getLoad_total()-orderParametersModel.getLoad_tare();
		// Total freight is the delivered weight times the price per ton: "21" at a transport price
		// of 50 gives 1050. calculateNum must parse as a number, or Float.valueOf throws
		// NumberFormatException.
		double transportPriceSum=Float.valueOf(calculateNum)*orderParametersModel.getTransport_price();
		switch (calculateStatus) {
		case STATUS_PLUS:
			imgId = R.drawable.blue_round_normal;
			colorId = R.color.blue;
			status = "盈";
			// Zeroing these does not change the request, because load sends them only for
			// STATUS_MINUS.
			weightMinus="0";
			calculatePrice="0";
			// The five-argument overload adds a rise line: delivered minus loaded net weight, for
			// example 21 - 20 = 1.
			status_content.setText(htmlString(
					Format.format(loadNetWeight),
					Format.format(Double.valueOf(calculateNum)),
					Format.format(Double.valueOf(calculateNum) - loadNetWeight),
					Format.format(orderParametersModel.getTransport_price()),
					Format.format(transportPriceSum)));
			break;
		case STATUS_EVEN:
			imgId = R.drawable.green_round_normal;
			colorId = R.color.green;
			status = "平";
			weightMinus="0";
			calculatePrice="0";
			// The four-argument overload has no line for a weight difference.
			status_content.setText(htmlString(
					Format.format(loadNetWeight),
					Format.format(Double.valueOf(calculateNum)),
					Format.format(orderParametersModel.getTransport_price()),
					Format.format(transportPriceSum)));
			break;
		case STATUS_MINUS:
			imgId = R.drawable.red_round_normal;

			colorId = R.color.red;

			status = "亏";
			
			// The loss value is weightMinus times calculatePrice, so 2 tons at 100 gives 200. It
			// is taken off the freight total, so 1050 - 200 = 850. Both strings must parse as
			// numbers here.
			status_content
					.setText(htmlStringMin(
							Format.format(loadNetWeight),
							Format.format(Double.valueOf(calculateNum)),
							Format.format(Double.valueOf(weightMinus)),
							Format.format(Double.valueOf(calculatePrice)),
							Format.format(Float.valueOf(weightMinus)
									* Float.valueOf(calculatePrice)),
							Format.format(orderParametersModel.getTransport_price()),
							Format.format(transportPriceSum-(Float.valueOf(weightMinus)
									* Float.valueOf(calculatePrice)))));
			break;

		}

		// The drawable, label and colour resource chosen in the switch are applied once, after it.
		status_view.setBackgroundResource(imgId);
		status_view.setText(status);
		status_view.setTextColor(getActivity().getResources().getColor(colorId));
	
		

	}
	float loadNetWeight=0f;


	@OnClick(id=R.id.submit_button)
	private View.OnClickListener submitClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			load(orderLoadUrl);
		}
	};

	private DefaultActionBarController actionBarController  = new DefaultActionBarController();
	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> orderLoadListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {
			if(data.isSuccess()){
				ToastUtil.showLong(data.getDesc());
				// Listeners on this event, such as CargoManagementStatusTwo, start a fresh load of
				// their list.
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
				// The screen may have been left before the reply came.
				if(getActivity()!=null){
					getActivity().finish();
				}
			}else{
				// On failure the activity stays open, so the user can submit again.
				ErrorHandler e  = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CargoOrderLoadCalculateFragment.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	private void load(String orderLoadUrl) {
		
		

		// The URL comes whole from the intent; no base URL is added in front of it.
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(orderLoadUrl, orderLoadListener);
		
		req.addParam("tare", tare);
		req.addParam("total_weight", totalWeight);
		// Loss fields are sent only for a loss, even at a unit price of 0.
		if(calculateStatus==STATUS_MINUS){
			req.addParam("loss_weight",weightMinus);
			req.addParam("unit_price", calculatePrice);
		}
		
		
		req.setParser(new JSONModelParser());

		VolleyDispatcher.getInstance().dispatch(req);
	}
	/**
	 * Builds the loss summary from black label text and red values, in argument order.
	 * Html.fromHtml treats each \n as whitespace, so these do not break lines.
	 */
	private Spanned htmlStringMin(String shippedWeight,String deliveryLoad,String lossWeight,String lossPrice,String lossTotal,String transport_price,String transportTotal) {
		return Html
				.fromHtml("<font color='#000000'>司机运货净重</font><font color='#FF432F'>  "
						+ shippedWeight
						+ "  </font><font color='#000000'>吨；\n实际到货净重</font><font color='#FF432F'>  "
						+ deliveryLoad
						+ "  </font><font color='#000000'>吨；\n损失货物</font><font color='#FF432F'>  "
						+ lossWeight
						+ "  </font><font color='#000000'>吨,\n每吨价格</font><font color='#FF432F'>  "
						+ lossPrice
						+ "  </font><font color='#000000'>元，共计</font><font color='#FF432F'>  "
						+ lossTotal
						+ "  </font><font color='#000000'>元；\n每吨运费</font><font color='#FF432F'>  "
						+ transport_price
						+ "  </font><font color='#000000'>元，合计总运费</font><font color='#FF432F'>  "
						+ transportTotal
						+ "  </font><font color='#000000'>元；</font>");
	
	}
	/**
	 * Summary for STATUS_EVEN: net weights and freight only.
	 */
	private Spanned htmlString(String shippedWeight,String deliveryLoad,String transport_price,String transportTotal) {
		return Html
				.fromHtml("<font color='#000000'>司机运货净重</font><font color='#FF432F'>  "
						+ shippedWeight
						+ "  </font><font color='#000000'>吨；\n实际到货净重</font><font color='#FF432F'>  "
						+ deliveryLoad
						+ "  </font><font color='#000000'>吨；\n每吨运费</font><font color='#FF432F'>  "
						+ transport_price
						+ "  </font><font color='#000000'>元，合计总运费</font><font color='#FF432F'>  "
						+ transportTotal
						+ "  </font><font color='#000000'>元；</font>");
	}
	/**
	 * Summary for STATUS_PLUS. It differs from the four-argument overload only by the rise line
	 * after the delivered weight.
	 */
	private Spanned htmlString(String shippedWeight,String deliveryLoad,String loadRise,String transport_price,String transportTotal) {
		return Html
				.fromHtml("<font color='#000000'>司机运货净重</font><font color='#FF432F'>  "
						+ shippedWeight
						+"  </font><font color='#000000'>吨；\n实际到货净重</font><font color='#FF432F'>  "
						+ deliveryLoad
						+ "  </font><font color='#000000'>吨；\n涨</font><font color='#FF432F'>  "
						+ loadRise
						+ "  </font><font color='#000000'>吨；\n每吨运费</font><font color='#FF432F'>  "
						+transport_price
						+ "  </font><font color='#000000'>元，合计总运费</font><font color='#FF432F'>  "
						+transportTotal
						+"  </font><font color='#000000'>元；</font>");
	}
	
}

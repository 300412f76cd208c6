/*
 * Shows how much cargo was lost between loading and unloading and lets the user confirm or change
 * that loss before moving on. onConfigureView computes the loss once, from the order model's load
 * weights and the unloaded net passed in as calculateNum, and prefills the editable field with it.
 * On submit, a zero entry goes to CargoOrderLoadCalculateFragment with STATUS_EVEN, and any other
 * value goes to CargoOrderWeightPriceFragment with the entered loss. Both routes forward the URL,
 * the model, the tare and the total weight, then finish this activity.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.model.OrderParametersModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.util.Format;
import com.jalletra.common.util.InputUtil;
import com.jalletra.common.util.ToastUtil;

/**
 * 亏损统计Fragment
 * @category Fragment.
 */
@Layout(id=R.layout.fragment_cargo_order_weight_calculate_show)
@ActionBar(title="亏损统计")
@Statistics(page="亏损统计")
public class CargoOrderWeightCalculateFragment extends BaseFragment {

	/**
	 * These key strings match the literals used when starting the next screens, so the extras pass
	 * along unchanged.
	 */
	public static final String ORDER_LOAD_URL = "order.load.url";  //装货
	public static final String ORDER_PARAMETERS = "order.parameters";//货物详情
	public static final String CALCULATE_NUM = "calculate.num";//卸货净重
	public static final String TARE = "tare";//皮重
	public static final String TOTAL_WEIGHT = "total.weight";//总重
	
	@Binding(id = R.id.weight_total)
	EditText weight_total;
	@Binding(id = R.id.weight_calculate)
	TextView weightCalculate;
	@Binding(id = R.id.weitght_status)
	TextView weitght_status;
	@Binding(id = R.id.calculate_content_sub)
	TextView calculateContentSub;
	
	private String orderLoadUrl;
	private OrderParametersModel orderParametersModel;
	/**
	 * The unloaded net as text. It is parsed in onConfigureView and forwarded unchanged.
	 */
	private String calculateNum;
	
	private Binder binder = new Binder();
	/**
	 * Tare and total weight are only carried through to the next screen.
	 */
	String tare;//皮重
	String totalWeight;//总重
	
	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		orderLoadUrl = activity.getIntent().getStringExtra(ORDER_LOAD_URL);
		// onConfigureView dereferences this model, so the extra must be present.
		orderParametersModel = (OrderParametersModel) activity.getIntent().getSerializableExtra(ORDER_PARAMETERS);
		calculateNum = activity.getIntent().getStringExtra(CALCULATE_NUM);
		
		tare = activity.getIntent().getStringExtra(TARE);
		totalWeight = activity.getIntent().getStringExtra(TOTAL_WEIGHT);
		
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		this.showContent();
		
		// The hint tells the user to enter 0 when the parties settled offline. A zero entry is
		// what the submit listener routes as STATUS_EVEN.
		calculateContentSub.setText(Html.fromHtml("平台默认会自动计算并获取亏吨数，如果双方已通过线下协商，不做亏吨统计，请将上面的文本框的数字改为“<font color='#FF432F'>0</font>”。"));
		
		weitght_status.setText("吨");
		// Loss is the loaded net minus the unloaded net. For example, 40 - 10 = 30 t loaded and
		// 28.5 t unloaded gives a loss of 1.5 t. calculateNum must be a numeric string, because a
		// null or non-numeric value throws here.
		double lostWeight = (orderParametersModel.getLoad_total()-orderParametersModel.getLoad_tare())-Float.valueOf(calculateNum);
		// The field receives the same loss value, formatted by Format.format, and stays editable.
		// The user's text, not the computed loss, is what gets forwarded.
		weight_total.setText(Format.format(orderParametersModel.getLoad_total()-orderParametersModel.getLoad_tare()-Float.valueOf(calculateNum)));
		// The label shows the unloaded net and the computed loss.
		weightCalculate.setText(htmlString(Format.format(Double.parseDouble(calculateNum)),Format.format(lostWeight)));
		
		InputUtil.limit(weight_total, 99999, 2);
	}
	
	
	@OnClick(id = R.id.submit_button)
	private View.OnClickListener	submitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			/**进行统计*/
			if(TextUtils.isEmpty(weight_total.getText().toString())){
				ToastUtil.showLong("请输入正确数据");
			}else if(weight_total.getText().toString().matches("0*\\.?0*")){
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				// The target fragment class goes under "key.FragmentClass" for
				// FragmentContainerActivity.
				intent.putExtra("key.FragmentClass",
						CargoOrderLoadCalculateFragment.class);
				intent.putExtra("order.load.url", orderLoadUrl);
				intent.putExtra("order.parameters", orderParametersModel);
				intent.putExtra("calculate.status", CargoOrderLoadCalculateFragment.STATUS_EVEN);
				intent.putExtra("tare", tare);//皮重
				intent.putExtra("calculate.num", calculateNum);//累计卸货吨数
				intent.putExtra("total.weight", totalWeight);//总重
				// This activity finishes after starting the next one, so it does not remain behind
				// it.
				getActivity().startActivity(intent);
				getActivity().finish();
			}else{
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass",
						CargoOrderWeightPriceFragment.class);
				intent.putExtra(CargoOrderWeightPriceFragment.ORDER_LOAD_URL, orderLoadUrl);//装货接口
				intent.putExtra(CargoOrderWeightPriceFragment.ORDER_PARAMETERS, orderParametersModel);//订单参数
				intent.putExtra(CargoOrderWeightPriceFragment.SHOW_CONTENT, calculateNum);//累计卸货吨数
				intent.putExtra(CargoOrderWeightPriceFragment.TARE, tare);//皮重
				// The loss forwarded is the text the user entered, which may differ from the
				// computed value.
				intent.putExtra(CargoOrderWeightPriceFragment.KEY_WEIGHT_MINUS,weight_total.getText().toString());//亏吨
				intent.putExtra(CargoOrderWeightPriceFragment.TOTAL_WEIGHT, totalWeight);//总重
				getActivity().startActivity(intent);
				getActivity().finish();
			}
			
		}
	};
	
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	@Override
	protected ActionBarController getActionBarController() {
		return this.actionBarController;
	}
	
	
	/** 拼接&&颜色*/
	private Spanned htmlString(String netWeight,String lostWeight) {

		// The message reports the unloaded net the user entered, says it does not match the
		// shipped tonnage, and gives the total loss.
		return Html.fromHtml("<font color='#000000'>您输入的卸货净重为" +
				"</font>" +
				"<font color='#FF432F'>  "+netWeight+"  </font>" +
						"<font color='#000000'>吨，与运货吨数不符，" +
						"共亏" +
						"</font>" +
				"<font color='#FF432F'>  "+lostWeight+"  </font>" +
						"<font color='#000000'>吨，请输入货品吨数</font>"
				);
	}
}

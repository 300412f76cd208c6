/*
 * Asks for the cargo's unit price per tonne once a loss has been confirmed, reusing the loss
 * layout with its hint and tag title hidden. It reads the URL, the order model, the unloaded net
 * (SHOW_CONTENT), the tare, the total weight and the loss from the intent, and shows the net and
 * loss in the label. On submit it forwards all of these plus the entered price to
 * CargoOrderLoadCalculateFragment with STATUS_MINUS, then finishes this activity.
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
import com.jalletra.common.util.InputUtil;
import com.jalletra.common.util.ToastUtil;

/**
 * 货品单价
 * @category Fragment.
 */
@Layout(id=R.layout.fragment_cargo_order_weight_calculate_show)
@ActionBar(title="货品单价")
@Statistics(page="货品单价")
public class CargoOrderWeightPriceFragment extends BaseFragment {

	public static final String ORDER_LOAD_URL = "order.load.url";  //装货
	public static final String ORDER_PARAMETERS = "order.parameters";//货物详情
	/**
	 * Holds what the loss screen passed as calculateNum. It is sent on under "calculate.num".
	 */
	public static final String SHOW_CONTENT = "show.content";//卸货净重
	public static final String TARE = "tare";//皮重
	public static final String TOTAL_WEIGHT = "total.weight";//总重
	/**
	 * The loss as the user entered it on the previous screen.
	 */
	public static final String KEY_WEIGHT_MINUS = "key.weight.minus";//亏吨
	
	@Binding(id = R.id.weight_total)
	EditText weight_total;
	@Binding(id = R.id.weight_calculate)
	TextView weightCalculate;
	@Binding(id = R.id.weitght_status)
	TextView weitght_status;
	@Binding(id = R.id.calculate_content_sub)
	TextView calculateContentSub;
	@Binding(id = R.id.tag_title)
	TextView tagTitle;
	
	private String orderLoadUrl;
	private OrderParametersModel orderParametersModel;
	private String showContent;

	private Binder binder = new Binder();
	
	String tare;//皮重
	String totalWeight;//总重
	String weightMinus;//亏吨
	
	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		orderLoadUrl = activity.getIntent().getStringExtra(ORDER_LOAD_URL);
		orderParametersModel = (OrderParametersModel) activity.getIntent().getSerializableExtra(ORDER_PARAMETERS);
		showContent = activity.getIntent().getStringExtra(SHOW_CONTENT);
		
		tare = activity.getIntent().getStringExtra(TARE);
		totalWeight = activity.getIntent().getStringExtra(TOTAL_WEIGHT);
		weightMinus = activity.getIntent().getStringExtra(KEY_WEIGHT_MINUS);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		this.showContent();
		
		// The hint text is still set on the next lines, but it stays invisible while GONE.
		calculateContentSub.setVisibility(View.GONE);
		tagTitle.setVisibility(View.GONE);
		calculateContentSub.setText(Html.fromHtml("平台默认会自动计算并获取亏吨数，如果双方已通过线下协商，不做亏吨统计，请将上面的文本框的数字改为“<font color='#FF432F'>0</font>”。"));
		
		// The unit label switches to yuan per tonne, so the shared weight field now holds a price.
		weitght_status.setText("元/每吨");
		// The net and loss are shown as the strings received, without reformatting.
		weightCalculate.setText(htmlString(showContent,weightMinus));
		
		InputUtil.limit(weight_total, 99999, 2);
	}
	
	
	@OnClick(id = R.id.submit_button)
	private View.OnClickListener	submitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			/**进行统计*/
			if(TextUtils.isEmpty(weight_total.getText().toString())){
				// Only empty input is rejected. Any other text, including "0", is forwarded as the
				// price.
				ToastUtil.showLong("请输入正确数据");
			}else{
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass",
						CargoOrderLoadCalculateFragment.class);
				intent.putExtra("order.load.url", orderLoadUrl);
				intent.putExtra("order.parameters", orderParametersModel);
				// The concatenation turns a missing value into the text "null" rather than null.
				intent.putExtra("calculate.num", ""+showContent);//卸货吨数
				intent.putExtra("calculate.status", CargoOrderLoadCalculateFragment.STATUS_MINUS);
				intent.putExtra("calculate.price", weight_total.getText().toString());//货物单价
				intent.putExtra("tare", tare);//皮重
				intent.putExtra("total.weight", totalWeight);//总重
				intent.putExtra("key.weight.minus", weightMinus);//亏吨
				// Starting the next screen and then finishing keeps this activity out of the way
				// when the user goes back.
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
	private Spanned htmlString(String currentWeight,String lostWeight) {
		// This matches the loss screen's message but ends by asking for a unit price.
		return Html.fromHtml("<font color='#000000'>您输入的卸货净重为</font>" +
				"<font color='#FF432F'>  "+currentWeight+"  </font>" +
				"<font color='#000000'>吨，与运货吨数不符，共亏" +
				"</font><font color='#FF432F'>  "
				+ lostWeight + "  </font><font color='#000000'>" +
						"吨，请输入货品吨数单价</font>");
	}
}

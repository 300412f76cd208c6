/*
 * Shows a list of operator records for a cargo order. onActivityCreated reads the list URL and
 * cargo id from the launching Intent. onConfigureView binds the ListView, adds a header, sets up
 * the adapter and requests the list. The reply fills the adapter through operatorListListener, or
 * is passed to ErrorHandler and shown as a toast.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.OperatorListAdapter;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@ActionBar(title = "经办纪录")
@Layout(id = R.layout.fragment_frame_listview_layout)
@Statistics(page = "经办纪录")
public class CargoOrderOperatorListFragment extends BaseFragment {
	/**
	 * Intent extra keys that callers set when launching this screen.
	 */
	public static final String ORDER_OPERATOR_URL = "order.operator.url";
	public static final String CARGO_ID = "key.cargo.id";
	private String orderOperatorUrl;//列表接口
	private String cargoId;

	private Binder binder = new Binder();

	@Binding(id = R.id.listview)
	private ListView mListView;

	private OperatorListAdapter mAdapter;
	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	/**
	 * A successful reply goes straight into the adapter. A failed reply is handled with
	 * SplashFragment as the splash target and its description is toasted.
	 */
	private HttpRequest.ResultListener<ListResult<JSONModel>> operatorListListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request,
				ListResult<JSONModel> data) {
			if (data.isSuccess()) {
				mAdapter.setData(data);
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CargoOrderOperatorListFragment.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};


	/**
	 * Runs before onConfigureView, so orderOperatorUrl is already set when load is called.
	 */
	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		cargoId = activity.getIntent().getStringExtra(CARGO_ID);
		orderOperatorUrl =activity.getIntent().getStringExtra(ORDER_OPERATOR_URL);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		showContent();
		// The header is added before setAdapter because older Android releases reject
		// addHeaderView after an adapter is set.
		View header = View.inflate(getActivity(),
				R.layout.header_operator_order_layout, null);
		mAdapter = new OperatorListAdapter();
		mListView.addHeaderView(header);
		mListView.setAdapter(mAdapter);
		mListView.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_bg));
		// Called only after mAdapter exists, because the result listener writes into it.
		load(orderOperatorUrl);
	}

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	/**
	 * Builds a request whose reply is parsed by JSONListParser and dispatched through the shared
	 * Volley dispatcher.
	 */
	private void load(String url) {
		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
				url, operatorListListener);
		req.setParser(new JSONListParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
}

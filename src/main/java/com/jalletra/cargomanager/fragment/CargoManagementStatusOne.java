/*
 * Shows a pull-to-refresh list of one cargo's orders in status 1, fetched from /order/manage and
 * parsed into JSON models. onConfigureView binds fields, wires the refresh control and posts the
 * first refresh. Each refresh clears the adapter and sends one request, whose listener fills the
 * adapter or shows the empty layout and publishes the count. A CargoStatusManager listener,
 * registered in onConfigureView and removed in onDestroyView, reloads on PUBLISH_SUCC and reverses
 * the rows on STATUS_DOWN_ONE. Row holders bind their buttons by annotation and start other
 * screens through FragmentContainerActivity with the activity given to the constructor.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.alverel.widget.SwipeRefreshLayoutControl;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CallDriverDialog;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.cargomanager.model.OrderParametersModel;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 待装载 tab: lists this cargo's orders in status 1, built like CargoManagementStatusTwo. Each load
 * reports the row count to CargoStatusManager under STATUS_ONE_NUM. Its rows open the driver order
 * detail with type 1, where the driver is accepted or refused, and the 发货 screen, where the load
 * weights are entered and sent to the row's load_url.
 */
@Layout(id = R.layout.fragment_frame_listview_empty_layout)
public class CargoManagementStatusOne extends ViewController {

	/**
	 * This controller binds its own fields, because the ViewController base only inflates the
	 * view.
	 */
	private Binder binder = new Binder();

	@Binding(id = R.id.listview)
	private ListView mListView;
	/**
	 * Lives as long as the controller, not the view; every refresh clears it before loading.
	 */
	private StatusOneAdapter mAdapter = new StatusOneAdapter();

	@Binding(id = R.id.empty_layout)
	private LinearLayout emptyLayout;
	@Binding(id = R.id.empty_title)
	private TextView emptyTilte;
	@Binding(id = R.id.empty_image)
	private ImageView emptyImage;
	/**
	 * Used for every intent and for the call dialog's fragment manager, independently of
	 * ViewController.getActivity.
	 */
	private FragmentActivity fragmentActivity;
	/**
	 * Sent as cargo_id in each request and passed on as ORDER_ID to the load screen.
	 */
	private String cargoId = "";//货物id

	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

	/**
	 * Holds the last non-empty result. STATUS_DOWN_ONE reorders it.
	 */
	ListResult<JSONModel> listResult = new ListResult<JSONModel>();

	public CargoManagementStatusOne(FragmentActivity activity, String cargoId) {
		this.cargoId = cargoId;
		fragmentActivity = activity;
	}

	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		// Runs on the view the base class has just inflated from @Layout.
		binder.bindView(this, getView());
		mListView.setAdapter(mAdapter);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
		refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
		// Must follow setSwipeRefreshLayout, because setOnRefreshListener installs the listener on
		// that layout.
		refreshLayoutControl.setOnRefreshListener(refreshListener);
		// Posted, so the spinner and the first load start once the view is attached.
		refreshLayoutControl.triggerRefreshDelayed();

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh only while the first row is at the top.
				refreshLayoutControl.getSwipeRefreshLayout().setEnabled(firstVisibleItem == 0);
			}
		});

		// Paired with the unregister in onDestroyView.
		CargoStatusManager.getInstance().registerListener(cargoStatusListener);
	}

	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// setData appends, so without this clear a refresh would repeat the rows already
			// shown.
			mAdapter.clear();
			load();
		}
	};

	private void load() {
		String url = ContextProvider.getBaseURL() + "/order/manage";
		// No page parameter is sent, so one request returns what the list shows.
		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, cargoDetailListener);
		req.addParam("cargo_id", cargoId);
		req.addParam("cargo_status", "1");
		req.setParser(new JSONListParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}

	private HttpRequest.ResultListener<ListResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
			// The spinner stops on every result, success or failure.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			if (data.isSuccess()) {
				// An empty result publishes "0" and also replaces listResult.
				if (data.getModels().size() == 0) {
					// The adapter was already cleared by the refresh, so only the empty layout is
					// shown; setEmptyView lets the ListView show it while the list has no rows.
					emptyLayout.setVisibility(View.VISIBLE);
					emptyTilte.setText("目前还没有待装载的车辆！");
					emptyImage.setBackgroundResource(R.drawable.empty_cargo_status);
					mListView.setEmptyView(emptyLayout);
					listResult = data;
					CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_ONE_NUM, "0");
				} else {
					// With fewer than 8 rows the adapter marks the page as the last.
					mAdapter.setData(data);
					listResult = data;
					// The row count as text, e.g. three rows publish "3".
					CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_ONE_NUM, data.getModels().size() + "");
				}
			} else {
				ErrorHandler e = new ErrorHandler();
				// The handler is given SplashFragment before handling, and the server's
				// description is toasted as well.
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CargoManagementStatusOne.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {

		@Override
		public void onModelEvent(CargoStatusEvent event, String model) {
			switch (event) {
			case PUBLISH_SUCC:
				// Reloads through the posted refresh, which clears the adapter first.
				refreshLayoutControl.triggerRefreshDelayed();
				break;
			// Shows the last kept result in reverse order without a new request.
			case STATUS_DOWN_ONE:
				ArrayList<JSONModel> modelsOne = listResult.getModels();
				// Reverses the kept list in place, and setModels keeps that same list, so
				// listResult and the adapter share it. Example: rows A, B, C show as C, B, A, and
				// a second event restores A, B, C.
				Collections.reverse(modelsOne);
				// Also resets the adapter's paging flags before it takes the list.
				mAdapter.clear();
				mAdapter.setModels(modelsOne);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroyView() {
		super.onDestroyView();
		// Without this the manager would keep calling a listener whose views are gone.
		CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
	}

	class StatusOneAdapter extends ModelAdapter<JSONModel> {
		@Override
		protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
			return new StatusOneViewHolder(inflater);
		}
	}

	/**
	 * The row of the other tabs with the status-1 actions: button one 发货, button two unused,
	 * button three calls the driver, the left button opens the detail with type 1 and the right
	 * button dials the operator.
	 */
	class StatusOneViewHolder implements ModelAdapter.ViewHolder<JSONModel> {
		private View view;
		@Binding(id = R.id.cargo_status_one_button)
		private TextView cargoStatusOneButton;
		@Binding(id = R.id.cargo_status_two_button)
		private TextView cargoStatusTwoButton;
		@Binding(id = R.id.cargo_status_three_button)
		private TextView cargoStatusThreeButton;
		@Binding(id = R.id.cargo_status_right_button, format = "{{order.operator}}")
		private TextView cargoStatusRightButton;
		@Binding(id = R.id.avatar)
		private CircleImageView avatar;
		@Binding(id = R.id.car_license, format = "{{user.vehicle_number}}")
		private TextView carLicense;
		/**
		 * One Binder per holder, so its remembered format views are this row's own.
		 */
		private Binder binder = new Binder();
		private JSONModel model;

		public StatusOneViewHolder(LayoutInflater inflater) {
			// Inflated without a parent, since the adapter hands the view to the ListView.
			view = inflater.inflate(R.layout.item_cargo_status_one_child, null);
			binder.bindView(this, view);
			// Labels and colours that do not depend on the model are set once per holder, not per
			// row.
			cargoStatusOneButton.setText("发货");
			cargoStatusOneButton.setBackgroundResource(R.drawable.cargo_status_red_bright_selector);
			// INVISIBLE keeps the button's space, so the other buttons do not shift.
			cargoStatusTwoButton.setVisibility(View.INVISIBLE);
			cargoStatusThreeButton.setText(R.string.cargo_call_driver);
			cargoStatusThreeButton.setBackgroundResource(R.drawable.cargo_status_green_selector);
		}

		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			// Fills the operator and vehicle number formats; a missing value shows as empty text.
			binder.bindData(model);
			// The launcher icon is given for both drawable arguments.
			ImageLoader.load(model.getKeyPath("user.avatar", String.class),
					avatar, R.drawable.ic_launcher, R.drawable.ic_launcher);
		}

		@Override
		public View getView() {
			return view;
		}

		@OnClick(id = R.id.cargo_status_one_button)
		private View.OnClickListener statusOneClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Float.valueOf throws on a non-numeric order weight or price string.
				OrderParametersModel orderParametersModel = new OrderParametersModel();
				orderParametersModel.setLoad_tare(Float.valueOf(model.getKeyPath("order.load_tare", String.class)));
				orderParametersModel.setLoad_total(Float.valueOf(model.getKeyPath("order.load_total", String.class)));
				orderParametersModel.setTransport_price(Float.valueOf(model.getKeyPath("order.transport_price", String.class)));
				orderParametersModel.setUnload_tare(Float.valueOf(model.getKeyPath("order.unload_tare", String.class)));
				orderParametersModel.setUnload_total(Float.valueOf(model.getKeyPath("order.unload_total", String.class)));
				Intent loadIntent = new Intent(fragmentActivity, FragmentContainerActivity.class);
				loadIntent.putExtra("key.FragmentClass", CargoOrderPublishShowFragment.class);
				// load_url sits at the top level of the row, whereas the weights sit under order.
				loadIntent.putExtra(CargoOrderPublishShowFragment.ORDER_LOAD_URL, model.getString("load_url"));
				loadIntent.putExtra(CargoOrderPublishShowFragment.ORDER_PARAMETERS, orderParametersModel);
				loadIntent.putExtra(CargoOrderPublishShowFragment.ORDER_ID, cargoId);
				// Earlier load weights as text; the screen treats "0" or none as not weighed.
				loadIntent.putExtra(CargoOrderPublishShowFragment.KEY_LOAD_TARE, model.getKeyPath("order.load_tare", String.class));
				loadIntent.putExtra(CargoOrderPublishShowFragment.KEY_LOAD_TOTAL, model.getKeyPath("order.load_total", String.class));
				fragmentActivity.startActivity(loadIntent);
			}
		};

		@OnClick(id = R.id.cargo_status_three_button)
		private View.OnClickListener statusThreeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionSheet callActionSheet = new ActionSheet();
				CallDriverDialog callDialog = new CallDriverDialog();
				callDialog.setActionSheet(callActionSheet);
				// Passes the vehicle and the backup contact number, both read from contact_url.
				callDialog.setDriverMobile(model.getKeyPath("contact_url.vehicle", String.class),
						model.getKeyPath("contact_url.backup", String.class));
				callActionSheet.setViewController(callDialog);
				// Shown with the activity's fragment manager under the tag "call".
				callActionSheet.show(fragmentActivity.getSupportFragmentManager(), "call");
			}
		};

		@OnClick(id = R.id.cargo_status_right_button)
		private View.OnClickListener statusRightClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the dialer with the operator's number; the user still
				// places the call.
				Intent callMobile = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + model.getKeyPath("order.operator_mobile", String.class)));
				callMobile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				fragmentActivity.startActivity(callMobile);
			}
		};

		@OnClick(id = R.id.cargo_status_left_button)
		private View.OnClickListener statusLeftClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 1 shows the accept and refuse buttons of the detail screen.
				Intent detailIntent = new Intent(fragmentActivity, FragmentContainerActivity.class);
				detailIntent.putExtra("key.FragmentClass", CargoDriverOrderDetailFragment.class);
				detailIntent.putExtra(CargoDriverOrderDetailFragment.ORDER_DETAIL_URL, model.getString("detail_url"));
				detailIntent.putExtra(CargoDriverOrderDetailFragment.FRAGMENT_TPYE, 1);
				fragmentActivity.startActivity(detailIntent);
			}
		};
	}
}

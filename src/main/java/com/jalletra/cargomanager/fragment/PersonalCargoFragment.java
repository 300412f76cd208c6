/*
 * Shows the user's cargo list, eight rows per page, with pull-to-refresh. onConfigureView creates
 * the adapter and hooks up the list, the refresh control and CargoStatusManager. load(page)
 * requests /cargo and stores the page number on the request. cargoManagementListener uses that
 * number to decide whether the list starts fresh. Refresh always loads page 1, and later pages
 * arrive when the adapter's PageControl asks for them. Tapping a row acts on its status, and only
 * status 3 opens an editing screen.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.Statistics;
import com.alverel.widget.SwipeRefreshLayoutControl;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.CargoManagementAdapter;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@ActionBar(title = "我的货单")
@Layout(id = R.layout.fragment_frame_listview_layout)
@Statistics(page = "我的货单")
public class PersonalCargoFragment extends BaseFragment {

	@Binding(id = R.id.listview)
	private ListView mListView;

	/**
	 * Created in onConfigureView; the listeners below all expect it to be set before they run.
	 */
	private CargoManagementAdapter mAdapter;

	/**
	 * The SwipeRefreshLayout itself is attached in onConfigureView. The result handler and the
	 * scroll listener reach it through getSwipeRefreshLayout.
	 */
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	/**
	 * A pull always asks for page 1, so the result handler clears the list before adding the
	 * reply.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			load(1);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the "status" of the tapped row's model. Statuses 1, 2 and 4 only show a toast,
			// 3 opens the edit screen, and any other value does nothing.
			int cargoStatus = mAdapter.getItem(position).getInt("status");
			switch (cargoStatus) {
			case 1:
				ToastUtil.showLong("待审核");
				break;
			case 2:
				ToastUtil.showLong("审核未通过");
				break;
			case 3:
				// 进入编辑详情页
				Intent intent = new Intent(getActivity(), ContainerActivity.class);
				intent.putExtra("viewControllerClass", CargoManagementDetailEditFragment.class);
				// The numeric id is turned into a string by concatenation, for example 42 becomes
				// "42". The key has the same text as ModifyFragment.CARGO_ID.
				intent.putExtra("key.cargo.id", ""+mAdapter.getItem(position).getInt("id"));
				getActivity().startActivity(intent);
				break;
			case 4:
				ToastUtil.showLong("已结束");
				break;
			}
		}
	};

	private HttpRequest.ResultListener<ListResult<JSONModel>> cargoManagementListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
			// The spinner is stopped first, so it ends on failure as well as on success.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);

			if (data.isSuccess()) {
				// The attachment is the page number set in load. Page 1 clears the adapter before
				// setData, so a refresh replaces the rows; pages 2 and later reach setData without
				// clearing.
				if (request.getAttachment(Integer.class) == 1) {
					mAdapter.clear();
				}

				mAdapter.setData(data);
			}
			else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(PersonalCargoFragment.this, data);

				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	/**
	 * The adapter calls onLoadPage with the page it wants next, and this forwards it unchanged to
	 * load.
	 */
	private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {

		@Override
		public void onLoadPage(int page) {
			load(page);
		}
	};

	/**
	 * Only PUBLISH_SUCC clears the list and reloads page 1. Every other event, UPDATE_SUCC
	 * included, falls to default and changes nothing.
	 */
	private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {
		public void onModelEvent(CargoStatusEvent status, String model) {
			switch (status) {
			case PUBLISH_SUCC:
				mAdapter.clear();
				load(1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);

		this.showContent();

		mAdapter = new CargoManagementAdapter(getActivity());
		mAdapter.setPageControl(pageControl);

		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(24);
		mListView.setOnItemClickListener(itemClickListener);

		// This view is found by id directly rather than through @Binding, unlike mListView.
		SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		refreshLayoutControl.setSwipeRefreshLayout(layout);
		refreshLayoutControl.setOnRefreshListener(refreshListener);

		// Starts a delayed refresh instead of calling load directly, so the first request goes
		// through the same path as a pull.
		refreshLayoutControl.triggerRefreshDelayed();

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 列表在顶部时启用下拉刷新，否则禁用
				if (firstVisibleItem == 0) {
					refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
				}
				else {
					refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
				}
			}
		});
		// Registered each time the view is configured and removed in onDestroyView, so each
		// registration has a matching removal.
		CargoStatusManager.getInstance().registerListener(cargoStatusListener);
	}

	private void load(int page) {
		String url = ContextProvider.getBaseURL() + "/cargo";

		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url,
				cargoManagementListener);
		req.addParam("page", String.valueOf(page));
		// Asks for eight items per page; for example, load(3) sends page=3 and pagenum=8. The page
		// is also attached so the result handler knows which page came back.
		req.addParam("pagenum", "8");
		req.setAttachment(page);

		req.setParser(new JSONListParser());

		VolleyDispatcher.getInstance().dispatch(req);
	}

	/**
	 * Replaces the default controller that getActionBarController returns.
	 */
	public void setActionBarController(DefaultActionBarController actionBarController) {
		this.actionBarController = actionBarController;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
	}

}

/*
 * Shows, in a pull-to-refresh list, the orders of one cargo with status 2, fetched from the
 * /order/manage endpoint. onConfigureView binds the views, attaches the adapter and starts a
 * delayed first refresh. Each refresh clears the adapter and calls load, and the reply arrives in
 * cargoDetailListener. That listener fills the adapter or shows the empty layout, keeps the reply
 * in listResult and publishes the item count through CargoStatusManager. The same manager drives
 * cargoStatusListener, which is registered in onConfigureView and unregistered in onDestroyView.
 */
package com.jalletra.cargomanager.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.ViewController;
import com.alverel.widget.SwipeRefreshLayoutControl;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.CargoManagementStatusAdapter;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;

@Layout(id = R.layout.fragment_frame_listview_empty_layout)
public class CargoManagementStatusTwo extends ViewController{

	private Binder binder=new Binder();
	
	@Binding(id=R.id.listview)
	private ListView mListView;
	CargoManagementStatusAdapter mAdapter;
	
	@Binding(id=R.id.empty_layout)
	private LinearLayout emptyLayout;
	@Binding(id=R.id.empty_title)
	private TextView emptyTilte;
	@Binding(id=R.id.empty_image)
	private ImageView emptyImage;
	private FragmentActivity fragmentActivity;
	private String cargoId="";//货物id


	/**
	 * Keeps the activity for the adapter and the cargo id that load sends as cargo_id; neither is
	 * checked for null.
	 */
	public CargoManagementStatusTwo(FragmentActivity activity, String cargoId) {
		this.cargoId=cargoId;
		fragmentActivity=activity;
	}

	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		binder.bindView(this, getView());
		
		// The same status 2 is sent as cargo_status in load.
		mAdapter=new CargoManagementStatusAdapter(fragmentActivity,2,cargoId);
		mListView.setAdapter(mAdapter);
		
		SwipeRefreshLayout refreshLayout=(SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
		refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
		refreshLayoutControl.setOnRefreshListener(refreshListener);
		// Starts the first load through refreshListener, so the adapter has to be set before this
		// call.
		refreshLayoutControl.triggerRefreshDelayed();
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only while the first row is the top visible one, so a
				// downward swipe in mid-list scrolls the list instead of reloading.
				if(firstVisibleItem==0){
					refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
				}else{
					refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
				}
				
			}
		});
		
		// Must stay paired with the unregister call in onDestroyView.
		CargoStatusManager.getInstance().registerListener(cargoStatusListener);
		
	}
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			// Clearing before the request means a failed request leaves the list empty rather than
			// showing old rows.
			mAdapter.clear();
			load();
		}
	};
	
	/**
	 * The reply is parsed as a list of JSON models and delivered to cargoDetailListener.
	 */
	private void load() {
		String url = ContextProvider.getBaseURL() 
				+ "/order/manage";
		
		
		HttpRequest<ListResult<JSONModel>> req 
				= new HttpRequest<ListResult<JSONModel>>(url,
						cargoDetailListener);
		req.addParam("cargo_id", cargoId);
		req.addParam("cargo_status", "2");
		req.setParser(new JSONListParser());
		
		VolleyDispatcher.getInstance().dispatch(req);
	
	}
	
	private HttpRequest.ResultListener<ListResult<JSONModel>> cargoDetailListener 
	= new HttpRequest.ResultListener<ListResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request,
				ListResult<JSONModel> data) {
			// The spinner is stopped on every reply, whether it succeeded or failed.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			if(data.isSuccess()){
				// An empty result publishes a count of "0" and also replaces listResult.
				if(data.getModels().size() == 0){
					emptyLayout.setVisibility(View.VISIBLE);
					emptyTilte.setText("目前还没有运输中的车辆！");
					emptyImage.setBackgroundResource(R.drawable.empty_cargo_status);
					// ListView shows emptyLayout in place of the rows only while the adapter has
					// no items.
					mListView.setEmptyView(emptyLayout);
					listResult=data;
					CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_TWO_NUM, "0");
				}else{
					mAdapter.setData(data);
					listResult=data;
					// The count is published as a string, so 5 models give "5".
					CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_TWO_NUM, data.getModels().size()+"");
				}
			}else{
				// On failure the adapter stays cleared from onRefresh, listResult keeps the
				// previous reply and no count is published.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CargoManagementStatusTwo.this, data);
				ToastUtil.showLong(data.getDesc());
			}
			
		}
	};
	
	
	/**
	 * Holds the last result. STATUS_DOWN_TWO reorders it.
	 */
	ListResult<JSONModel> listResult=new ListResult<JSONModel>();
	private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener=new ModelStatusListener<CargoStatusEvent, String>() {

		@Override
		public void onModelEvent(CargoStatusEvent event, String model) {
			switch (event) {
			case PUBLISH_SUCC:
				refreshLayoutControl.triggerRefreshDelayed();
			break;
			
			case STATUS_DOWN_TWO:
					// Reverses the models taken from the last reply, so A,B,C becomes C,B,A, and
					// then gives them to the adapter.
					ArrayList<JSONModel> modelsTwo = listResult.getModels();
					try{
						Collections.reverse(modelsTwo);
					}catch(Exception e){
						e.printStackTrace();
					}
					// The adapter is cleared first, so the reversed models replace the rows
					// instead of being added to them.
					mAdapter.clear();
					mAdapter.setModels(modelsTwo);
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
		CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
		
	}

}

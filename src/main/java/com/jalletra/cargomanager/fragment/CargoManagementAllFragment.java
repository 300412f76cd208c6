/*
 * Shows the current user's cargo as a paged list loaded from the server's /cargo endpoint, with
 * pull-to-refresh, an empty-state panel and a button that leads to publishing. onCreateView binds
 * the views, connects the adapter's page control, sets up the refresh control, starts a delayed
 * refresh and registers for cargo status events. Every load goes through load(page), which is
 * called by the refresh listener, the adapter's page requests and cargo status events. Each
 * response arrives in cargoManagementListener, which clears the list for page 1 and then fills it
 * or shows the empty panel. The status listener registered in onCreateView is removed in
 * onDestroyView, so the two calls must stay paired.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.alverel.widget.SwipeRefreshLayoutControl;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.CargoManagementAdapter;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.model.Validation;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.ToastUtil;

@Layout(id = R.layout.fragment_frame_listview_empty_layout)
public class CargoManagementAllFragment extends ViewController {




	@Binding(id=R.id.listview)
	private ListView mListView;
	
	@Binding(id=R.id.empty_layout)
	private LinearLayout emptyLayout;
	
	@Binding(id=R.id.empty_image)
	private ImageView emptyImage;
	
	@Binding(id=R.id.empty_title)
	private TextView emptyTilte;
	
	@Binding(id=R.id.submit_button)
	private TextView submit_button;
	
	private Binder binder = new Binder();
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl(); 
	/**
	 * Users whose personal status is not STATUS_PASSED get a toast and are sent to
	 * ValidationFragment, and the early return skips the publish screen. Everyone else opens
	 * UpdateProductFragment. Both screens open through FragmentContainerActivity, named by the
	 * key.FragmentClass extra.
	 */
	@OnClick(id=R.id.submit_button)
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") != Validation.STATUS_PASSED){
    			ToastUtil.showShort("个人信息未认证，需要验证");
    			Intent resultIntent = new Intent(getActivity(), FragmentContainerActivity.class);
    			resultIntent.putExtra("key.FragmentClass", ValidationFragment.class);
    			getActivity().startActivity(resultIntent);
    			return;
    		}
			
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", UpdateProductFragment.class);
				getActivity().startActivity(intent);
		}
	};
	private CargoManagementAdapter mAdapter;
	/**
	 * Waits 3000 ms and then reloads page 1. The spinner keeps turning until
	 * cargoManagementListener receives the response and switches it off.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					load(1);
				}
			}, 3000);
		}
	}; 
	

	
	/**
	 * Acts on the tapped item's status value. Only status 3 opens an editor. Statuses 1, 2 and 4
	 * only show a toast, and any other value does nothing.
	 */
	private ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int cargoStatus = mAdapter.getItem(position).getInt("status");
			switch (cargoStatus) {
			case 1:
				ToastUtil.showLong("待审核");
				break;
			case 2:
				ToastUtil.showLong("审核未通过");
				break;
			case 3:
				Intent intent = new Intent(getActivity(),
						ContainerActivity.class);
				intent.putExtra("viewControllerClass",
						CargoManagementDetailEditFragment.class);
				// Concatenating with "" turns the int id into a String, so the receiving screen
				// has to read key.cargo.id as a string extra.
				intent.putExtra("key.cargo.id", mAdapter.getItem(position).getInt("id")+"");
				getActivity().startActivity(intent);
				break;
			case 4:
				ToastUtil.showLong("已结束");
				break;
			default:
				break;
			}
		}
	};
	
    private HttpRequest.ResultListener<ListResult<JSONModel>> cargoManagementListener = new HttpRequest.ResultListener<ListResult<JSONModel>>(){
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
        	// The spinner is stopped before the success check, so it stops on failed responses as
        	// well.
        	refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if(data.isSuccess()) {
            	// The attachment is the page number set in load. Page 1 replaces the list, even
            	// when it is empty, and later pages append to it.
            	if(request.getAttachment(Integer.class) == 1){
            		mAdapter.clear();
            	}
            	// ListView shows the empty view only while the adapter holds no items.
            	if(data.getModels().size()==0){
            		emptyLayout.setVisibility(View.VISIBLE);
            		submit_button.setVisibility(View.VISIBLE);
            		emptyTilte.setText(htmlString());
            		emptyImage.setBackgroundResource(R.drawable.empty_cargo_management);
            		mListView.setEmptyView(emptyLayout);
            	}else{
					mAdapter.setData(data);
            	}
            } else {
            	// On failure the error goes to ErrorHandler, which is set up with SplashFragment,
            	// and the server's description is also shown as a toast.
            	ErrorHandler e = new ErrorHandler();
            	e.setSplashFragment(SplashFragment.class);
            	e.handleError(CargoManagementAllFragment.this, data);
            	ToastUtil.showLong(data.getDesc());
            }
        }
    };
    
    /**
     * The adapter calls this when it wants another page. The page number goes straight to load and
     * becomes the request's attachment.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };
    
    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
    	super.onCreateView(inflater, container);
    	binder.bindView(this, getView());
    	
		mAdapter = new CargoManagementAdapter(getActivity());
		mAdapter.setPageControl(pageControl);
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(24);
		mListView.setOnItemClickListener(itemClickListener);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) getView()
                .findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(layout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);
        // The first load is not called directly here; it comes from this delayed refresh trigger.
        refreshLayoutControl.triggerRefreshDelayed();
        CargoStatusManager.getInstance().registerListener(cargoStatusListener);
        // The scroll listener gates the SwipeRefreshLayout, so a downward swipe in the middle of
        // the list scrolls the list instead of starting a reload.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only while the list is scrolled to the top
                if (firstVisibleItem == 0) {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                } else {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }

            }

        });
    }
    
    /**
     * Public entry point that CargoManagementContainerFragment calls after it switches to this
     * page.
     */
    public void refresh(){
    	refreshLayoutControl.triggerRefresh();
    }
    private Spanned htmlString(){
     	return Html.fromHtml("<font color='#1c1c1c'>您当前还没有发布货物信息，\n</font><font color='#FF432F'>请先发布！</font> ");
    }
    /**
     * Requests one page of 8 items ("pagenum" is the page size) and stores the page number as the
     * attachment. The listener reads that attachment back to decide whether to clear the list, so
     * page 1 is the only request that replaces existing rows.
     */
    private void load(int page) {
        final String url = ContextProvider.getBaseURL() + "/cargo";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, cargoManagementListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");
        req.setAttachment(page);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
        
    }
    
    /**
     * PUBLISH_SUCC and UPDATE_CARGO_MANAGEMENT_ALL are handled the same way. The adapter is
     * emptied at once and page 1 is requested, so the list stays empty until the response arrives.
     * All other events are ignored.
     */
    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {
		
		@Override
		public void onModelEvent(CargoStatusEvent event, String model) {
			switch (event) {
			case PUBLISH_SUCC:
				mAdapter.clear();
				load(1);
				break;
			case UPDATE_CARGO_MANAGEMENT_ALL:
			mAdapter.clear();
				load(1);
				break;
			default:
				break;
			}
		}
	};
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Unregistering stops the status manager from calling load on a fragment whose views are
    	// gone.
    	CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
    }
 

}

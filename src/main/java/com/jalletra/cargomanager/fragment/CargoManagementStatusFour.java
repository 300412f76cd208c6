/*
 * Lists the orders in status 4 for one cargo, fetched in a single unpaged request from
 * /order/manage with cargo_status=4. The creator passes the activity and cargo id through the
 * constructor, and onConfigureView builds the adapter from both, starts an initial refresh and
 * registers with CargoStatusManager. Each successful load stores its result in listResult and
 * reports the row count to CargoStatusManager under STATUS_FOUR_NUM. A STATUS_DOWN_FOUR event
 * redraws the stored rows in reversed order without a new request, and PUBLISH_SUCC starts a fresh
 * refresh.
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

/**
 * Same layout as the publish list. refresh_layout is looked up by hand in onConfigureView.
 */
@Layout(id = R.layout.fragment_frame_listview_empty_layout)
public class CargoManagementStatusFour extends ViewController {

    private Binder binder = new Binder();

    @Binding(id = R.id.listview)
    private ListView mListView;

    @Binding(id = R.id.empty_layout)
    private LinearLayout emptyLayout;

    @Binding(id = R.id.empty_title)
    private TextView emptyTilte;

    @Binding(id = R.id.empty_image)
    private ImageView emptyImage;
    /**
     * Null until onConfigureView; the refresh and event listeners use it.
     */
    private CargoManagementStatusAdapter mAdapter;

    /**
     * Replaced by the constructor's id and sent as cargo_id with every request.
     */
    private String cargoId = "";

    /**
     * Given to the adapter instead of getActivity(), so it must be supplied at construction.
     */
    private FragmentActivity fragmentActivity;

    public CargoManagementStatusFour(FragmentActivity fragmentActivity,String id) {
        this.cargoId = id;
        this.fragmentActivity = fragmentActivity;
    }

    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();


    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(this, getView());
        // The 4 passed here matches cargo_status 4 sent by load().
        mAdapter = new CargoManagementStatusAdapter(fragmentActivity,4,cargoId);
        mListView.setAdapter(mAdapter);

        SwipeRefreshLayout swipeRefreshLayout = ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout));
        refreshLayoutControl.setSwipeRefreshLayout(swipeRefreshLayout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);
        // The refresh listener is set just above, so this trigger performs the first load.
        refreshLayoutControl.triggerRefreshDelayed();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh works only while the first row is the top visible one; for
                // example, firstVisibleItem 2 disables it.
                if (firstVisibleItem == 0) {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                } else {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }

            }
        });

        // Paired with the unregister in onDestroyView.
        CargoStatusManager.getInstance().registerListener(cargoStatusListener);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // Clears first because there is no paging here: one request returns the whole list,
            // which replaces the old rows.
            mAdapter.clear();
            load();
        }
    };


    private HttpRequest.ResultListener<ListResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> result) {

            // Stopped before the outcome is checked, so the spinner also ends on failure.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (result.isSuccess()) {
                if (result.getModels().size() == 0) {

                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyTilte.setText("目前还没有运输中的车辆！");
                        emptyImage.setBackgroundResource(R.drawable.empty_cargo_status);
                    mListView.setEmptyView(emptyLayout);
                    listResult = result;
                    // Reports zero orders for status 4, so whoever listens for STATUS_FOUR_NUM can
                    // show the count.
                    CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_FOUR_NUM,"0");
                } else {
                    mAdapter.setData(result);
                    // The latest result, empty or not, is kept for STATUS_DOWN_FOUR.
                    listResult = result;
                    // The count is sent as a string; for example, 5 rows give "5".
                    CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_FOUR_NUM,result.getModels().size() + "");
                }
            } else {
                // Failures go to ErrorHandler with SplashFragment, and the server's description is
                // also toasted.
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(CargoManagementStatusFour.this,
                        result);
                ToastUtil.showLong(result.getDesc());
            }
        }
    };

    /**
     * Starts as an empty result until the first load.
     */
    ListResult<JSONModel> listResult = new ListResult<JSONModel>();

    /**
     * Sends the cargo id with the fixed status 4, without a page parameter.
     */
    private void load() {
        String url = ContextProvider.getBaseURL() + "/order/manage";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
                url, cargoDetailListener);
        req.addParam("cargo_id", cargoId);
        req.addParam("cargo_status", "4");
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * 事件处理
     */
    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {

        @Override
        public void onModelEvent(CargoStatusEvent event, String model) {

            // Only PUBLISH_SUCC and STATUS_DOWN_FOUR are handled; other events are ignored.
            switch (event) {
                case PUBLISH_SUCC:
                    // Goes through the refresh control, so the spinner shows and refreshListener
                    // clears and reloads.
                    refreshLayoutControl.triggerRefreshDelayed();
                    break;
                case STATUS_DOWN_FOUR:

                    // Works on the rows from the last load rather than fetching again, and shows
                    // them in reverse of their current order.
                    ArrayList<JSONModel> modelsFour = listResult.getModels();
                    try {
                        //逆序排列
                        Collections.reverse(modelsFour);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mAdapter.clear();
                    mAdapter.setModels(modelsFour);
                    // Redraws the ListView from the replaced models.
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
        // Stops status events once the view is destroyed.
        CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);

    }
}

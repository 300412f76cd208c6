/*
 * Lists cargo orders that friends have shared with the user, loading them from /cargo/sharemanage
 * a page at a time. onConfigureView binds the views and sets up a CargoManagementAdapter in share
 * mode, whose page control calls load(page). It then triggers a delayed pull-to-refresh that loads
 * page 1. Each request carries its page number as an attachment, so the result listener knows
 * whether to clear the adapter first and then shows either the empty state or the rows. A
 * CargoStatusManager listener, registered at configure time and removed in onDestroyView, reloads
 * from page 1 after publish, update or close events.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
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
public class CargoManagementPartakeFragment extends ViewController {

    @Binding(id = R.id.listview)
    private ListView mListView;
    @Binding(id = R.id.empty_image)
    private ImageView emptyImage;
    @Binding(id = R.id.empty_layout)
    private LinearLayout emptyLayout;
    @Binding(id = R.id.empty_title)
    private TextView emptyTilte;
    /**
     * Hidden whenever an empty response arrives, so the empty state here has no submit action.
     */
    @Binding(id = R.id.submit_button)
    private TextView submit_button;
    private CargoManagementAdapter mAdapter;

    private Binder binder = new Binder();
    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

    /**
     * Compares the current user's status with Validation.STATUS_PASSED. Users who are not passed
     * see a toast and go to ValidationFragment; everyone else goes to UpdateProductFragment.
     */
    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status")!=Validation.STATUS_PASSED){
                ToastUtil.showShort("个人信息未认证，需要验证");
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                intent.putExtra("key.FragmentClass", ValidationFragment.class);
                getActivity().startActivity(intent);
            }else{
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                intent.putExtra("key.FragmentClass", UpdateProductFragment.class);
                getActivity().startActivity(intent);
            }

        }
    };


    @Override
    protected void onConfigureView() {
        binder.bindView(this, getView());

        mAdapter = new CargoManagementAdapter(getActivity());
        // The adapter requests further pages through pageControl, which calls load(page).
        mAdapter.setPageControl(pageControl);
        mAdapter.setShare(true);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(24);
        mListView.setOnItemClickListener(itemClickListener);


        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(swipeRefreshLayout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);
        // The first load starts from this refresh trigger rather than a direct call, so the
        // refresh indicator shows while page 1 loads.
        refreshLayoutControl.triggerRefreshDelayed();



        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            // Pull-to-refresh is only allowed while the list is scrolled to the top
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(firstVisibleItem==0){
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                }else{
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }
            }
        });

        CargoStatusManager.getInstance().registerListener(cargoStatusListener);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh always restarts at page 1, and the adapter is cleared when that result
            // arrives.
            load(1);
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("viewControllerClass", CargoManagementDetailEditFragment.class);
            // The numeric id is turned into a string by concatenation, under the same key the
            // detail screens use for a cargo id.
            intent.putExtra("key.cargo.id", "" + mAdapter.getItem(position).getInt("id"));
            getActivity().startActivity(intent);

        }
    };

    private void load(int page) {
        String url = ContextProvider.getBaseURL() + "/cargo/sharemanage";

        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, cargoManagementListener);

        // Page numbers start at 1, and pagenum is always sent as 8.
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");

        // The page travels with the request so the listener can tell whether the response is for
        // page 1 and needs a clear first.
        req.setAttachment(page);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ListResult<JSONModel>> cargoManagementListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
            // The refresh indicator is stopped for every response, whether it succeeded or failed.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (data.isSuccess()) {
                int page = request.getAttachment(Integer.class);
                // Only page 1 clears the adapter, even when it is empty. Later pages go in
                // without clearing.
                if (page == 1) {
                    mAdapter.clear();
                }
                // An empty response shows the empty state, which ListView hides again while the
                // adapter holds rows.
                if (data.getModels().size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    mListView.setEmptyView(emptyLayout);
                    submit_button.setVisibility(View.GONE);
                    emptyTilte.setText("您还没有好友分享过来的订单");
                    emptyImage.setBackgroundResource(R.drawable.empty_cargo_management);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    mAdapter.setData(data);
                }
            } else {
                // On failure the ErrorHandler, given SplashFragment, handles the result, and the
                // server's description is shown as a toast; the list keeps its current rows.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(CargoManagementPartakeFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };

    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {
        @Override
        public void onModelEvent(CargoStatusEvent event, String model) {
            // All three handled events do the same thing: clear the rows at once and reload page
            // 1, whose result clears again before new data is set. Any other event is ignored.
            switch (event) {
                case PUBLISH_SUCC:
                    mAdapter.clear();
                    load(1);
                    break;
                case UPDATE_SUCC:
                    mAdapter.clear();
                    load(1);
                    break;
                case CLOSE_SUCC:
                    mAdapter.clear();
                    load(1);
                    break;
            }
        }
    };


    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Removes the listener registered in onConfigureView, so later events no longer call
        // load() on a destroyed view.
        CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
    }
}

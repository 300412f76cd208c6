/*
 * Shows the current user's published cargo as a paged list from the /cargo/manage endpoint, eight
 * items per page. Pull-to-refresh asks for page 1 and the adapter asks for later pages through
 * pageControl. Both go through load(), which tags each request with its page so
 * cargoManagementListener knows when to clear the adapter. Tapping a row opens the cargo edit
 * screen for that row's id, and the publish button first checks the user's verification status. A
 * CargoStatusManager listener, registered in onConfigureView and removed in onDestroyView, reloads
 * from page 1 after publish, update or close events.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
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

/**
 * The layout must hold the ids bound below plus refresh_layout, which onConfigureView looks up by
 * hand.
 */
@Layout(id = R.layout.fragment_frame_listview_empty_layout)
public class CargoManagementPublishFragment extends ViewController {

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
     * Made visible only when a successful load returns no rows.
     */
    @Binding(id = R.id.submit_button)
    private TextView submit_button;

    /**
     * Null until onConfigureView runs, and every listener below dereferences it.
     */
    private CargoManagementAdapter mAdapter;

    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();


    @Override
    protected void onConfigureView() {
        // Fills the @Binding fields from the inflated view. It runs first because mListView is
        // used on the next lines.
        binder.bindView(this, getView());

        mAdapter = new CargoManagementAdapter(getActivity());
        // The adapter requests later pages through pageControl, which forwards each page number to
        // load(page).
        mAdapter.setPageControl(pageControl);
        mListView.setAdapter(mAdapter);
        // setDividerHeight takes pixels, not dp, so this gap changes with screen density.
        mListView.setDividerHeight(24);

        mListView.setOnItemClickListener(itemClickListener);
        SwipeRefreshLayout swipeRefreshLayout = ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout));
        refreshLayoutControl.setSwipeRefreshLayout(swipeRefreshLayout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);

        // The refresh listener is set on the line above, so this initial trigger fills the list
        // without a user pull.
        refreshLayoutControl.triggerRefreshDelayed();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is allowed only while the first row is the top visible one. For
                // example, firstVisibleItem 3 disables it, so a downward swipe inside the list
                // scrolls instead of reloading.
                if (firstVisibleItem == 0) {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                } else {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }

            }
        });
        // Paired with the unregister in onDestroyView, so status events stop reaching this
        // controller once its view is gone.
        CargoStatusManager.getInstance().registerListener(cargoStatusListener);
    }

    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            JSONModel jsonModel = UserManager.getInstance().getCurrentUser().getJsonModel();
            // The status comes from the cached user JSON. Any value other than
            // Validation.STATUS_PASSED leads to ValidationFragment instead of the publish screen.
            int status = jsonModel.getInt("status");

            if (status != Validation.STATUS_PASSED) {
                ToastUtil.showShort("个人信息未认证，需要验证");
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                // The fragment to host is passed as a class under key.FragmentClass.
                intent.putExtra("key.FragmentClass", ValidationFragment.class);
                getActivity().startActivity(intent);

            } else {
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                intent.putExtra("key.FragmentClass", UpdateProductFragment.class);
                getActivity().startActivity(intent);
            }

        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull always restarts at page 1, and the result listener clears the adapter for
            // that page.
            load(1);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses ContainerActivity with the viewControllerClass key, unlike the publish button,
            // which uses FragmentContainerActivity with key.FragmentClass.
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("viewControllerClass", CargoManagementDetailEditFragment.class);

            /**
             * 请求订单详情，cargoid
             */
            intent.putExtra("key.cargo.id", mAdapter.getItem(position).getInt("id") + "");

            getActivity().startActivity(intent);
        }
    };


    private HttpRequest.ResultListener<ListResult<JSONModel>> cargoManagementListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> result) {

            // The spinner is stopped before the outcome is checked, so it ends on failures too.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);

            if (result.isSuccess()) {
                // The page number comes back from the attachment set in load(). Page 1 clears
                // the adapter first, even when it is empty; later pages go to setData without
                // clearing.
                int thisPage = request.getAttachment(Integer.class);
                if (thisPage == 1) {
                    mAdapter.clear();
                }
                // An empty page shows the empty layout and the publish button, which ListView
                // hides again while the adapter holds rows.
                if (result.getModels().size() == 0) {

                    emptyLayout.setVisibility(View.VISIBLE);
                    submit_button.setVisibility(View.VISIBLE);
                    emptyTilte.setText(htmlString());
                    emptyImage.setBackgroundResource(R.drawable.empty_cargo_management);
                    // With an empty view set, ListView shows emptyLayout only while the adapter
                    // holds no rows.
                    mListView.setEmptyView(emptyLayout);

                } else {
                    // A non-empty page goes to the adapter as the whole ListResult.
                    mAdapter.setData(result);
                }
            } else {
                // Failures go to ErrorHandler with SplashFragment as its splash screen, and the
                // server's description is also shown as a long toast.
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(CargoManagementPublishFragment.this,
                        result);
                ToastUtil.showLong(result.getDesc());
            }
        }
    };

    /**
     * Bridges the adapter's paging to load(). It is a field so onConfigureView can pass it to the
     * adapter.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };


    /**
     * Sends page and pagenum=8 as parameters and attaches the page number. For example, load(2)
     * sends page=2 and the listener reads back 2, so rows already shown are kept.
     */
    private void load(int page) {
        String url = ContextProvider.getBaseURL() + "/cargo/manage";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
                url, cargoManagementListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");
        // Boxed to an Integer here and read back with getAttachment(Integer.class), so the
        // attachment must stay an int page number.
        req.setAttachment(page);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * Builds the empty-state title: dark text followed by a red prompt. Html.fromHtml treats the
     * \n as HTML whitespace, not a line break.
     */
    private Spanned htmlString() {
        return Html.fromHtml(
                "<font color='#1c1c1c'>" +
                        "您当前还没有发布货物信息，\n" +
                        "</font>" +
                        "<font color='#FF432F'>" +
                        "请先发布！" +
                        "</font>" +
                        " ");
    }

    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {

        @Override
        public void onModelEvent(CargoStatusEvent event, String model) {

            // Publish, update and close each clear the list at once and then refetch page 1. Any
            // other event is ignored.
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

                default:
                    break;
            }

        }
    };

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Matches the register in onConfigureView.
        CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);

    }
}

package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CallDriverDialog;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

//司机订单详情

@ActionBar(title = "司机订单详情")
@Layout(id = R.layout.fragment_cargo_driver_order_detail)
@Statistics(page = "司机订单详情")
public class CargoDriverOrderDetailFragment extends BaseFragment {
    /**
     * Intent extra keys read in onActivityCreated. The launching activity must set them before
     * this fragment is shown.
     */
    public static final String CARGO_ID = "key.cargo.id"; //货物id

    public static final String FRAGMENT_TPYE = "fragment.tpye"; //进行状态监听

    public static final String ORDER_DETAIL_URL = "order.detail.url"; //订单详情地址

    private String cargoId;

    private String orderDetailUrl;

    private int fragmentTpye;

    private Binder binder = new Binder();

    private String recordUrl;  //通话录音

    private String callMobile; //联系客服电话

    private String operatorContact; //联系客服

    String driverMobile;

    String driverMobileBar;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    private String consentUrl; //同意地址

    private String refuseUrl; //拒绝地址

    @Binding(id = R.id.avatar)
    private CircleImageView avatar; //头像

    @Binding(format = "{{user.realname}}", id = R.id.name)
    private TextView name; //名字

    @Binding(format = "{{user.mobile}}", id = R.id.mobile)
    private TextView mobile;  //电话

    @Binding(format = "{{order.type}}", id = R.id.type)
    private TextView type;  //经营品类

    @Binding(format = "{{order.number}}", id = R.id.number)
    private TextView number;  //牌照号码

    @Binding(format = "{{order.length}} 米", id = R.id.length)
    private TextView length;  //车长

    @Binding(format = "{{order.height}} 米", id = R.id.height)
    private TextView height; //车厢高度

    @Binding(format = "{{order.weight}} 吨", id = R.id.weight)
    private TextView weight; // 车厢/轮胎

    @Binding(format = "{{order.order_count}}", id = R.id.order_count)
    private TextView order_count; //平均单量

    @Binding(format = "{{order.finish_at}}", id = R.id.finish_at)
    private TextView finish_at; //最近完成交易

    @Binding(format = "{{order.can_weight}} 吨", id = R.id.can_weight)
    private TextView can_weight;  //最高可接重量

    @Binding(format = "{{order.load_suttle}} 吨", id = R.id.weight_total)
    private TextView weight_total; //装货重量

    @Binding(id = R.id.weight_total_layout)
    LinearLayout weight_total_layout;

    @Binding(format = "{{order.unload_suttle}} 吨", id = R.id.unload_suttle)
    private TextView unload_suttle; //卸货重量

    @Binding(id = R.id.unload_suttle_layout)
    LinearLayout unload_suttle_layout;

    @Binding(format = "{{order.loss_weight}} 吨", id = R.id.loss_weight)
    private TextView loss_weight; //货物损耗

    @Binding(id = R.id.loss_weight_layout)
    LinearLayout loss_weight_layout;

    @Binding(format = "{{order.transport_total}} 元", id = R.id.transport_total)
    private TextView transport_total; //运费

    @Binding(id = R.id.transport_total_layout)
    LinearLayout transport_total_layout;

    @Binding(format = "{{order.operator}}", id = R.id.operator)
    private TextView operator; //客服

    @Binding(id = R.id.validation)
    private TextView validation; //金牌司机

    @Binding(id = R.id.bottom_layout)
    private LinearLayout bottomLayout;

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        cargoId = activity.getIntent().getStringExtra(CARGO_ID);
        orderDetailUrl = activity.getIntent().getStringExtra(ORDER_DETAIL_URL);
        // A missing extra reads as 0. No case below matches 0, so the bottom bar keeps the
        // visibility from the layout.
        fragmentTpye = activity.getIntent().getIntExtra(FRAGMENT_TPYE, 0);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // Bind first, because showContent, the visibility switch and every result callback use the
        // bound fields.
        binder.bindView(CargoDriverOrderDetailFragment.this, rootView);
        showContent();

        // only type 1 shows the accept/refuse buttons
        switch (fragmentTpye) {
            case 1:
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                bottomLayout.setVisibility(View.GONE);
                break;
            case 3:
                bottomLayout.setVisibility(View.GONE);
                break;
            case 4:
                bottomLayout.setVisibility(View.GONE);
                break;
        }
        // The detail request goes out after binding so its callback can fill the views.
        // consentUrl, refuseUrl and the phone fields stay null until it succeeds.
        loadOrderDetail(orderDetailUrl);
    }

    @OnClick(id = R.id.okay_button)
    private View.OnClickListener okayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // consentUrl is only assigned by a successful detail load; before that nothing is sent.
            if (consentUrl != null) {
                okayLoad(consentUrl);
            }
        }
    };

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (refuseUrl != null) {
                cancelLoad(refuseUrl);
            }
        }
    };

    @OnClick(id = R.id.call_mobile)
    private View.OnClickListener callMobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap builds a new sheet and dialog. Both driver numbers come from the detail
            // response.
            final ActionSheet actionSheet = new ActionSheet();
            CallDriverDialog callDriverViewController = new CallDriverDialog();
            callDriverViewController.setActionSheet(actionSheet);
            callDriverViewController.setDriverMobile(driverMobile, driverMobileBar);
            actionSheet.setViewController(callDriverViewController);
            actionSheet.show(getActivity().getSupportFragmentManager(), "call");
        }
    };

    @OnClick(id = R.id.operator_contact)
    private View.OnClickListener operatorContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_DIAL only fills in the number in the dialer and does not place the call. The
            // number is order.operator_mobile from the detail response, so nothing opens before it.
            if (callMobile == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callMobile));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    };
    private HttpRequest.ResultListener<ModelResult<JSONModel>> orderDetailListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request,
                                     ModelResult<JSONModel> data) {
                    if (data.isSuccess()) {
                        // bindData fills every @Binding format from this model, including unit
                        // suffixes such as " 米" and " 吨", before the fields below are read.
                        binder.bindData(data.getModel());
                        ImageLoader.load(data.getModel().getKeyPath("user.avatar", String.class),
                                avatar, R.drawable.ic_launcher, R.drawable.ic_launcher);
                        recordUrl = data.getModel().getString("record_url");
                        // callMobile and operatorContact both take order.operator_mobile.
                        callMobile = data.getModel().getKeyPath("order.operator_mobile", String.class);
                        operatorContact = data.getModel().getKeyPath("order.operator_mobile", String.class);
                        // contact_url.vehicle and contact_url.backup are passed together to
                        // CallDriverDialog.
                        driverMobile = data.getModel().getKeyPath("contact_url.vehicle", String.class);
                        driverMobileBar = data.getModel().getKeyPath("contact_url.backup", String.class);
                        consentUrl = data.getModel().getKeyPath("consent_url", String.class);
                        refuseUrl = data.getModel().getKeyPath("refuse_url", String.class);

                        // The row is hidden when load_suttle is missing, empty or exactly "0". A
                        // value such as "0.0" does not equal "0", so the row stays visible.
                        if (TextUtils.isEmpty(data.getModel().getKeyPath("order.load_suttle", String.class))
                                || "0".equals(data.getModel().getKeyPath("order.load_suttle", String.class))) {
                            weight_total_layout.setVisibility(View.GONE);
                        }

                        // The freight, loss and unload rows all hide on unload_suttle alone, not
                        // on their own values. Rows are only ever hidden here; nothing sets them
                        // back to VISIBLE.
                        if (TextUtils.isEmpty(data.getModel().getKeyPath("order.unload_suttle", String.class))
                                || "0".equals(data.getModel().getKeyPath("order.unload_suttle", String.class))) {
                            transport_total_layout.setVisibility(View.GONE);
                            loss_weight_layout.setVisibility(View.GONE);
                            unload_suttle_layout.setVisibility(View.GONE);
                        }
                    } else {
                        // ErrorHandler gets SplashFragment as its splash target and handles the
                        // error against this fragment. The server description is then shown as a
                        // toast as well.
                        ErrorHandler e = new ErrorHandler();
                        e.setSplashFragment(SplashFragment.class);
                        e.handleError(CargoDriverOrderDetailFragment.this, data);
                        ToastUtil.showLong(data.getDesc());
                    }
                }
            };

    //接货
    private HttpRequest.ResultListener<ModelResult<JSONModel>> orderOkayListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
                    if (data.isSuccess()) {
                        // Accepting posts PUBLISH_SUCC with an empty payload so listeners refresh,
                        // then closes the activity.
                        CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        ErrorHandler e = new ErrorHandler();
                        e.setSplashFragment(SplashFragment.class);
                        e.handleError(CargoDriverOrderDetailFragment.this, data);
                        ToastUtil.showLong(data.getDesc());
                    }
                }
            };

    //拒绝接货
    private HttpRequest.ResultListener<ModelResult<JSONModel>> orderCancelListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
                    if (data.isSuccess()) {
                        // Refusing posts the same PUBLISH_SUCC event as accepting, so listeners
                        // cannot tell the two outcomes apart.
                        CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        ErrorHandler e = new ErrorHandler();
                        e.setSplashFragment(SplashFragment.class);
                        e.handleError(CargoDriverOrderDetailFragment.this, data);
                        ToastUtil.showLong(data.getDesc());
                    }
                }
            };

    //接货
    private void okayLoad(String url) {
        // The full URL comes from consent_url in the detail response. No method is set.
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, orderOkayListener);
        req.setParser(new JSONModelParser());
        req.setErrorListener(errorListener);
        VolleyDispatcher.getInstance().dispatch(req);
    }

    //拒绝接货
    private void cancelLoad(String url) {
        // The full URL comes from refuse_url in the detail response and is sent unchanged.
        HttpRequest<ModelResult<JSONModel>> req =
                new HttpRequest<ModelResult<JSONModel>>(url, orderCancelListener);
        req.setParser(new JSONModelParser());
        req.setErrorListener(errorListener);
        VolleyDispatcher.getInstance().dispatch(req);
    }

    //详情
    private void loadOrderDetail(String url) {
        // The URL is the ORDER_DETAIL_URL intent extra and is used unchanged.
        HttpRequest<ModelResult<JSONModel>> req =
                new HttpRequest<ModelResult<JSONModel>>(url, orderDetailListener);
        req.setParser(new JSONModelParser());
        req.setErrorListener(errorListener);
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ErrorListener errorListener = new HttpRequest.ErrorListener() {
        @Override
        public void onError(HttpRequest<?> request, HttpError error) {
            ToastUtil.showShort(error.getErrorMsg());
        }
    };

    private HttpRequest.ResultListener<ModelResult<JSONModel>> callOperatorContactListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
                    // Success and failure both end in a long toast of the server description.
                    if (data.isSuccess()) {
                        ToastUtil.showLong(data.getDesc());
                    } else {
                        ErrorHandler e = new ErrorHandler();
                        e.setSplashFragment(SplashFragment.class);
                        e.handleError(CargoDriverOrderDetailFragment.this, data);
                        ToastUtil.showLong(data.getDesc());
                    }
                }
            };

    private void callOperatorContact(String url) {
        HttpRequest<ModelResult<JSONModel>> req =
                new HttpRequest<ModelResult<JSONModel>>(url, callOperatorContactListener);
        req.setMethod(Request.Method.POST);
        req.setParser(new JSONModelParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showShort(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> callMobileListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
                    if (data.isSuccess()) {
                        ToastUtil.showLong(data.getDesc());
                    } else {
                        ErrorHandler e = new ErrorHandler();
                        e.setSplashFragment(SplashFragment.class);
                        // This path handles errors against a new BaseViewController, not this
                        // fragment, before showing the toast.
                        e.handleError(new BaseViewController(), data);
                        ToastUtil.showLong(data.getDesc());
                    }
                }
            };

    private void callMobile(String url) {
        HttpRequest<ModelResult<JSONModel>> req =
                new HttpRequest<ModelResult<JSONModel>>(url, callMobileListener);
        req.setMethod(Request.Method.POST);
        req.setParser(new JSONModelParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showShort(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }
}

/*
 * Shows an edit screen for gross (total) and tare weight, seeded from an OrderParametersModel
 * passed in the launching Intent, and shows the net weight live as either field changes.
 * onActivityCreated reads the extras first, and onConfigureView then binds the views, fills the
 * fields and attaches the watcher. On submit, if only one field is filled, the weights go straight
 * to the server through load(). If both are filled, the net weight is compared with the load-side
 * net weight from the model, and a follow-up calculation screen opens in place of this activity.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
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
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.cargomanager.model.OrderParametersModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.Format;
import com.jalletra.common.util.InputUtil;
import com.jalletra.common.util.ToastUtil;

@ActionBar(title = "卸货")
@Layout(id = R.layout.fragment_cargo_order_unload_show)
@Statistics(page = "卸货")
public class CargoOrderLoadShowFragment extends BaseFragment {
    /**
     * Intent extra keys that callers use to fill the launching Intent; onActivityCreated reads
     * each one back.
     */
    public static final String ORDER_LOAD_URL = "order.load.url";
    public static final String ORDER_PARAMETERS = "order.parameters";
    public static final String ORDER_ID = "order.id";
    private String orderLoadUrl;
    private OrderParametersModel orderParametersModel;
    private String orderId;
    public static final String KEY_UNLOAD_TARE = "key.unload.Tare";
    public static final String KEY_UNLOAD_TOTAL = "key.unload.Total";
    private Binder binder = new Binder();
    private String unLoadTare;
    private String unLoadTotal;

    /**
     * Copies the launch extras into fields before the view is configured, because onConfigureView
     * and the click handler depend on orderParametersModel.
     */
    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        orderLoadUrl = activity.getIntent().getStringExtra(ORDER_LOAD_URL);
        orderParametersModel = (OrderParametersModel) activity.getIntent().getSerializableExtra(ORDER_PARAMETERS);
        orderId = activity.getIntent().getStringExtra(ORDER_ID);
        unLoadTare = activity.getIntent().getStringExtra(KEY_UNLOAD_TARE);
        unLoadTotal = activity.getIntent().getStringExtra(KEY_UNLOAD_TOTAL);
    }

    @Binding(id = R.id.weight_total)
    EditText weightTotal;
    @Binding(id = R.id.weight_tare)
    EditText weightTare;
    @Binding(id = R.id.weight_calculate)
    TextView weightCalculate;
    /**
     * Submit chooses one of four paths from which fields are empty: only tare filled, or only
     * total filled, posts at once with the missing value sent as "0"; both empty only shows a
     * prompt; both filled goes to the net-weight comparison.
     */
    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(weightTare.getText().toString()) & TextUtils.isEmpty(weightTotal.getText().toString())) {
                load(orderLoadUrl);
            } else if ((!TextUtils.isEmpty(weightTotal.getText().toString())) & TextUtils.isEmpty(weightTare.getText().toString())) {
                load(orderLoadUrl);
            } else if ((TextUtils.isEmpty(weightTotal.getText().toString())) & TextUtils.isEmpty(weightTare.getText().toString())) {
                weightCalculate.setText("请输入数据");
            } else {
                // Stays -1 if either field fails to parse, so bad input falls into the error toast
                // below instead of a comparison.
                float netWeight = -1;
                try {
                    netWeight = Float.valueOf(weightTotal.getText().toString()) - Float.valueOf(weightTare.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (netWeight <= 0) {
                    ToastUtil.showLong("请输入正确的数据");
                } else {
                    // Compares against the load-side net weight, for example unload 30 - 10 = 20
                    // against load 32 - 10 = 22 gives 20 < 22, which opens the weight calculation
                    // screen.
                    float loadNetWeight = orderParametersModel.getLoad_total() - orderParametersModel.getLoad_tare();
                    if (netWeight < loadNetWeight) {
                        //重量计算
                        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                        intent.putExtra("key.FragmentClass",
                                CargoOrderWeightCalculateFragment.class);
                        // Each branch forwards the URL, the model, the net weight and the raw tare
                        // and total text, then finishes this activity so the new screen replaces
                        // it.
                        intent.putExtra(ORDER_LOAD_URL, orderLoadUrl);
                        intent.putExtra(ORDER_PARAMETERS, orderParametersModel);
                        intent.putExtra("calculate.num", "" + netWeight);
                        intent.putExtra("tare", weightTare.getText().toString());
                        intent.putExtra("total.weight", weightTotal.getText().toString());
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } else if (netWeight == loadNetWeight) {
                        //一致
                        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                        intent.putExtra("key.FragmentClass",
                                CargoOrderLoadCalculateFragment.class);
                        intent.putExtra(ORDER_LOAD_URL, orderLoadUrl);
                        intent.putExtra(ORDER_PARAMETERS, orderParametersModel);
                        intent.putExtra("calculate.num", "" + netWeight);
                        intent.putExtra("calculate.status", CargoOrderLoadCalculateFragment.STATUS_EVEN);
                        intent.putExtra("tare", weightTare.getText().toString());
                        intent.putExtra("total.weight", weightTotal.getText().toString());
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } else {
                        //其他
                        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                        intent.putExtra("key.FragmentClass",
                                CargoOrderLoadCalculateFragment.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra(ORDER_LOAD_URL, orderLoadUrl);
                        intent.putExtra(ORDER_PARAMETERS, orderParametersModel);
                        intent.putExtra("calculate.num", "" + netWeight);
                        intent.putExtra("calculate.status", CargoOrderLoadCalculateFragment.STATUS_PLUS);
                        intent.putExtra("tare", weightTare.getText().toString());
                        intent.putExtra("total.weight", weightTotal.getText().toString());
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }

            }
        }
    };

    /**
     * Binding has to run first because every later line uses the bound EditText and TextView
     * fields.
     */
    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        binder.bindView(this, rootView);
        // Passes the same bounds, 99999 and 2, to InputUtil.limit for both weight inputs.
        InputUtil.limit(weightTare, 99999, 2);
        InputUtil.limit(weightTotal, 99999, 2);
        showContent();
        // Maps a missing value or "0" in the extras to an empty string.
        if (TextUtils.isEmpty(unLoadTare) || "0".equals(unLoadTare)) {
            unLoadTare = "";
        }
        if (TextUtils.isEmpty(unLoadTotal) || "0".equals(unLoadTotal)) {
            unLoadTotal = "";
        }
        // Prefills from the model's unload values and shows 0 as an empty field rather than "0.0".
        weightTare.setText(0f == orderParametersModel.getUnload_tare() ? "" : orderParametersModel.getUnload_tare() + "");
        weightTotal.setText(0f == orderParametersModel.getUnload_total() ? "" : orderParametersModel.getUnload_total() + "");

        // When a total is already known, focus moves to tare as the field still to enter.
        if (orderParametersModel.getUnload_total() > 0) {
            weightTare.requestFocus();
        }
        // Watchers are attached after the prefill setText calls, so prefilling does not trigger
        // updateWeight.
        weightTare.addTextChangedListener(textWatcher);
        weightTotal.addTextChangedListener(textWatcher);
    }

    /**
     * Only afterTextChanged does anything: it recomputes the net-weight label after every edit to
     * either field.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateWeight();
        }
    };

    /**
     * Shows total minus tare in the label, for example "30.5" and "10" give 20.5 formatted by
     * Format.format. A parse failure leaves -1 and shows the total-must-exceed-tare message. Equal
     * values give 0, which still counts as valid here. If either field is empty, the else branch
     * shows the same message.
     */
    private void updateWeight() {
        if (!TextUtils.isEmpty(weightTare.getText().toString()) && !TextUtils.isEmpty(weightTotal.getText().toString())) {
            if (weightTare.length() == 0 || weightTotal.length() == 0) {
                weightCalculate.setText("请输入数据");
            } else {
                float calculateWeight = -1;
                try {
                    calculateWeight = Float.valueOf(weightTotal.getText().toString()) - Float.valueOf(weightTare.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (calculateWeight >= 0) {
                    weightCalculate.setText(htmlString("净重", Format.format(calculateWeight) + "", "吨"));
                } else {
                    weightCalculate.setText("总重必须大于皮重");
                }
            }
        } else {
            weightCalculate.setText("总重必须大于皮重");
        }
    }

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    /**
     * Builds three coloured HTML font spans: black name, red value, blue unit, with spaces between
     * them.
     */
    private Spanned htmlString(String name, String value, String unit) {
        return Html.fromHtml("<font color='#000000'>" + name + "  </font>" +
                "<font color='#FF432F'>  " + value + "  </font>" + "<font color='#2A91BD'>  " + unit + "</font>");
    }

    /**
     * On success, shows the server description, sets the cargo status to PUBLISH_SUCC and closes
     * the activity if the fragment is still attached. On failure, ErrorHandler is given
     * SplashFragment and processes the result, and the server description is still shown as a
     * toast.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> orderLoadListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                ToastUtil.showLong(data.getDesc());
                CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(CargoOrderLoadShowFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    /**
     * Sends the raw field text as tare and total_weight, with "0" for an empty field, and parses
     * the reply with JSONModelParser. The request runs through the shared Volley dispatcher, and
     * the reply is delivered to orderLoadListener.
     */
    private void load(String url) {
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
                url, orderLoadListener);
        if (!TextUtils.isEmpty(weightTare.getText().toString())) {
            req.addParam("tare", weightTare.getText().toString());
        } else {
            req.addParam("tare", "0");
        }
        if (!TextUtils.isEmpty(weightTotal.getText().toString())) {
            req.addParam("total_weight", weightTotal.getText().toString());
        } else {
            req.addParam("total_weight", "0");
        }
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

}

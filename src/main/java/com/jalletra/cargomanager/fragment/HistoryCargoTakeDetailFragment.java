/*
 * Shows the detail of one cargo from the history: the launching intent supplies the detail URL,
 * which is fetched once when the view is configured. A successful response is bound to the
 * formatted text views, fills the order list, sets the QR code and the totals line, and sets a
 * status badge from the unloaded weight minus the loaded weight. The QR click opens an action
 * sheet holding a QRCodeDialog, and the cargo_show click opens the cargo display screen for the
 * cid taken from the response.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.HistoryCargoTakeDetailAdapter;
import com.jalletra.cargomanager.dialog.QRCodeDialog;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.QRCodeView;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

@ActionBar(title = "货源详情")
@Layout(id = R.layout.fragment_history_cargo_detail)
public class HistoryCargoTakeDetailFragment extends BaseViewController {

    /**
     * Intent extra key whose value is read into cargoId.
     */
    public static final String CARGO_ID = "key.cargo.id";
    /**
     * Matches the extra that the sent-cargo history list puts. Its value is the full URL that load
     * fetches.
     */
    public static final String HISTORY_DETAIL_URL = "key.history.detail.rul";
    @Binding(id = R.id.listview)
    private ListView mListView;
    @Binding(id = R.id.self_content)
    TextView self_content;
    @Binding(id = R.id.status_view)
    TextView status_view;
    @Binding(id = R.id.qrcode)
    QRCodeView qrCodeImage;
    HistoryCargoTakeDetailAdapter mAdapter;

    private String cargoId = "";
    private String detailUrl = "";

    private Binder binder = new Binder();
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    /**
     * These format bindings are filled from the model's key paths when bindData runs with the
     * response.
     */
    @Binding(format = "{{cargo.send_name}}", id = R.id.send_city)
    TextView sendCity;
    @Binding(format = "{{cargo.take_name}}", id = R.id.take_city)
    TextView takeCity;
    @Binding(format = "货运号: {{cargo.cid}}", id = R.id.cargo_cid)
    TextView cargoCidTextView;

    @OnClick(id = R.id.qrcode)
    private View.OnClickListener qrCodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // qrStr is set only by a successful detail response. The dialog also gets the cid
            // label exactly as currently shown.
            ActionSheet actionSheet = new ActionSheet();
            QRCodeDialog qrCodeDialog = new QRCodeDialog();
            qrCodeDialog.setActionSheet(actionSheet);
            qrCodeDialog.setQRCode(qrStr, cargoCidTextView.getText().toString());
            actionSheet.setViewController(qrCodeDialog);
            actionSheet.show(getActivity().getSupportFragmentManager(), "qrcode");
        }
    };

    /**
     * Stays "" until the response arrives, and is what cargo_show passes as key.cargo.id.
     */
    private String cargoCid = "";
    String qrStr;

    @OnClick(id = R.id.cargo_show)
    private View.OnClickListener cargoShowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", CargoManagementDetailShowFragment.class);
            intent.putExtra("key.cargo.cid", cargoCid);
            getActivity().startActivity(intent);
        }
    };

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        // The extras are read and the adapter is created before load, because the response
        // listener uses detailUrl and mAdapter.
        cargoId = getActivity().getIntent().getStringExtra(CARGO_ID);
        detailUrl = getActivity().getIntent().getStringExtra(HISTORY_DETAIL_URL);
        mAdapter = new HistoryCargoTakeDetailAdapter(getActivity());
        binder.bindView(this, rootView);
        mListView.setAdapter(mAdapter);
        load();
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    private void load() {
        // Sends no params, since the URL comes whole from the intent. The response is parsed as a
        // single model.
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
                detailUrl, cargoDetailListener);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                binder.bindData(data.getModel());

                // The QR content is a fixed prefix followed by cargo.cid read as a Long.
                qrStr = "http://m.freight.example/cargo?cid=" + data.getModel().getKeyPath("cargo.cid", Long.class);
                qrCodeImage.setData(qrStr);

                // The orders list is cast to ArrayList so the adapter can take it.
                mAdapter.setModels((ArrayList<JSONModel>) data.getModel().getList("orders", JSONModel.class));

                self_content.setText(htmlString(data.getModel().getKeyPath("total.load_weight", String.class),
                        data.getModel().getKeyPath("total.unload_weight", String.class),
                        data.getModel().getKeyPath("total.loss_weight", String.class),
                        data.getModel().getKeyPath("total.vehicle", String.class),
                        data.getModel().getKeyPath("total.transport_total", String.class)));

                cargoCid = data.getModel().getKeyPath("cargo.cid", Long.class) + "";

                // Parses both weight strings and subtracts. For example, unload 29.5 and load 30
                // give -0.5, so the badge shows the loss text on a green background.
                float weightDifference = Float
                        .valueOf(data.getModel().getKeyPath("total.unload_weight", String.class))
                        - Float.valueOf(data.getModel().getKeyPath("total.load_weight", String.class));
                int background = 0;
                String status = "";

                // A zero difference and a positive difference share the blue background and differ
                // only in their text.
                if (weightDifference == 0) {
                    background = R.drawable.blue_solid_round_normal;
                    status = "平";
                } else if (weightDifference > 0) {
                    background = R.drawable.blue_solid_round_normal;
                    status = "盈";
                } else if (weightDifference < 0) {
                    background = R.drawable.green_solid_round_normal;
                    status = "亏";
                }
                status_view.setBackgroundResource(background);
                status_view.setText(status);
                status_view.setVisibility(View.VISIBLE);

            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(HistoryCargoTakeDetailFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    /**
     * Puts the five totals, unformatted, into red-coloured spans between grey labels. The result
     * is set on self_content.
     */
    private Spanned htmlString(String loadWeight, String unloadWeight, String lossWeight, String vehicle,
            String transportTotal) {

        return Html.fromHtml("<font color='#797979'>发货净重</font> <font color='#FF432F'>  " + loadWeight
                + "  </font><font color='#797979'>吨，卸货净重</font><font color='#FF432F'>  " + unloadWeight
                + "  </font><font color='#797979'>吨，亏</font><font color='#FF432F'>  " + lossWeight
                + "  </font><font color='#797979'>吨，共</font><font color='#FF432F'>  " + vehicle
                + "  </font><font color='#797979'>车，总运费</font><font color='#FF432F'>  " + transportTotal
                + "  </font><font color='#797979'>元；</font>");
    }
}

/*
 * Shows the details of one shipped cargo: its number, route, totals, QR code and order list.
 * onConfigureView reads the cargo id and detail URL from the launching intent, binds views,
 * attaches the list adapter and calls load, which sends a JSON request whose reply reaches
 * cargoDetailListener. A successful reply fills the formatted @Binding fields, the QR code, the
 * list and the cid used by the two click listeners. A failed one goes to the shared error handler
 * and a toast.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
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
import com.jalletra.cargomanager.adapter.HistoryCargoSendDetailAdapter;
import com.jalletra.cargomanager.dialog.QRCodeDialog;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.QRCodeView;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

@ActionBar(title = "货源详情")
@Layout(id = R.layout.fragment_history_cargo_detail)
public class HistoryCargoSendDetailFragment extends BaseViewController {

    /**
     * Placeholders are key paths into the model passed to binder.bindData; for example cargo.cid
     * 123 renders "货运号: 123".
     */
    @Binding(format = "货运号: {{cargo.cid}}", id = R.id.cargo_cid)
    TextView cargoCidTextView;
    @Binding(format = "发货净重{{total.load_weight}}吨，共{{total.vehicle}}车", id = R.id.self_content)
    TextView self_content;

    @Binding(id = R.id.listview)
    private ListView mListView;
    @Binding(id = R.id.qrcode)
    QRCodeView qrCodeImage;
    @Binding(format = "{{cargo.send_name}}", id = R.id.send_city)
    TextView sendCity;
    @Binding(format = "{{cargo.take_name}}", id = R.id.take_city)
    TextView takeCity;

    HistoryCargoSendDetailAdapter mAdapter;
    /**
     * QR content, set from the cargo cid in cargoDetailListener and passed on to the QR dialog.
     */
    String qrStr;

    private String cargoId = "";
    private String detailUrl = "";
    /**
     * Intent extra keys the launcher supplies; the URL extra becomes the request address in load.
     */
    public static final String CARGO_ID = "key.cargo.id";
    public static final String HISTORY_DETAIL_URL = "key.history.detail.rul";
    private String cargoCid = "";
    private Binder binder = new Binder();


    private DefaultActionBarController actionBarController = new DefaultActionBarController();


    /**
     * Shows a QR dialog inside an action sheet, giving it the QR content plus the text currently
     * shown in the cid view.
     */
    @OnClick(id = R.id.qrcode)
    private View.OnClickListener qrCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ActionSheet actionSheet = new ActionSheet();
            QRCodeDialog qrCodeDialog = new QRCodeDialog();
            qrCodeDialog.setActionSheet(actionSheet);
            qrCodeDialog.setQRCode(qrStr, cargoCidTextView.getText().toString());
            actionSheet.setViewController(qrCodeDialog);
            actionSheet.show(getActivity().getSupportFragmentManager(), "qrcode");
        }
    };

    /**
     * Opens CargoManagementDetailShowFragment in a FragmentContainerActivity, passing the cid
     * stored from the last successful reply.
     */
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
        // Read before load so the request has its URL; getStringExtra yields null for a missing
        // extra.
        cargoId = getActivity().getIntent().getStringExtra(CARGO_ID);
        detailUrl = getActivity().getIntent().getStringExtra(HISTORY_DETAIL_URL);
        mAdapter = new HistoryCargoSendDetailAdapter(getActivity());

        // Must precede setAdapter, since mListView is null until bound.
        binder.bindView(this, rootView);

        mListView.setAdapter(mAdapter);

        // Called last, once the adapter exists for the reply to fill.
        load();
    }


    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

        @Override
        public void onResult(
                HttpRequest<ModelResult<JSONModel>> request,
                ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                // One call fills every format-based @Binding field from the reply model.
                binder.bindData(data.getModel());
                // QR content is a fixed address with the numeric cargo.cid appended.
                qrStr = "http://m.freight.example/cargo?cid=" + data.getModel().getKeyPath("cargo.cid", Long.class);
                qrCodeImage.setData(qrStr);
                // The reply's orders array replaces the adapter's rows.
                mAdapter.setModels((ArrayList<JSONModel>) data.getModel().getList("orders", JSONModel.class));
                self_content.setTextColor(getActivity().getResources().getColor(R.color.green));
                // Same cid kept as text, e.g. 123 becomes "123", for cargoShowClickListener.
                cargoCid = "" + data.getModel().getKeyPath("cargo.cid",
                        Long.class);

            } else {
                // ErrorHandler gets this controller and the reply and may route to SplashFragment;
                // the reply's description is shown as a long toast as well.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(HistoryCargoSendDetailFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }

        }
    };

    /**
     * Request goes through the shared VolleyDispatcher, and JSONModelParser turns the body into
     * the ModelResult<JSONModel> that cargoDetailListener receives.
     */
    private void load() {
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
                detailUrl,
                cargoDetailListener);

        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }
}

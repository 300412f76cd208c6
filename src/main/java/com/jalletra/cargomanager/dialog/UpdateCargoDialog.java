package com.jalletra.cargomanager.dialog;

import android.view.View;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.util.ToastUtil;

/**
 * Confirmation dialog that deletes one cargo by id. Call setActionSheet and setCargoId before
 * showing it, because the buttons and the result listener use both.
 */
@Layout(id = R.layout.dialog_order_state_processing)
public class UpdateCargoDialog extends ViewController {
    private Binder binder = new Binder();

    private ActionSheet actionSheet;

    private String id;

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    public void setCargoId(String id) {
        this.id = id;
    }

    @Binding(id = R.id.state_content)
    TextView stateContent;

    @OnClick(id = R.id.okay_button)
    private View.OnClickListener okayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteCargo(id);
        }
    };

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        // Binding must come before setText, because stateContent is only assigned by bindView.
        binder.bindView(this, getView());
        stateContent.setText("您确定要删除当前货物信息吗");
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> deleteCargoListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
                    // On success the sheet closes and an UPDATE_CARGO_MANAGEMENT_ALL event with an
                    // empty payload tells listeners to refresh the full cargo list. On failure the
                    // sheet stays open and the server description is shown.
                    if (data.isSuccess()) {
                        actionSheet.dismiss();
                        CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.UPDATE_CARGO_MANAGEMENT_ALL,"");
                    } else {
                        ToastUtil.showLong(data.getDesc());
                    }
                }
            };

    private void deleteCargo(String id) {
        String url = ContextProvider.getBaseURL() + "/cargo/destroy";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, deleteCargoListener);
        req.setMethod(Request.Method.POST);

        // The cargo id is the only parameter sent.
        req.addParam("id", id);

        req.setParser(new JSONModelParser());
        // Request failures reported by the dispatcher show as a short toast, and the sheet stays
        // open.
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showShort(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }
}

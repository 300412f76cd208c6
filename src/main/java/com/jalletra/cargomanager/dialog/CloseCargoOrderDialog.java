/*
 * Confirmation sheet for closing a cargo order. setCargo supplies the cargo id and three display
 * strings, which onConfigureView puts into the bound text views. OK POSTs the id to /cargo/close.
 * On success it shows a toast, reports CLOSE_SUCC to CargoStatusManager and dismisses the sheet.
 * On failure the response goes to ErrorHandler and the sheet stays open; Cancel simply dismisses
 * it.
 */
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
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@Layout(id = R.layout.dialog_close_cargo_order)
public class CloseCargoOrderDialog extends ViewController {

	private Binder binder = new Binder();
	private String sendAddress;
	private String takeAddress;
	private String cargoCid;
	private String cargoId;
	private ActionSheet actionSheet;

	public void setActionSheet(ActionSheet actionSheet) {
		this.actionSheet = actionSheet;
	}
	
	@Binding(id = R.id.send_city)
	TextView send_city;
	@Binding(id = R.id.take_city)
	TextView take_city;
	@Binding(id = R.id.cargo_cid)
	TextView cargo_cid;

	/**
	 * Only cargoId is sent to the server; the other three values are just displayed. Call this
	 * before the view is configured.
	 */
	public void setCargo(String cargoId, String sendAddress, String takeAddress, String cargoCid) {
		this.sendAddress = sendAddress;
		this.takeAddress = takeAddress;
		this.cargoCid = cargoCid;
		this.cargoId = cargoId;
	}

	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		binder.bindView(this, getView());
		send_city.setText(sendAddress);
		take_city.setText(takeAddress);
		cargo_cid.setText(cargoCid);
	}

	@OnClick(id = R.id.okay_button)
	private View.OnClickListener okayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button is not disabled, so each tap sends another close request.
			closeCargo(cargoId);
		}
	};

	@OnClick(id = R.id.cancel_button)
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			actionSheet.dismiss();
		}
	};

	private void closeCargo(String cargoId) {
		String url = ContextProvider.getBaseURL() + "/cargo/close";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, closeCargoListener);
		req.setMethod(Request.Method.POST);
		// The server identifies the order by the "id" form parameter.
		req.addParam("id", cargoId);
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				ToastUtil.showShort(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}

	private HttpRequest.ResultListener<ModelResult<JSONModel>> closeCargoListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				ToastUtil.showLong(data.getDesc());
				// Posts CLOSE_SUCC with an empty second argument, before the sheet is dismissed.
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.CLOSE_SUCC, "");
				actionSheet.dismiss();
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CloseCargoOrderDialog.this, data);
				// The server's description is toasted after ErrorHandler runs, and the sheet stays
				// open so the user can retry or cancel.
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

}

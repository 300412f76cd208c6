/*
 * One-button notice that reuses the processing-dialog layout and hides its Cancel button.
 * setStatusUrl supplies the text and setIsFail marks the outcome. OK dismisses the sheet and,
 * unless the dialog is marked as failed, reports JUMP_ALL_CARGO_MANAGEMENT to CargoStatusManager.
 */
package com.jalletra.cargomanager.dialog;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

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
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@Layout(id = R.layout.dialog_order_state_processing)
public class OrderStateSubmitDriverDialog extends ViewController {

	private Binder binder = new Binder();
	private Spanned statusContent;
	private String loadUrl;
	private ActionSheet actionSheet;
	public void setActionSheet(ActionSheet actionSheet) {
		this.actionSheet = actionSheet;
	}
	
	@Binding(id = R.id.cancel_button)
	TextView cancelButton;
	
	@Binding(id = R.id.state_content)
	TextView stateContent;
		
	public void setStatusUrl(Spanned statusContent, String loadUrl) {
		this.statusContent = statusContent;
		this.loadUrl = loadUrl;
	}
	
	/**
	 * Defaults to false, so OK triggers the jump unless the caller marks the dialog as failed.
	 */
	boolean isFail = false;
	public void setIsFail(boolean isFail) {
		this.isFail = isFail;
	}
	
	/**
	 * Sets only the message and leaves loadUrl unchanged.
	 */
	public void setStatusUrl(Spanned statusContent) {
		this.statusContent = statusContent;
	}
	
	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		binder.bindView(this, getView());
		stateContent.setText(statusContent);
		// Hides Cancel so OK is the only button in the shared layout.
		cancelButton.setVisibility(View.GONE);
	}
	
	@OnClick(id = R.id.okay_button)
	private View.OnClickListener okayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sheet is dismissed before the jump event is posted.
			actionSheet.dismiss();
			if (!isFail) {
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.JUMP_ALL_CARGO_MANAGEMENT, "");
			}
		}
	};
	
	/**
	 * Requests the given URL with the library's default method, parsing the response as a single
	 * JSON model. No error listener is attached here.
	 */
	private void submitDriverClose(String url) {
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, submitDriverCloseListener);
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> submitDriverCloseListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				ToastUtil.showLong(data.getDesc());
				// On success it reports PUBLISH_SUCC and closes the sheet, the same as the
				// processing dialog but without a follow-up jump.
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
				actionSheet.dismiss();
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(OrderStateSubmitDriverDialog.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};


	
	
}

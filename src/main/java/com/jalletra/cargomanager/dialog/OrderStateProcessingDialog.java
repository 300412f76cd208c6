/*
 * Shows a prepared status message and, on OK, requests loadUrl to carry out the action. The OK
 * button is disabled while the request is pending and re-enabled on success, failure or transport
 * error. On success it toasts, reports PUBLISH_SUCC, dismisses the sheet and may post a jump event
 * chosen through setStatusJump. setActionSheet, setStatusUrl and setStatusJump must all be called
 * before the user presses OK.
 */
package com.jalletra.cargomanager.dialog;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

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
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

/**
 * 处理进度
 */
@Layout(id = R.layout.dialog_order_state_processing)
public class OrderStateProcessingDialog extends ViewController {

	private Binder binder = new Binder();
	private Spanned statusContent;
	private String loadUrl;
	private CargoStatusEvent jumpEvent;
	private ActionSheet actionSheet;
	public void setActionSheet(ActionSheet actionSheet) {
		this.actionSheet = actionSheet;
	}
	
	@Binding(id = R.id.okay_button)
	private View okayButton;
	
	@Binding(id = R.id.state_content)
	TextView stateContent;
		
	/**
	 * statusContent is shown unchanged in onConfigureView; loadUrl is requested only when OK is
	 * pressed.
	 */
	public void setStatusUrl(Spanned statusContent, String loadUrl) {
		this.statusContent = statusContent;
		this.loadUrl = loadUrl;
	}
	
	/**
	 * Must be non-null before a successful response arrives, because the switch in loadListener
	 * throws NullPointerException on a null enum.
	 */
	public void setStatusJump(CargoStatusEvent jumpEvent) {
		this.jumpEvent = jumpEvent;
	}
	
	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		binder.bindView(this, getView());
		stateContent.setText(statusContent);
	}
	
	@OnClick(id = R.id.okay_button)
	private View.OnClickListener okayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			load(loadUrl);
			// Disabling the button blocks duplicate requests; both result paths in load re-enable
			// it.
			v.setEnabled(false);
		}
	};
	
	@OnClick(id = R.id.cancel_button)
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			actionSheet.dismiss();
		}
	};
	
	private void load(String url) {
		// No method is set, unlike the POST requests in the other dialogs, so the library default
		// is used.
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, loadListener);
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				// Re-enabled on transport errors so the user can try again.
				okayButton.setEnabled(true);
				ToastUtil.showLong(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> loadListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			// Re-enabled before the result is checked, so a server-side failure also allows a
			// retry.
			okayButton.setEnabled(true);
			if (data.isSuccess()) {
				ToastUtil.showLong(data.getDesc());
				// PUBLISH_SUCC is always posted first. JUMP_STATUS_THREE follows only when jumpEvent
				// asks for it, after the sheet has closed.
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
				actionSheet.dismiss();
				switch (jumpEvent) {
				case JUMP_STATUS_THREE:
					//发布成功跳到第三页
					CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.JUMP_STATUS_THREE, "");
					break;
				default:
					break;
				}
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(OrderStateProcessingDialog.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};


	
	
}

/*
 * Lets the user pick one saved cargo address template and hands it back as JSON. setActionSheet
 * both stores the sheet and starts the request to /cargo/template. The response fills the adapter
 * that onConfigureView creates, so the view must be configured before the response arrives. The
 * submit button passes the first selected template to OnCargoCommonAddressListener, then closes
 * the sheet. With nothing selected, it just closes the sheet.
 */
package com.jalletra.cargomanager.dialog;

import android.view.View;
import android.widget.ListView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.CargoCommonAddressAdapter;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

/**
 * 常用地址
 */
@ActionBar(title = "常用地址")
@Layout(id = R.layout.dialog_cargo_common_address)
public class CargoCommonAddressDialog extends BaseViewController {
	private ActionSheet actionSheet;
	private Binder binder = new Binder();
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	
	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}
	
	/**
	 * Besides storing the sheet, this starts loading, so it should be called once, after the view
	 * exists, to avoid a null mAdapter in templateListener.
	 */
	public void setActionSheet(ActionSheet actionSheet) {
		this.actionSheet = actionSheet;
		load();
	}
	
	@Binding(id = R.id.listview)
	private ListView mListView;
	
	CargoCommonAddressAdapter mAdapter;

	@Override
	protected void onConfigureView() {
		super.onConfigureView();
		binder.bindView(this, getView());
		mAdapter = new CargoCommonAddressAdapter();
		mListView.setAdapter(mAdapter);
		// Sets the divider height between rows, in pixels.
		mListView.setDividerHeight(12);
	}
	
	@OnClick(id = R.id.submit_button)
	private View.OnClickListener submitClickListner = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A null adapter, a null selection or an empty selection all close the sheet without
			// calling the listener.
			if (mAdapter == null || mAdapter.getSelected() == null || mAdapter.getSelected().isEmpty()) {
				actionSheet.dismiss();
			} else {
				if (onCargoCommonAddressListener != null) {
					// Only the first selected entry is delivered, serialized with toJsonString,
					// even if the adapter reports several.
					onCargoCommonAddressListener.onAddressJsomModel(mAdapter.getSelected().get(0).toJsonString());
				}
				actionSheet.dismiss();
			}
		}
	};
	
	
	private View.OnClickListener closeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			actionSheet.dismiss();
		}
	};
	
	private void load() {
		// Built from ContextProvider's base URL; no parameters or method are set, so the library
		// defaults apply.
		String url = ContextProvider.getBaseURL() + "/cargo/template";
		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, templateListener);
		req.setParser(new JSONListParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private HttpRequest.ResultListener<ListResult<JSONModel>> templateListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
			if (data.isSuccess()) {
				// The whole ListResult goes to the adapter, which provides the rows and the
				// selection read on submit.
				mAdapter.setData(data);
			} else {
				// The server's description is shown before ErrorHandler handles the response, with
				// SplashFragment passed as its splash screen.
				ToastUtil.showLong(data.getDesc());
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(CargoCommonAddressDialog.this, data);
			}
		}
	};
	
	/**
	 * Callback that receives the chosen template as the JSON string produced by toJsonString.
	 */
	public interface OnCargoCommonAddressListener {
		void onAddressJsomModel(String json);
	}

	public OnCargoCommonAddressListener getOnCargoCommonAddressListener() {
		return onCargoCommonAddressListener;
	}

	public void setOnCargoCommonAddressListener(
			OnCargoCommonAddressListener onCargoCommonAddressListener) {
		this.onCargoCommonAddressListener = onCargoCommonAddressListener;
	}

	private OnCargoCommonAddressListener onCargoCommonAddressListener;

}

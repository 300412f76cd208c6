/*
 * Lets the user edit the sender and receiver names and phone numbers of one cargo. The cid and id
 * come from the host activity's intent in onActivityCreated. onConfigureView binds the six
 * EditText fields, then load asks /cargo/show for the cargo and cargoDetailListener puts its
 * values in as hints. The submit button calls submitModify, which POSTs to /cargo/alter. On
 * success submitModifyListener reports UPDATE_SUCC to CargoStatusManager and closes the activity.
 * The cancel button closes it without sending.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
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
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

@Statistics(page = "修改货物信息")
@ActionBar(title = "修改货物信息")
@Layout(id = R.layout.fragment_cargo_management_modify)
public class ModifyFragment extends BaseFragment {

	/**
	 * Keys of the intent extras read in onActivityCreated; a caller sets one or both of them to
	 * name the cargo to edit.
	 */
	public static final String CARGO_CID = "key.cargo.cid";
	public static final String CARGO_ID = "key.cargo.id";
	/**
	 * Either one is null when its extra is absent. cargoId is also overwritten with the server's
	 * id once the detail has loaded.
	 */
	private String cargoCid;
	private String cargoId;
	
	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		// The ids are read from the host activity's intent, not from fragment arguments, so they
		// must be put on the intent that starts that activity.
		cargoCid = activity.getIntent().getStringExtra(CARGO_CID);
		cargoId = activity.getIntent().getStringExtra(CARGO_ID);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		// Binder fills the @Binding EditText fields from rootView. This must happen before load,
		// because the detail reply writes hints into these fields.
		binder.bindView(this, rootView);
		
		this.showContent();
		
		load();
	}
	
	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	@Binding(id = R.id.send_consignor)
	private EditText sendConsignor;
	
	@Binding(id = R.id.send_consignor_mobile)
	private EditText sendConsignorMobile;
	
	@Binding(id = R.id.send_consignor_mobile_bak)
	private EditText sendConsignorMobileBak;
	
	@Binding(id = R.id.take_consignee)
	private EditText takeConsignee;

	@Binding(id = R.id.take_consignee_mobile)
	private EditText takeConsigneeMobile;
	
	@Binding(id = R.id.take_consignee_mobile_bak)
	private EditText takeConsigneeMobileBak;
	
	/**
	 * Created with the fragment and used once in onConfigureView to bind the annotated views.
	 */
	private Binder binder = new Binder();
	
	@OnClick(id = R.id.submit_button)
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The id takes priority over the cid, as in load(); once the cargo has loaded, cargoId
			// holds its id. Whichever one is chosen, submitModify sends it under the "id" parameter.
			if (!TextUtils.isEmpty(cargoId)) {
				submitModify(cargoId);
			}
			else {
				submitModify(cargoCid);
			}
		}
	};
	
	@OnClick(id = R.id.cancel_button)
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Nothing is sent, so typed edits are dropped and CargoStatusManager is not told
			// anything.
			ToastUtil.showLong("取消");
			getActivity().finish();
		}
	};
	
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				// Loaded values are set as hints, not text, so every field starts empty.
				// submitModify sends the hint for any field still empty, so untouched fields
				// resend their loaded value. The loaded cargo's id is kept for submitModify, so a
				// screen opened by cid still names the cargo by its id.
				cargoId = data.getModel().getKeyPath("cargo.id", String.class);
				sendConsignor.setHint(data.getModel().getKeyPath("cargo.consignor.name", String.class));
				sendConsignorMobile.setHint(data.getModel().getKeyPath("cargo.consignor.mobile", String.class));
				sendConsignorMobileBak.setHint(data.getModel().getKeyPath("cargo.consignor.mobile_bak", String.class));
				takeConsignee.setHint(data.getModel().getKeyPath("cargo.consignee.name", String.class));
				takeConsigneeMobile.setHint(data.getModel().getKeyPath("cargo.consignee.mobile", String.class));
				takeConsigneeMobileBak.setHint(data.getModel().getKeyPath("cargo.consignee.mobile_bak", String.class));
			}
			else {
				// When loading fails, the error goes to ErrorHandler with SplashFragment and the
				// server's description is shown. No hints are set, so a later submit sends the
				// typed text or empty strings.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(ModifyFragment.this, data);
				
				ToastUtil.showLong(data.getDesc());
			}
		}
	};
	
	/**
	 * Asks by id when one is known and by cid otherwise, never both. For example, id "12" with cid
	 * "C7" sends only id=12; an empty id with cid "C7" sends cid=C7.
	 */
	private void load() {
		String url = ContextProvider.getBaseURL() + "/cargo/show";
		
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, cargoDetailListener);
		
		if (!TextUtils.isEmpty(cargoId)) {
			req.addParam("id", cargoId);
		}
		else {
			req.addParam("cid", cargoCid);
		}
		
		// The parser produces the ModelResult<JSONModel> that cargoDetailListener reads through
		// getKeyPath paths such as "cargo.consignor.name".
		req.setParser(new JSONModelParser());
		
		VolleyDispatcher.getInstance().dispatch(req);
		
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> submitModifyListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				ToastUtil.showLong(data.getDesc());
				
				// Listeners registered with CargoStatusManager receive UPDATE_SUCC, with an empty
				// string as the payload.
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.UPDATE_SUCC, "");
				
				// The screen may have been left before the reply came.
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			else {
				// When the server rejects the change, the screen stays open with its typed values,
				// so the user can submit again.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(ModifyFragment.this, data);
				
				ToastUtil.showLong(data.getDesc());
			}
		}
	};
	
	/**
	 * The parameter shadows the cargoId field and holds the id or cid chosen by the submit
	 * listener.
	 */
	private void submitModify(String cargoId) {
		String url = ContextProvider.getBaseURL() + "/cargo/alter";
		
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, submitModifyListener);
		// POST
		req.setMethod(Request.Method.POST);
		req.addParam("id", cargoId);
		// An empty field falls back to its hint, so a value cannot be cleared. For example, with
		// the hint "A" and an empty field, "A" is sent. A field with no hint (a value the reply left
		// out) is sent empty. The same rule applies to the five fields below.
		req.addParam("consignor", android.text.TextUtils.isEmpty(sendConsignor.getText().toString()) && sendConsignor.getHint() != null ? sendConsignor.getHint().toString() : sendConsignor.getText().toString());
		req.addParam("consignor_mobile", android.text.TextUtils.isEmpty(sendConsignorMobile.getText().toString()) && sendConsignorMobile.getHint() != null ? sendConsignorMobile.getHint().toString() : sendConsignorMobile.getText().toString());
		req.addParam("consignor_mobile_bak", android.text.TextUtils.isEmpty(sendConsignorMobileBak.getText().toString()) && sendConsignorMobileBak.getHint() != null ? sendConsignorMobileBak.getHint().toString() : sendConsignorMobileBak.getText().toString());
		req.addParam("consignee", android.text.TextUtils.isEmpty(takeConsignee.getText().toString()) && takeConsignee.getHint() != null ? takeConsignee.getHint().toString() : takeConsignee.getText().toString());
		req.addParam("consignee_mobile", android.text.TextUtils.isEmpty(takeConsigneeMobile.getText().toString()) && takeConsigneeMobile.getHint() != null ? takeConsigneeMobile.getHint().toString() : takeConsigneeMobile.getText().toString());
		req.addParam("consignee_mobile_bak", android.text.TextUtils.isEmpty(takeConsigneeMobileBak.getText().toString()) && takeConsigneeMobileBak.getHint() != null ? takeConsigneeMobileBak.getHint().toString() : takeConsigneeMobileBak.getText().toString());
		req.setParser(new JSONModelParser());
		
		// Transport failures only show their message. The form stays as it is, and nothing is
		// reported to CargoStatusManager.
		req.setErrorListener(new HttpRequest.ErrorListener() {
			
			@Override
			public void onError(HttpRequest<?> request, HttpError err) {
				ToastUtil.showShort(err.getErrorMsg());
			}
		});
		
		VolleyDispatcher.getInstance().dispatch(req);
		
	}
	

}

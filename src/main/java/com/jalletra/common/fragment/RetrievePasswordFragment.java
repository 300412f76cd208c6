/*
 * Resets a forgotten password in two steps that share one pair of edit texts and icons. In step
 * one the user enters a phone number and requests an SMS code; the number is stored only when the
 * "/getcode" reply succeeds, and the typed code is saved when the action button is pressed.
 * showSecond then clears the fields and reuses them for the new password and its repeat. The
 * action button posts both, with the stored number and code, to "/find". A successful reply logs
 * in with those values and finishes the activity, while a failed one restores step one with the
 * saved number and code.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelParser;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.util.TextValidator;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.ToastUtil;

import meituobang.com.common.R;

@ActionBar(title = "找回密码")
public class RetrievePasswordFragment extends BaseFragment {

	private Handler handler = new Handler();
	private TextView actionButton;
	private EditText topEditText;
	private EditText secondEditText;
	private TextView getValidationCodeButton;
	private ImageView topImageView;
	private ImageView secondImageView;
	/**
	 * Set only from a successful code request, so it holds the number the code was sent to even if
	 * the field was edited afterwards.
	 */
	private String mobileNumber;
	/**
	 * Captured when leaving step one. It is read both by the "/find" request and by showFirst when
	 * step one is restored.
	 */
	private String validationCode;
	/**
	 * Selects which step the action button handles. It is changed only by showSecond and
	 * showFirst.
	 */
	private boolean firstStep = true;
	private long counterStartTime;
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	private Class<?> loginHandler;

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		setContentView(R.layout.fragment_retreive_password);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		showContent();
		topImageView = (ImageView) rootView.findViewById(R.id.top_image_view);
		topEditText = (EditText) rootView.findViewById(R.id.top_edit_text);
		secondImageView = (ImageView) rootView.findViewById(R.id.second_image_view);
		secondEditText = (EditText) rootView.findViewById(R.id.second_edit_text);
		getValidationCodeButton = (TextView) rootView.findViewById(R.id.get_validation_code_button);
		getValidationCodeButton.setOnClickListener(getValidationCodeButtonListener);
		actionButton = (TextView) rootView.findViewById(R.id.action_button);
		actionButton.setOnClickListener(actionButtonListener);
		UserManager.getInstance().registerListener(userStatusListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UserManager.getInstance().unregisterListener(userStatusListener);
		handler.removeCallbacks(counterRun);
	}
	
	private void showSecond() {
		firstStep = false;
		// The fields are cleared so the phone number and code do not stay in the password inputs;
		// their values survive in mobileNumber and validationCode.
		topEditText.setText(null);
		topEditText.setHint("请输入新密码");
		secondEditText.setText(null);
		secondEditText.setHint("请再次输入新密码");
		topImageView.setImageResource(R.drawable.ic_password);
		secondImageView.setImageResource(R.drawable.ic_password);
		getValidationCodeButton.setVisibility(View.GONE);
	}

	/**
	 * Restores the saved number and code so the user can correct step one after the server rejects
	 * the reset.
	 */
	private void showFirst() {
		firstStep = true;
		topEditText.setText(mobileNumber);
		topEditText.setHint("请输入手机号");
		secondEditText.setText(validationCode);
		secondEditText.setHint("短信验证码");
		topImageView.setImageResource(R.drawable.ic_phone);
		secondImageView.setImageResource(R.drawable.ic_mail);
		getValidationCodeButton.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener actionButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (firstStep) {
				// Only the length is checked here, with a minimum of 4, and that a code was sent to
				// a number. The server verifies the code only when "/find" is posted.
				validationCode = secondEditText.getText().toString();
				if (validationCode.length() < 4 || mobileNumber == null) {
					ToastUtil.showLong("输入正确的验证码！");
				} else {
					showSecond();
				}
			} else {
				String password = topEditText.getText().toString();
				String passwordRepeat = secondEditText.getText().toString();
				// The new password must have at least 6 characters and match its repeat. Each
				// failure shows a toast and sends nothing.
				if (password.length() < 6) {
					ToastUtil.showLong("密码不能小于6位数！");
				} else if (!password.equals(passwordRepeat)) {
					ToastUtil.showLong("两次密码必须一致！");
				} else {
					String url = ContextProvider.getBaseURL() + "/find";
					HttpRequest<ModelResult<Void>> req = new HttpRequest<>(url, retrievePasswordListener);
					req.setMethod(Request.Method.POST);
					req.addParam("mobile", mobileNumber);
					req.addParam("password", topEditText.getText().toString());
					req.addParam("code", validationCode);
					req.setParser(new ModelParser<Void>(Void.class));
					req.setErrorListener(new HttpRequest.ErrorListener() {
						@Override
						public void onError(HttpRequest<?> request, HttpError error) {
							// On a transport error the fragment stays on the password step, so the
							// user can try again without requesting a new code.
							ToastUtil.showLong("" + error.getErrorMsg());
						}
					});
					VolleyDispatcher.getInstance().dispatch(req);
				}
			}
		}
	};
	
	private HttpRequest.ResultListener<ModelResult<Void>> retrievePasswordListener = new HttpRequest.ResultListener<ModelResult<Void>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<Void>> req, ModelResult<Void> result) {
			// Login uses this request's params, which are the stored number and the new password.
			if (result.isSuccess()) {
				ToastUtil.showLong("修改成功！");
				String mobile = req.getParams().get("mobile");
				String password = req.getParams().get("password");
				UserManager.getInstance().login(mobile, password);
				// It is skipped once the fragment is detached.
				if (getActivity() != null) {
					getActivity().finish();
				}
			} else {
				// Any server-side rejection, including a wrong code, returns the user to step one.
				showFirst();
				ToastUtil.showLong(result.getDesc());
			}
		}
	};
	
	private Runnable counterRun = new Runnable() {

		@Override
		public void run() {
			int second = (int) ((System.currentTimeMillis() - counterStartTime) / 1000);
			second = 60 - second;
			// Here the stop test is strictly below zero. Between 60 and 61 s elapsed the label
			// reads 0 for one tick, and at 61 s the value is -1 and the button is re-enabled.
			if (second < 0) {
				handler.removeCallbacks(this);
				getValidationCodeButton.setEnabled(true);
				getValidationCodeButton.setText("重新获取");
			} else {
				handler.postDelayed(this, 1000);
				getValidationCodeButton.setText("重新获取(" + second + ")");
			}
		}
	};

	public HttpRequest.ResultListener<ModelResult<JSONModel>> getValidationCodeListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> req, ModelResult<JSONModel> result) {
			if (result.isSuccess()) {
				// A successful reply only records the number. The countdown keeps running and no
				// toast is shown.
				mobileNumber = req.getAttachment(String.class);
			} else {
				handler.removeCallbacks(counterRun);
				getValidationCodeButton.setText("重新获取");
				getValidationCodeButton.setEnabled(true);
				Toast.makeText(ContextProvider.getContext(), result.getDesc(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	View.OnClickListener getValidationCodeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!TextValidator.isMobileNumber(topEditText.getText().toString())) {
				ToastUtil.showLong("请输入正确的手机号！");
				return;
			}
			getValidationCode();
		}
	};
	
	private void startCounter() {
		handler.removeCallbacks(counterRun);
		counterStartTime = System.currentTimeMillis();
		handler.post(counterRun);
		getValidationCodeButton.setEnabled(false);
	}
	
	private void getValidationCode() {
		startCounter();
		
		String url = ContextProvider.getBaseURL() + "/getcode";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, getValidationCodeListener);
		req.setMethod(Request.Method.POST);
		req.addParam("mobile", topEditText.getText().toString());
		req.addParam("op", "2");
		// Unlike registration, the user type is also sent with the code request.
		req.addParam("identity", "" + UserManager.getInstance().getUserType());
		req.setErrorListener(new HttpRequest.ErrorListener() {

			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				handler.removeCallbacks(counterRun);
				getValidationCodeButton.setText("重新获取");
				getValidationCodeButton.setEnabled(true);
				Toast.makeText(ContextProvider.getContext(), error.getErrorMsg(), Toast.LENGTH_SHORT).show();
			}
		});
		// the mobile number is kept with the request so the reply can be matched to it
		req.setAttachment(topEditText.getText().toString());
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private ModelStatusListener<UserEvent, UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {
		
		@Override
		public void onModelEvent(UserEvent event, UserModel model) {
			switch (event) {
			// A login started by retrievePasswordListener may report here. That listener also
			// finishes the activity itself when the fragment is still attached.
			case Login:
				hideLoading();
				if (loginHandler != null) {
					try {
						LoginHandler loginHandler = (LoginHandler) RetrievePasswordFragment.this.loginHandler.newInstance();
						loginHandler.onUserLogin(RetrievePasswordFragment.this, model);
					} catch (java.lang.InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				getActivity().finish();
				break;
			case LoginFailed:
				hideLoading();
				break;
			}
		}
	};

	/**
	 * Same contract as the registration hook: the implementing class needs an accessible
	 * no-argument constructor, because it is created by reflection.
	 */
	public interface LoginHandler {
		void onUserLogin(RetrievePasswordFragment context, UserModel model);
	}
}

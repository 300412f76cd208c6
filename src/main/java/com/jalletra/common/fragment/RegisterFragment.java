/*
 * Registers a new account by phone number. The user asks for an SMS code, fills in a password, the
 * repeated password, the code and an optional inviter, and then submits. The code button posts to
 * "/getcode" and starts a 60-second countdown on the shared handler. That countdown is reset
 * whenever the request fails or the server reports failure. Submitting validates the input
 * locally, posts to "/register", and on success calls UserManager.login with the mobile and
 * password read back from the request. UserManager events arrive between onConfigureView and
 * onDestroyView, and a Login event runs the optional LoginHandler class from the intent before
 * finishing the activity.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.util.TextValidator;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;

import meituobang.com.common.R;

@ActionBar(title = "注册")
public class RegisterFragment extends BaseFragment {
	
	private EditText phoneEditText;
	private EditText passwordEditText;
	private EditText repeatPasswordEditText;
	private EditText recommendationCodeEditText;
	private EditText validationCodeEditText;
	private TextView getValidationCodeButton;
	private CheckBox agreementCheckBox;
	private View submitButton;
	/**
	 * Drives the countdown: counterRun reposts itself here once per second until it stops, and
	 * every path that ends the countdown removes its callbacks from this handler.
	 */
	private Handler handler = new Handler();
	/**
	 * Wall-clock start of the countdown. counterRun derives the remaining seconds from it instead
	 * of counting ticks, so late ticks do not stretch the 60 seconds.
	 */
	private long counterStartTime;
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	/**
	 * Intent extra key whose value is a Class implementing LoginHandler. It is read in
	 * onActivityCreated and instantiated through its no-argument constructor when the user logs
	 * in.
	 */
	public static final String LOGIN_HANDLER = "loginHandler";
	private Class<?> loginHandler;

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		setContentView(R.layout.fragment_register);
		// This is null when the launching intent has no LOGIN_HANDLER extra, and the Login event
		// then only finishes the activity.
		loginHandler = (Class<?>) activity.getIntent().getSerializableExtra(LOGIN_HANDLER);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		showContent();
		phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit_text);
		passwordEditText = (EditText) rootView.findViewById(R.id.password_edit_text);
		repeatPasswordEditText = (EditText) rootView.findViewById(R.id.repeat_password_edit_text);
		recommendationCodeEditText = (EditText) rootView.findViewById(R.id.recommendation_code_edit_text);
		validationCodeEditText = (EditText) rootView.findViewById(R.id.validation_code_edit_text);
		getValidationCodeButton = (TextView) rootView.findViewById(R.id.get_validation_code_button);
		getValidationCodeButton.setOnClickListener(getValidationCodeButtonListener);
		submitButton = rootView.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(submitButtonListener);
		agreementCheckBox = (CheckBox) rootView.findViewById(R.id.agreement_check_box);
		rootView.findViewById(R.id.agreement_button).setOnClickListener(agreementButtonListener);
		// Paired with the unregister in onDestroyView, so the manager does not keep calling into
		// this fragment after its views are gone.
		UserManager.getInstance().registerListener(userStatusListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UserManager.getInstance().unregisterListener(userStatusListener);
		// Drops any pending countdown tick so it cannot update the button after the view is
		// destroyed.
		handler.removeCallbacks(counterRun);
	}

	/**
	 * Removing first keeps a single tick chain alive if this is called again. The button stays
	 * disabled until the countdown ends or the request fails.
	 */
	private void startCounter() {
		handler.removeCallbacks(counterRun);
		counterStartTime = System.currentTimeMillis();
		handler.post(counterRun);
		getValidationCodeButton.setEnabled(false);
	}
	
	private void getValidationCode() {
		// The countdown starts before the request is sent, so the button is disabled at once and
		// cannot fire a second request while the first is in flight.
		startCounter();
		
		String url = ContextProvider.getBaseURL() + "/getcode";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, getValidationCodeListener);
		req.setMethod(Request.Method.POST);
		req.addParam("mobile", phoneEditText.getText().toString());
		req.addParam("op", "1");
		req.setErrorListener(new HttpRequest.ErrorListener() {

			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				// A transport error cancels the countdown and re-enables the button immediately so
				// the user can retry.
				handler.removeCallbacks(counterRun);
				getValidationCodeButton.setText("重新获取");
				getValidationCodeButton.setEnabled(true);
				Toast.makeText(ContextProvider.getContext(), error.getErrorMsg(), Toast.LENGTH_SHORT).show();
			}
			
		});
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
	
	private void submit() {
		String url = ContextProvider.getBaseURL() + "/register";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, submitListener);
		req.setMethod(Request.Method.POST);
		req.addParam("mobile", phoneEditText.getText().toString());
		req.addParam("password", passwordEditText.getText().toString());
		req.addParam("code", validationCodeEditText.getText().toString());
		// The user type kept by UserManager is sent as a decimal string.
		req.addParam("identity", "" + UserManager.getInstance().getUserType());
		req.addParam("inviter", recommendationCodeEditText.getText().toString());
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {

			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				toast(error.getErrorMsg());
				hideLoading();
			}
			
		});
		VolleyDispatcher.getInstance().dispatch(req);
		// Loading is hidden either by the error listener above or by submitListener on any parsed
		// reply, whether it succeeded or not.
		showLoading();
	}
	
	private void toast(String text) {
		Toast.makeText(ContextProvider.getContext(), text, Toast.LENGTH_LONG).show();
	}
	
	private Runnable counterRun = new Runnable() {
		
		@Override
		public void run() {
			// The remaining seconds are 60 minus the whole seconds elapsed. For example, 12.7 s
			// after start gives 12 elapsed, so the label shows 48. At 60 s or later the value is 0
			// or below and the button is restored.
			int second = (int) ((System.currentTimeMillis() - counterStartTime) / 1000);
			second = 60 - second;
			if (second <= 0) {
				handler.removeCallbacks(this);
				getValidationCodeButton.setText("重新获取");
				getValidationCodeButton.setEnabled(true);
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
				Toast.makeText(ContextProvider.getContext(), "发送成功!", Toast.LENGTH_SHORT).show();
				// Success restarts the tick chain without resetting counterStartTime, so the
				// countdown continues from the time already elapsed.
				handler.removeCallbacks(counterRun);
				handler.post(counterRun);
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
			if (!TextValidator.isMobileNumber(phoneEditText.getText().toString())) {
				toast("请输入正确的手机号！");
				return;
			}
			getValidationCode();
		}
	};
	
	public HttpRequest.ResultListener<ModelResult<JSONModel>> submitListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> req, ModelResult<JSONModel> result) {
			Log.e("xx", "data" + result.getModel());
			hideLoading();
			if (result.isSuccess()) {
				// Login is skipped when the fragment is no longer attached to an activity.
				if (getActivity() != null) {
					// The credentials come from the params of the request that succeeded, not from
					// the edit texts, so edits made while it was in flight do not change the
					// login.
					String mobile = req.getParams().get("mobile");
					String password = req.getParams().get("password");
					UserManager.getInstance().login(mobile, password);
				}
			} else {
				toast(result.getDesc());
			}
		}
	};
	
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!TextValidator.isMobileNumber(phoneEditText.getText().toString())) {
				toast("请输入正确的手机号！");
				return;
			}
			
			// The checks run in order and stop at the first failure, showing one message each.
			// They cover the phone format, both passwords being at least 6 characters, the
			// passwords matching, a code of at least 4 characters, and finally the agreement box.
			if (passwordEditText.length() < 6 || repeatPasswordEditText.length() < 6) {
				toast("密码不能小于6位数！");
				return;
			}
			
			if (!passwordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString())) {
				toast("密码与确认密码不一致！");
				return;
			}
			
			if (validationCodeEditText.length() < 4) {
				toast("请输入有效的验证码！");
				return;
			}
			
			if (!agreementCheckBox.isChecked()) {
				toast("勾选同意《服务协议》以继续！");
				return;
			}
			
			submit();
		}
	};
	private ModelStatusListener<UserEvent, UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {
		
		@Override
		public void onModelEvent(UserEvent event, UserModel model) {
			switch (event) {
			case Login:
				hideLoading();
				if (loginHandler != null) {
					try {
						// The class from the intent is instantiated through its no-argument
						// constructor. Instantiation or access failures are only printed, and the
						// activity is finished either way.
						LoginHandler loginHandler = (LoginHandler) RegisterFragment.this.loginHandler.newInstance();
						loginHandler.onUserLogin(RegisterFragment.this, model);
					} catch (java.lang.InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				getActivity().finish();
				break;
			// A failed login only drops the loading state, which leaves the user on this screen.
			case LoginFailed:
				hideLoading();
				break;
			}
		}
	};
	
	private View.OnClickListener agreementButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens the agreement page in a WebViewFragment hosted by FragmentContainerActivity,
			// passing the fragment class, page address and title as extras.
			Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", WebViewFragment.class);
			intent.putExtra("url", "http://www.service-terms.example/agreement.shtml");
			intent.putExtra("title", "用户协议");
			startActivity(intent);
		}
	};

	/**
	 * Hook for callers that need to act after the automatic login. The implementing class must
	 * have an accessible no-argument constructor, because it is created by reflection.
	 */
	public interface LoginHandler {
		void onUserLogin(RegisterFragment context, UserModel model);
	}
}

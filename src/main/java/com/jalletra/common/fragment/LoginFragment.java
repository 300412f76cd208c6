/*
 * Login screen that signs a user in through UserManager. The phone and password fields start from
 * the intent extras under KEY_USER_NAME and KEY_PASSWORD. Submitting checks for a mobile number
 * and a non-empty password, then calls UserManager.login and shows a loader. userStatusListener is
 * registered in onConfigureView and removed in onDestroyView. On a Login event it runs the
 * LoginHandler class passed under LOGIN_HANDLER and finishes the activity. LoginFailed only hides
 * the loader.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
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

@ActionBar(title = "登录")
public class LoginFragment extends BaseFragment {
    /**
     * Intent extra keys read by this screen: a LoginHandler class to run after login, plus
     * optional prefilled user name and password.
     */
    public static final String LOGIN_HANDLER = "loginHandler";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PASSWORD = "password";

    private EditText phoneEditText;
    private EditText passwordEditText;
    private View submitButton;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);

        setContentView(R.layout.fragment_login);
        // The extra must be a Class that implements LoginHandler and has a no-argument
        // constructor, because it is later created with newInstance and cast to LoginHandler. A
        // missing extra leaves loginHandler null, and no handler is run.
        loginHandler = (Class) activity.getIntent().getSerializableExtra(LOGIN_HANDLER);

    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        showContent();

        phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit_text);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_edit_text);
        phoneEditText.setText(getActivity().getIntent().getStringExtra(KEY_USER_NAME));
        passwordEditText.setText(getActivity().getIntent().getStringExtra(KEY_PASSWORD));
        submitButton = rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(submitButtonListener);
        rootView.findViewById(R.id.retrieve_password_button).setOnClickListener(retrievePasswordButtonListener);

        // Registering here pairs with the unregister in onDestroyView, so a recreated view never
        // leaves two listeners on the shared UserManager.
        UserManager.getInstance().registerListener(userStatusListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UserManager.getInstance().unregisterListener(userStatusListener);
    }

    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String username = phoneEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            // The phone number is checked first, so a bad number hides a blank password; each tap
            // shows at most one toast and starts no login.
            if (!TextValidator.isMobileNumber(username)) {
                Toast.makeText(ContextProvider.getContext(), "输入正确的手机号码！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(ContextProvider.getContext(), "密码不能为空！", Toast.LENGTH_SHORT).show();
            } else {
                hideKeyboard();

                UserManager.getInstance().login(username, password);
                // The loader stays visible until the listener sees a Login or LoginFailed event;
                // other events leave it showing.
                showLoading();
            }
        }
    };

    private View.OnClickListener retrievePasswordButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            // FragmentContainerActivity reads "key.FragmentClass" to learn which fragment to host,
            // here RetrievePasswordFragment.
            intent.putExtra("key.FragmentClass", RetrievePasswordFragment.class);
            startActivity(intent);
        }
    };

    private Class<?> loginHandler;

    public interface LoginHandler {
        void onUserLogin(LoginFragment loginFragment, UserModel userModel);
    }

    private ModelStatusListener<UserEvent, UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {
        @Override
        public void onModelEvent(UserEvent event, UserModel data) {
            // Only Login and LoginFailed are handled; any other UserEvent is ignored.
            switch (event) {
                case Login:
                    hideLoading();

                    if (loginHandler != null) {
                        try {
                            // A new handler instance is created for each login. If creation throws
                            // InstantiationException or IllegalAccessException, the error is only
                            // printed and the activity still finishes below.
                            LoginHandler handler = (LoginHandler) loginHandler.newInstance();
                            handler.onUserLogin(LoginFragment.this, data);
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
}

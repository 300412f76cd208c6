/*
 * Acts as the start screen: a logged-in user is sent on to HomeFragment after three seconds, while
 * anyone else gets login, register and call-service buttons. onConfigureView hides those buttons
 * for a logged-in user, onStart posts the delayed redirect on mHandler, and onStop removes it.
 * userStatusListener is registered in onActivityCreated and removed in onActivityDestroyed. On a
 * Login event it opens HomeFragment, also opens ValidationFragment if the register button was used
 * earlier, and finishes the activity.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.alverel.core.ModelStatusListener;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.CargoLoginHandler;
import com.jalletra.cargomanager.R;
import com.jalletra.common.fragment.LoginFragment;
import com.jalletra.common.fragment.RegisterFragment;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;

@Layout(id=R.layout.fragment_splash)
@Statistics(page="广告页")
public class SplashFragment extends BaseFragment {
    /**
     * Created in the constructor, so it uses the Looper of the thread that builds the fragment;
     * the delayed redirect runs there.
     */
    private Handler mHandler;

    @Binding(id= R.id.login_button)
    private View loginButton;

    @Binding(id= R.id.register_button)
    private View registerButton;

    @Binding(id= R.id.contact_service_button)
    private View contactServiceButton;

    @Binding(id=R.id.contact_service_text_view)
    private View contactServiceTextView;

    public SplashFragment() {
        mHandler = new Handler();
    }

    @OnClick(id=R.id.contact_service_button)
    private View.OnClickListener contactServiceButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The dial number comes from the call_service string resource, and
            // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getActivity().getString(R.string.call_service)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    @OnClick(id=R.id.login_button)
    private View.OnClickListener loginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // FragmentContainerActivity is told which fragment to host through the
            // key.FragmentClass extra; loginHandler passes the CargoLoginHandler class along with
            // it.
            Intent intent = new Intent(getActivity(),FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", LoginFragment.class);
            intent.putExtra("loginHandler",CargoLoginHandler.class);
            startActivity(intent);
        }
    };

    /**
     * 注册
     */
    @OnClick(id=R.id.register_button)
    private View.OnClickListener registerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(),FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass",RegisterFragment.class);
            startActivity(intent);
            // Set after the register screen is started and never reset, so any later Login event
            // in this fragment's life also opens the validation screen.
            isRegister = true;
        }
    };
    boolean isRegister;

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
        // A logged-in user sees no buttons, only the screen shown while onStart's redirect waits.
        if(UserManager.getInstance().isLogin()) {
            loginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            contactServiceButton.setVisibility(View.GONE);
            contactServiceTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void didSetContentView(Activity activity) {
        super.didSetContentView(activity);
        hideActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(UserManager.getInstance().isLogin()) {
            // The runnable checks the state again after 3000 ms: if the activity is gone nothing
            // happens; if the user logged out in the meantime, recreate rebuilds the screen so
            // onConfigureView shows the buttons.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getActivity()!= null) {
                        if(UserManager.getInstance().isLogin()) {
                            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                            intent.putExtra("key.FragmentClass", HomeFragment.class);
                            startActivity(intent);
                            // Finishing removes the splash from the back stack, so Back from home
                            // doesn't land on it again.
                            getActivity().finish();
                        } else {
                            getActivity().recreate();
                        }
                    }
                }
            },3000);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The pending redirect is dropped here; onStart posts it again when the screen returns.
        mHandler.removeCallbacksAndMessages(null);
    }

    private ModelStatusListener<UserEvent,UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {
        @Override
        public void onModelEvent(UserEvent event, UserModel model) {
            switch (event) {
                case Login:
                    if(getActivity() != null) {
                        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                        intent.putExtra("key.FragmentClass", HomeFragment.class);
                        // Home is started first and validation second, so validation comes up on
                        // top and Back from it leads to home.
                        startActivity(intent);
                        if(isRegister) {
                            Intent validationIntent = new Intent(getActivity(), FragmentContainerActivity.class);
                            validationIntent.putExtra("key.FragmentClass", ValidationFragment.class);
                            startActivity(validationIntent);
                        }
                        // The activity is finished whether or not validation was opened; a null
                        // activity skips the whole step.
                        getActivity().finish();
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        // Registration follows the activity's lifetime and is undone in onActivityDestroyed, so
        // the listener is not left with UserManager after the activity ends.
        UserManager.getInstance().registerListener(userStatusListener);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        UserManager.getInstance().unregisterListener(userStatusListener);
    }
}

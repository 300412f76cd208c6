/*
 * Shows the signed-in user's profile and validation status. onConfigureView binds the annotated
 * views, shows the content, sends a request to the myinfo endpoint, and fills name, phone and
 * avatar from the locally stored current user until the reply arrives. When the reply comes back,
 * myInfoListener passes the model to the same binder, loads the avatar and id card images, and
 * sets the status badge and validate button from the integer status. A failed reply goes to
 * ErrorHandler with SplashFragment as its splash screen, followed by a long toast of the reply's
 * description.
 */
package com.jalletra.cargomanager.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

@ActionBar(title="个人信息")
@Layout(id = R.layout.fragment_personal_info)
@Statistics(page="个人信息")
public class PersonalInfoFragment extends BaseFragment{

    /**
     * binder.bindView fills these fields from rootView by id; a format names the reply keys a
     * field shows when bindData runs, such as company.name for the nested company object.
     */
    @Binding(id=R.id.avatar_image_view)
    private CircleImageView avatarImageView;
    @Binding(id=R.id.name_text_view,format = "{{realname}}")
    private TextView nameTextView;
    @Binding(id=R.id.phone_text_view,format="{{mobile}}")
    private TextView phoneTextView;
    @Binding(id=R.id.hint_text_view,format="{{remark}}")
    private TextView hintTextView;
    @Binding(id=R.id.company_name_text_view,format="{{company.name}}")
    private TextView companyNameTextView;
    @Binding(id=R.id.company_phone_text_view, format="{{company.phone}}")
    private TextView companyPhoneTextView;
    @Binding(id=R.id.validate_button)
    private TextView validateButton;
    @Binding(id=R.id.status_image_view)
    private ImageView statusImageView;
    @Binding(id=R.id.status_text_view, format="{{status_name}}")
    private TextView statusTextView;
    @Binding(id=R.id.hint_container)
    private View hintContainer;
    @Binding(id=R.id.status_container)
    private View statusContainer;
    @Binding(id=R.id.registration_image_view)
    private ImageView registration_image_view;

    @Binding(id=R.id.status_container)
    private RelativeLayout status_container;
    /**
     * One Binder serves both steps: bindView must run in onConfigureView before bindData runs in
     * the reply listener, so the formatted fields already point at views.
     */
    Binder binder = new Binder();

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        binder.bindView(this,rootView);
        showContent();
        load();
        // The local user values are shown at once; when the reply binds realname and mobile they
        // can be replaced by the server's values.
        UserModel user = UserManager.getInstance().getCurrentUser();
        if (user != null) {
            nameTextView.setText(user.getName());
            phoneTextView.setText(user.getPhone());
            ImageLoader.load(user.getAvatar(), avatarImageView,R.drawable.default_avatar,R.drawable.default_avatar);
        }
    }

    private void load() {
        // The base URL is read at call time and the reply is parsed into a JSONModel by
        // JSONModelParser.
        String url = ContextProvider.getBaseURL()+"/myinfo";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, myInfoListener);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * As a field initialiser this listener exists from construction, so it is already set when
     * onConfigureView calls load().
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> myInfoListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                binder.bindData(data.getModel());
                // The avatar from the reply replaces the one loaded from the local user, using the
                // same image view.
                ImageLoader.load(data.getModel().getKeyPath("avatar",String.class),avatarImageView,0,0);
                ImageLoader.load(data.getModel().getKeyPath("idcard",String.class),registration_image_view,R.drawable.ic_idcard_def,R.drawable.ic_idcard_def);
                // The status picks the badge: 1 and 3 also change the button text, 2 changes only
                // the badge and leaves the button as laid out, and any other value changes
                // nothing.
                switch (data.getModel().getInt("status")) {
                    case 1:
                        statusImageView.setImageResource(R.drawable.badge_not_validated);
                        validateButton.setText("去认证");
                        break;
                    case 2:
                        statusImageView.setImageResource(R.drawable.ic_car_validation_waiting);
                        break;
                    case 3:
                        statusImageView.setImageResource(R.drawable.badge_validation_not_passed);
                        validateButton.setText("继续认证");
                        break;
                    case 4:
                        statusImageView.setImageResource(R.drawable.badge_validattion_passed);
                        // Status 4 turns the status bar green and hides the validate button. The
                        // view's resources are used, as the reply may come after the screen has left.
                        status_container.setBackgroundColor(status_container.getResources().getColor(R.color.green));
                        validateButton.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            } else {
                // The error path hands the failed result to ErrorHandler, which is told to use
                // SplashFragment, before showing the description.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(PersonalInfoFragment.this,data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };
}

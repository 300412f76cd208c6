/*
 * Shows the settings list with a footer holding change-password and logout buttons, and routes row
 * taps by their position. Detail screens open through FragmentContainerActivity, with the fragment
 * class passed in the key.FragmentClass extra. A user status listener is registered when the view
 * is configured and unregistered in onDestroyView. It finishes the activity on a Logout event, so
 * a logout triggered elsewhere also closes this screen.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alverel.core.ModelStatusListener;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.common.adapter.SettingAdapter;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.ToastUtil;

import meituobang.com.common.R;

@ActionBar(title = "设置")
public class SettingFragment extends BaseFragment {

    private SettingAdapter mAdapter = new SettingAdapter();
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        setContentView(R.layout.fragment_frame_listview_layout);
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();

        ListView listView = (ListView) rootView.findViewById(R.id.listview);
        // The footer is added before setAdapter, as older ListView versions require. Its two
        // buttons carry their own click listeners, so the row switch below only needs to handle
        // adapter rows.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_logout, null);
        footerView.findViewById(R.id.change_password).setOnClickListener(changePasswordClickListener);
        footerView.findViewById(R.id.logout).setOnClickListener(logoutClickListener);
        listView.addFooterView(footerView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(settingItemClickListener);

        UserManager.getInstance().registerListener(userStatusListener);
    }

    private View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", ChangePasswordFragment.class);
            startActivity(intent);

        }
    };

    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The activity is finished here directly, apart from the Logout event that
            // userStatusListener also reacts to.
            UserManager.getInstance().logout();
            getActivity().finish();
        }
    };

    private AdapterView.OnItemClickListener settingItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions index the adapter rows. Positions 0 and 2 only show a toast, 1 opens the
            // feedback screen and 3 opens the about page. Any other position does nothing.
            switch (position) {
                case 0:
                    ToastUtil.showShort("清理成功！");
                    break;
                case 1:
                    Intent feedbackIntent = new Intent(getActivity(), FragmentContainerActivity.class);
                    feedbackIntent.putExtra("key.FragmentClass", FeedbackFragment.class);
                    startActivity(feedbackIntent);
                    break;
                case 2:

                    ToastUtil.showShort("最新版本");
                    break;
                case 3:
                    Intent aboutIntent = new Intent(getActivity(), FragmentContainerActivity.class);
                    aboutIntent.putExtra("key.FragmentClass", WebViewFragment.class);

                    // User type 1 gets one about page and every other type gets the other. The url
                    // and title extras use the same keys as WebViewFragment.KEY_URL and KEY_TITLE,
                    // which read them back.
                    if (UserManager.getInstance().getUserType() == 1) {
                        aboutIntent.putExtra("url", "http://www.app.example/about_owner.shtml");
                    } else {
                        aboutIntent.putExtra("url", "http://www.app.example/about_drive.shtml");
                    }
                    aboutIntent.putExtra("title", "关于我们");
                    startActivity(aboutIntent);
                    break;
            }
        }
    };

    private ModelStatusListener<UserEvent, UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {
        @Override
        public void onModelEvent(UserEvent event, UserModel model) {

            // Only Logout is handled; every other event is ignored.
            switch (event) {
                case Logout:
                    getActivity().finish();
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onConfigureView, so once the view is destroyed a
        // later logout no longer reaches this fragment.
        UserManager.getInstance().unregisterListener(userStatusListener);
    }
}

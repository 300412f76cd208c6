/*
 * Shows the personal center menu and handles changing the user's avatar. onConfigureView builds a
 * fixed list, hands it to PersonalCenterAdapter, and registers with UserManager so user updates
 * redraw the list. A tap on a row either opens a screen in FragmentContainerActivity or asks
 * homeFragment to show history. A tap on the avatar opens SelectImageDialog. onActivityResult then
 * crops the picked image to avatarThumb and uploads it. uploadListener stores the returned avatar
 * in the current user and redraws. The steps share avatarFile and avatarThumb, so pick, crop and
 * upload must happen in that order.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.URLConnectionDispatcher;
import com.alverel.http.parser.ModelResult;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.PersonalCenterAdapter;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.fragment.SettingFragment;
import com.jalletra.common.models.itmes.PersonalCenterItems;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.SelectImageDialog;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.ToastUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;

@ActionBar(title = "个人中心", showNavigationIcon = false)
@Layout(id = R.layout.fragment_frame_listview_layout)
@Statistics(page = "个人中心")
public class PersonalCenterFragment extends BaseViewController {

    @Binding(id = R.id.listview)
    private ListView mListView;

    @Binding(id = R.id.refresh_layout)
    private SwipeRefreshLayout refreshLayout;

    private PersonalCenterAdapter mAdapter;
    private ArrayList<PersonalCenterItems> mList;
    /**
     * Set through setHomeFragment. A tap at position 2 calls its showHistory, so it must be set
     * before that tap.
     */
    private HomeFragment homeFragment;

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    private Binder binder = new Binder();
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    /**
     * Refresh and UserInfoUpdate both redraw the adapter, and other events are ignored. The null
     * check makes an event that arrives without an adapter do nothing.
     */
    private ModelStatusListener<UserEvent, UserModel> userEventListener = new ModelStatusListener<UserEvent, UserModel>() {

        @Override
        public void onModelEvent(UserEvent event, UserModel model) {
            switch (event) {
                case Refresh:
                case UserInfoUpdate:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    };

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        binder.bindView(this, rootView);

        // 没有刷新
        refreshLayout.setEnabled(false);

        setPersonalCenterList();

        // mList is built just above, so the adapter always receives the four entries.
        mAdapter = new PersonalCenterAdapter(getFragment().getActivity(), mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(personalCenterClickListener);

        mAdapter.setAvatarOnClickListener(avatarOnClickListener);

        // The adapter is redrawn on Refresh and UserInfoUpdate events. Paired with the
        // unregister in onDestroyView.
        UserManager.getInstance().registerListener(userEventListener);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        UserManager.getInstance().unregisterListener(userEventListener);
    }

    /**
     * Four entries in display order; the last one is built with the boolean constructor, unlike
     * the three icon rows.
     */
    private void setPersonalCenterList() {
        mList = new ArrayList<>();
        mList.add(new PersonalCenterItems(R.drawable.ic_personal_contacts, "常用联系人", "", 0));
        mList.add(new PersonalCenterItems(R.drawable.ic_personal_historycargo, "历史货单", "", 0));
        mList.add(new PersonalCenterItems(R.drawable.ic_personal_setting, "系统设置", "", 0));
        mList.add(new PersonalCenterItems(true));
    }

    private AdapterView.OnItemClickListener personalCenterClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The intent is built first. Positions 0, 1 and 3 set the fragment class and start
            // FragmentContainerActivity, position 2 passes the tap to homeFragment and returns,
            // and any other position returns without starting anything.
            Intent i = new Intent(getFragment().getActivity(), FragmentContainerActivity.class);
            switch (position) {
                case 0:
                    i.putExtra("key.FragmentClass", ValidationFragment.class);
                    break;
                case 1:
                    i.putExtra("key.FragmentClass", ContactsListFragment.class);
                    break;
                case 2:
                    homeFragment.showHistory();
                    return;
                case 3:
                    i.putExtra("key.FragmentClass", SettingFragment.class);
                    break;
                default:
                    return;
            }

            getFragment().getActivity().startActivity(i);
        }
    };

    /**
     * The two request codes let onActivityResult tell a pick result from a crop result.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0x65;
    private static final int REQUEST_CODE_CROP_IMAGE = 0xC9;
    /**
     * Set on each avatar tap. It is read when the pick result carries no Intent and is deleted
     * once the crop finishes.
     */
    private File avatarFile;

    private View.OnClickListener avatarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SelectImageDialog dialog = new SelectImageDialog();
            dialog.setRequestCode(REQUEST_CODE_PICK_IMAGE);
            dialog.setActivity(getActivity());

            // The file sits in the external cache under a fixed name, so each new pick reuses the
            // same path.
            avatarFile = new File(ContextProvider.getContext().getExternalCacheDir(), "avatar");
            dialog.setOutFile(avatarFile);
            dialog.show(getActivity().getSupportFragmentManager());
        }
    };

    private File avatarThumb;

    /**
     * Only RESULT_OK is handled, so a cancelled pick or crop leaves everything unchanged. The crop
     * step relies on avatarFile and avatarThumb set in earlier steps.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                // With no Intent in the result, the image is read from avatarFile; otherwise the
                // returned URI is used.
                Uri uri = null;
                if (data == null) {
                    uri = Uri.fromFile(avatarFile);
                }
                else {
                    uri = data.getData();
                }

                // The crop output goes to a fixed file in the app's internal cache, which the crop
                // step later uploads.
                avatarThumb = new File(ContextProvider.getContext().getCacheDir(), "avatarThumb");
                Uri des = Uri.fromFile(avatarThumb);

                // An 8:8 aspect gives a square, capped at 320 by 320 pixels. The result comes back
                // with REQUEST_CODE_CROP_IMAGE.
                Crop.of(uri, des).withAspect(8, 8).withMaxSize(320, 320).start(getActivity(), REQUEST_CODE_CROP_IMAGE);
            }
            else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                try {
                    // Any exception from delete is ignored, so the upload still runs.
                    avatarFile.delete();
                }
                catch (Exception e) {}

                String url = ContextProvider.getBaseURL() + "/uploadavatar";

                // Sends avatarThumb as the file field "avatar" and uses URLConnectionDispatcher
                // rather than the Volley dispatcher used by the other screens. Transport errors
                // are only logged.
                HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, uploadListener);
                req.setParser(new JSONModelParser());
                req.addFile("avatar", avatarThumb);
                req.setErrorListener(new HttpRequest.ErrorListener() {

                    @Override
                    public void onError(HttpRequest<?> request, HttpError err) {
                        Log.e("xx", "error:"+err);
                    }
                });

                URLConnectionDispatcher.getInstance().dispatch(req);
            }
        }
    }

    /**
     * On success, stores the returned "avatar" value on the current user, saves the user, and
     * redraws so the adapter can show the new avatar. On failure it only shows a toast, and the
     * user record is left unchanged.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> uploadListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            Log.e("xx", "upload result:"+data.getModel());
            if (data.isSuccess()) {
                String avatar = data.getModel().getString("avatar");
                UserModel user = UserManager.getInstance().getCurrentUser();
                user.setAvatar(avatar);
                UserManager.getInstance().saveUser(user);

                mAdapter.notifyDataSetChanged();
            }
            else {
                ToastUtil.showLong("上传头像失败！");
            }
        }
    };

}

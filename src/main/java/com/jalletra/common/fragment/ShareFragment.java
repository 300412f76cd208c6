/*
 * Shows a fixed list of share channels and answers a tap on a channel with a toast naming it.
 * setShareList must fill mList before the adapter is created in onConfigureView, because
 * ShareAdapter is constructed with that list. Row positions tie the data order to the click
 * switch.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.jalletra.common.adapter.ShareAdapter;
import com.jalletra.common.models.itmes.PersonalCenterItems;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

import meituobang.com.common.R;

@ActionBar(title = "邀请好友")
public class ShareFragment extends BaseFragment {

    private ListView mListView;
    private ShareAdapter mAdapter;
    private ArrayList<PersonalCenterItems> mList;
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
        mListView = (ListView) rootView.findViewById(R.id.listview);
        setShareList();
        mAdapter = new ShareAdapter(getActivity(), mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(shareItemClickListener);
    }

    /**
     * 设置listview的数据
     */
    private void setShareList() {
        // Row 0 is built with the boolean constructor and names no channel. Rows 1 to 3 match the
        // cases in shareItemClickListener, so reordering the rows here means reordering the cases
        // there too.
        mList = new ArrayList<>();
        mList.add(new PersonalCenterItems(true));
        mList.add(new PersonalCenterItems(R.drawable.ic_share_weixin, "微信", "", 0));
        mList.add(new PersonalCenterItems(R.drawable.ic_share_sms, "短信", "", 0));
        mList.add(new PersonalCenterItems(R.drawable.ic_share_weixin_friend, "朋友圈", "", 0));
    }

    /*
    listview的点击事件
     */
    private AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 has no case, so tapping it does nothing. Each channel case only shows its
            // name in a long toast.
            switch (position) {
                case 1:
                    ToastUtil.showLong("微信");
                    break;
                case 2:
                    ToastUtil.showLong("短信");
                    break;
                case 3:
                    ToastUtil.showLong("朋友圈");
                    break;
            }
        }
    };
}

/*
 * Shows two history lists, sent cargo and received cargo, as pages of a ViewPager, with a
 * two-button radio group acting as tabs. onConfigureView binds the views, builds both child
 * controllers sharing this screen's activity and fragment, and hands them to the pager adapter.
 * Two listeners keep tab and page in step: checking a button selects its page, and selecting a
 * page checks its button.
 */
package com.jalletra.cargomanager.fragment;

import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;

import java.util.ArrayList;

@Layout(id = R.layout.fragment_history_cargo_container)
@ActionBar(title = "历史发货", showNavigationIcon = false)
public class HistoryCargoContainerFragment extends BaseViewController {
    /**
     * Intent extra key read in onConfigureView; when the extra is absent the flag defaults to
     * true.
     */
    private static final String KEY_SHOW_ICON = "key.show.icon";
    @Binding(id = R.id.viewpager)
    private ViewPager mViewPager;
    @Binding(id = R.id.left_button)
    RadioButton leftButton;
    @Binding(id = R.id.right_button)
    RadioButton rightButton;
    @Binding(id = R.id.radio_group)
    RadioGroup radioGroup;
    private Binder binder = new Binder();


    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    private boolean isShowIcon;

    /**
     * Right button shows page 0 (sent) and left button shows page 1 (received); any other id is
     * ignored. This mapping must mirror viewPagerChangeListener.
     */
    RadioGroup.OnCheckedChangeListener radioGroupCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.right_button:
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.left_button:
                    mViewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    /**
     * Reverse of the radio mapping, so swiping also moves the tab; checking a button fires
     * radioGroupCheckListener, which asks for the page already showing.
     */
    ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    rightButton.setChecked(true);
                    break;
                case 1:
                    leftButton.setChecked(true);
                    break;
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onConfigureView() {
        // Must come first: radioGroup, both buttons and mViewPager are used right after and are
        // null before binding.
        binder.bindView(this, getView());

        isShowIcon = getActivity().getIntent().getBooleanExtra(KEY_SHOW_ICON, true);
        radioGroup.setOnCheckedChangeListener(radioGroupCheckListener);
        rightButton.setText("历史发货");
        leftButton.setText("历史收货");
        // List order fixes page indexes: the send controller is page 0 and the take controller is
        // page 1, matching both listeners' switch cases.
        HistoryCargoSendFragment hcsf = new HistoryCargoSendFragment();
        HistoryCargoTakeFragment hctf = new HistoryCargoTakeFragment();
        hcsf.setActivity(getActivity());
        hctf.setActivity(getActivity());
        ArrayList<ViewController> controllers = new ArrayList<ViewController>();
        controllers.add(hcsf);
        controllers.add(hctf);
        for (ViewController vc : controllers) {//设置viewController的fragment
            vc.setFragment(getFragment());
        }

        // Keeps both pages built off screen, so switching tabs does not rebuild them.
        mViewPager.setOffscreenPageLimit(2);
        // Removing before adding leaves a single registration if configuration runs more than
        // once, instead of stacking duplicate callbacks.
        mViewPager.removeOnPageChangeListener(viewPagerChangeListener);
        mViewPager.addOnPageChangeListener(viewPagerChangeListener);
        ViewControllerAdapter adapter = new ViewControllerAdapter();
        adapter.setViewControllers(controllers);
        mViewPager.setAdapter(adapter);
    }

    /**
     * The same controller instance is returned on every call.
     */
    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }


}

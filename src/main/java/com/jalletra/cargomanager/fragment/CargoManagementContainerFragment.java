/*
 * Hosts three cargo list pages in a ViewPager and keeps a three-button radio group in step with
 * the current page, in both directions. onConfigureView binds the views, builds the pages, selects
 * the page given by selection, and registers a push handler and a cargo status listener, which
 * onDestroyView unregisters. Every push message is rebroadcast as a PUBLISH_SUCC cargo event,
 * which the all-cargo page answers by reloading. JUMP_ALL_CARGO_MANAGEMENT and CLOSE_SUCC both
 * move to the middle (all-cargo) page.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alverel.core.ModelStatusListener;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.model.Validation;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

@Layout(id=R.layout.fragment_cargo_container)
public class CargoManagementContainerFragment extends BaseViewController {

	@Binding(id=R.id.left_button)
	RadioButton leftButton;
	@Binding(id=R.id.middle_button)
	RadioButton middleButton;
	@Binding(id=R.id.right_button)
	RadioButton rightButton;
    @Binding(id = R.id.radio_group)
    RadioGroup radioGroup;

	@Binding(id=R.id.viewpager)
	private ViewPager mViewPager;
	
	
	/**
	 * Index of the page shown first (0 to 2). It is read only in onConfigureView, so setSelection
	 * has to be called before then.
	 */
	private int selection = 0;
	private Binder binder = new Binder();
	/**
	 * The user is sent to ValidationFragment only when neither the personal status nor the
	 * company.status value equals STATUS_PASSED. Otherwise this posts JUMP_PUBILISH_PRODUCT with
	 * an empty model, and whichever listener handles that event opens the publish screen.
	 */
	@OnClick(id=R.id.publish_button)
	private View.OnClickListener publishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") != Validation.STATUS_PASSED && 
					UserManager.getInstance().getCurrentUser().getJsonModel().getKeyPath("company.status", Integer.class) != Validation.STATUS_PASSED){
				ToastUtil.showShort("个人信息未认证，需要验证");
				Intent intent = new Intent(getActivity(),
						FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", ValidationFragment.class);
				getActivity().startActivity(intent);
			}else{
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.JUMP_PUBILISH_PRODUCT, "");
			}
		}
	};
	
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	
	public void setSelection(int s) {
		selection = s;
	}
	
	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}
	
	@Override
	protected void onDestroyView() {
		super.onDestroyView();
		PushManager.getInstance().unregisterMsgHandler(notificationListener);
		CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
	}
   
    /**
     * Any push event, whatever its content, becomes a PUBLISH_SUCC broadcast, and the handler
     * always returns false.
     */
    private PushManager.MsgHandler notificationListener = new PushManager.MsgHandler() {

        @Override
        public boolean handleMsg(PushEvent event, JSONModel model) {
        	CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
        	return false;
        }
    };
    
    @Override
    protected void onConfigureView() {
    	binder.bindView(this, getView());
    	
    	hideActionBar();
    	radioGroup.setOnCheckedChangeListener(radioGroupCheckListener);
    	// The labels follow page order: right is page 0, middle is page 1 and left is page 2.
    	rightButton.setText("正在进行");
    	middleButton.setText("所有货单");
    	leftButton.setText("参与货单");

    	CargoManagementPublishFragment cargoManagementPublishFragment = new CargoManagementPublishFragment();
    	CargoManagementPartakeFragment cargoManagementPartakeFragment = new CargoManagementPartakeFragment();
    	ArrayList<ViewController> controllers = new ArrayList<ViewController>();
    	controllers.add(cargoManagementPublishFragment);
    	// The order of this list sets the page indexes: 0 publish, 1 all, 2 partake. The radio and
    	// page-change switches and the status listener rely on that order.
    	controllers.add(allFragment);
    	controllers.add(cargoManagementPartakeFragment);
    	
    	for(ViewController vc:controllers){
    		vc.setFragment(getFragment());
    	}
    	
    	// With three pages, a limit of 2 on each side keeps every page alive once created, so
    	// switching tabs does not rebuild them or reload their lists.
    	mViewPager.setOffscreenPageLimit(2);
    	// Removing the listener before adding it prevents a duplicate registration if
    	// onConfigureView runs again on the same pager.
    	mViewPager.removeOnPageChangeListener(viewPagerChangeListener);
    	mViewPager.addOnPageChangeListener(viewPagerChangeListener);
    	ViewControllerAdapter adapter = new ViewControllerAdapter();
    	adapter.setViewControllers(controllers);
    	mViewPager.setAdapter(adapter);
    	mViewPager.setCurrentItem(selection);
    	
    	PushManager.getInstance().registerMsgHandler(notificationListener);
    	CargoStatusManager.getInstance().registerListener(cargoStatusListener);
    	
    }
    
    /**
     * Maps each button to its page index, the reverse of viewPagerChangeListener. Because of this,
     * tapping a button and swiping both end on the same page.
     */
    RadioGroup.OnCheckedChangeListener radioGroupCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            switch (checkedId) {
                case R.id.right_button:
                	mViewPager.setCurrentItem(0);
                    break;
                case R.id.middle_button:
                	mViewPager.setCurrentItem(1);
                    break;
                case R.id.left_button:
                	mViewPager.setCurrentItem(2);
                    break;
                default:
                    break;
            }
        }
    };
    
    ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				rightButton.setChecked(true);
				break;
			case 1:
				middleButton.setChecked(true);
				break;
			case 2:
				leftButton.setChecked(true);
				break;
			default:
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
	
	/**
	 * The all-cargo page is kept in a field, unlike the other two pages, because
	 * cargoStatusListener calls refresh on it.
	 */
	CargoManagementAllFragment allFragment = new CargoManagementAllFragment();
    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {
		
		@Override
		public void onModelEvent(CargoStatusEvent event, String model) {
			switch (event) {
			case JUMP_ALL_CARGO_MANAGEMENT:
				mViewPager.setCurrentItem(1);
				allFragment.refresh();
				break;
			// After a close, the view moves to the all-cargo page and the event is rebroadcast as
			// PUBLISH_SUCC. CargoManagementAllFragment clears its list and reloads page 1 in
			// response, while this listener ignores PUBLISH_SUCC.
			case CLOSE_SUCC:
				mViewPager.setCurrentItem(1);
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC, "");
				break;
			default:
				break;
			}
		}
	};

    
}

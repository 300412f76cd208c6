/*
 * Hosts the app's four main pages in a ViewPager that is kept in step with a bottom radio group.
 * Checking a button selects its page, and selecting a page checks its button, with indexes 0 to 3
 * matching the order of the controllers list built in onConfigureView. onConfigureView builds the
 * controllers, wires both listeners and registers for user and cargo status events, which
 * onDestroyView unregisters. A logout event replaces this screen with the splash screen, and cargo
 * status events can jump to the first or third page.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alverel.core.ModelStatusListener;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.UpdateManager;

import java.util.ArrayList;

/**
 * 主页面
 */
@Layout(id = R.layout.fragment_home)
@Statistics(page = "主页")
public class HomeFragment extends BaseFragment {
	@Binding(id = R.id.viewpager)
	private ViewPager mViewPager;

	@Binding(id = R.id.home_radio_group)
	RadioGroup homeRadioGroup;
	@Binding(id = R.id.cargomanagement)
	RadioButton cargomanagement;
	@Binding(id = R.id.historycargo)
	RadioButton historycargo;
	@Binding(id = R.id.publishproduct)
	RadioButton publishproduct;
	@Binding(id = R.id.personalcenter)
	RadioButton personalcenter;

	private Binder binder = new Binder();
	private UpdateManager updateManager = new UpdateManager();
	public static final String SELECTION = "selection";

	private PersonalCenterFragment personalCenterFragment = new PersonalCenterFragment();
	private CargoManagementContainerFragment cargoManagementContainerFragment = new CargoManagementContainerFragment();

	/**
	 * ACTION_DIAL opens the dialer with the service number filled in; it does not place the call
	 * itself.
	 */
	@OnClick(id = R.id.moblie)
	View.OnClickListener serviceLineButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri
					.parse(getActivity().getString(R.string.call_service)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};
	
	RadioGroup.OnCheckedChangeListener homeRadioGroupCheckListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// These page indexes must match the order in which controllers are added in
			// onConfigureView.
			switch (checkedId) {
			// 货源管理
			case R.id.cargomanagement:
				mViewPager.setCurrentItem(0);
				break;

			// 运输日志
			case R.id.historycargo:
				mViewPager.setCurrentItem(1);
				break;

			// 发布产品
			case R.id.publishproduct:
				mViewPager.setCurrentItem(2);
				break;

			// 个人中心
			case R.id.personalcenter:
				mViewPager.setCurrentItem(3);
				break;

			default:
				
				break;
			}

		}
	};
	ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			// Checking a button fires homeRadioGroupCheckListener, which sets the page already
			// showing; ViewPager then reports no new selection, so the two listeners do not loop.
			switch (position) {

			case 0:
				cargomanagement.setChecked(true);

				break;

			case 1:
				historycargo.setChecked(true);
				break;

			case 2:
				publishproduct.setChecked(true);
				break;
			case 3:
				personalcenter.setChecked(true);
				break;

			default:
				break;
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * 此方法用于个人中心跳转历史货源
	 */
	public void showHistory() {
		// Page 1 is the history container in the list built by onConfigureView.
		mViewPager.setCurrentItem(1);
	}

	@Override
	public void didSetContentView(Activity a) {
		super.didSetContentView(a);
		hideActionBar();
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		showContent();
		binder.bindView(this, rootView);
		// Any non-null selection extra, whatever its value, makes the cargo management page open
		// on selection 1; this is set before the adapter is attached.
		if (getActivity().getIntent().getStringExtra(SELECTION) != null) {
			cargoManagementContainerFragment
					.setSelection(1);
		}
		ArrayList<ViewController> controllers = new ArrayList<ViewController>();
		controllers.add(cargoManagementContainerFragment);
		controllers.add(new HistoryCargoContainerFragment());
		controllers.add(new PublishProductFragment());
		controllers.add(personalCenterFragment);
		// The personal center keeps a reference back to this fragment so it can switch pages
		// through it.
		personalCenterFragment.setHomeFragment(this);

		// Every page receives this fragment and the host activity before the adapter is set.
		for (ViewController vc : controllers) {
			vc.setFragment(this);
			vc.setActivity(getActivity());
		}

		homeRadioGroup.setOnCheckedChangeListener(homeRadioGroupCheckListener);

		// A limit of 4 exceeds the three pages beside the current one, so all four pages stay
		// alive once created and keep their state across tab switches.
		mViewPager.setOffscreenPageLimit(4);
		// Removing before adding keeps a single registration if this method runs again on the same
		// ViewPager.
		mViewPager.removeOnPageChangeListener(viewPagerChangeListener);
		mViewPager.addOnPageChangeListener(viewPagerChangeListener);
		ViewControllerAdapter adapter = new ViewControllerAdapter();
		adapter.setViewControllers(controllers);
		mViewPager.setAdapter(adapter);
		UserManager.getInstance().getUserInfo();
		UserManager.getInstance().registerListener(userStatusListener);
		CargoStatusManager.getInstance().registerListener(cargoStatusListener);
	    updateManager.prepare4UmengUpdate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also forwarded to the personal center page.
		personalCenterFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the two listeners added in onConfigureView, so the managers stop calling
		// into a destroyed view.
		UserManager.getInstance().unregisterListener(userStatusListener);
		CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);	
	}

	 private ModelStatusListener<UserEvent, UserModel> userStatusListener = new
	 ModelStatusListener<UserEvent, UserModel>(){
	
	 @Override
	 public void onModelEvent(UserEvent event, UserModel model) {
	 switch (event) {
	 case Logout:
	 // On logout the splash screen is started in FragmentContainerActivity and this activity is
	 // finished, so back does not return to the logged-out home.
	 Intent intent = new Intent(getActivity(),
	 FragmentContainerActivity.class);
	 intent.putExtra("key.FragmentClass",
	 SplashFragment.class);
	 startActivity(intent);
	 getActivity().finish();
	 break;
	 default:
	 break;
	 }
	 }
	 };

	private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {

		@Override
		public void onModelEvent(CargoStatusEvent event, String model) {
			switch (event) {
			// Page 2 is the publish product page and page 0 is cargo management, per the
			// controllers order.
			case JUMP_PUBILISH_PRODUCT:
				mViewPager.setCurrentItem(2);
				break;

			case JUMP_ALL_CARGO_MANAGEMENT:
				mViewPager.setCurrentItem(0);
				break;

			default:
				break;
			}
		}
	};
}

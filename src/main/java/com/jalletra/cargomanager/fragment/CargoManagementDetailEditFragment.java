/*
 * Shows one cargo's detail screen. It fetches the record from the /cargo/show endpoint, binds its
 * fields and a QR code, and builds a pager of status pages under a row of radio tabs. The cargo is
 * named by an id or, failing that, a cid from the launching intent, and that choice sets both the
 * request parameter and the key handed to every page. The response's cargo.access value picks the
 * layout: "take" gives three pages for statuses two to four with tab one hidden, and any other
 * value gives four pages. The CargoStatusManager singleton carries tab counts, jump requests and
 * close events, and push messages are turned into its events; the handlers on both singletons are
 * registered in onConfigureView and removed in onDestroyView.
 */
package com.jalletra.cargomanager.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.QRCodeDialog;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.QRCodeView;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;

/**
 * Annotations give the layout, the action bar title and the statistics page name. The Binder fills
 * the view fields below in onConfigureView.
 */
@Layout(id = R.layout.fragment_cargo_management_detail_edit)
@ActionBar(title = "货源详情")
@Statistics(page = "货源详情")
public class CargoManagementDetailEditFragment extends BaseViewController {
    /**
     * Intent extra keys for the cargo's id and cid. onConfigureView reads both, and the show
     * screen launched from here receives both.
     */
    public static final String CARGO_ID = "key.cargo.id";
    public static final String CARGO_CID = "key.cargo.cid";

    /**
     * These hold the raw extras. getStringExtra returns null when an extra is absent, so the empty
     * initial values can be replaced by null; TextUtils.isEmpty treats null the same as empty.
     */
    private String cargoId = "";
    private String cargoCid = "";
    @Binding(id = R.id.viewpager)
    private ViewPager mViewPager;
    @Binding(id = R.id.radio_group)
    private RadioGroup radioGroup;
    @Binding(id = R.id.status_one_button)
    private RadioButton statusOneButton;
    @Binding(id = R.id.status_two_button)
    private RadioButton statusTwoButton;
    @Binding(id = R.id.status_three_button)
    private RadioButton statusThreeButton;
    @Binding(id = R.id.status_four_button)
    private RadioButton statusFourButton;
    @Binding(id = R.id.qrcode)
    private QRCodeView qrCodeImage;
    /**
     * Fields with a format are filled when bindData receives the detail model, with each {{...}}
     * read as a key path into it; for example, the cid line shows 货运号: followed by cargo.cid.
     */
    @Binding(id = R.id.take_city, format = "{{cargo.take_name}}")
    private TextView takeCity;
    @Binding(id = R.id.send_city, format = "{{cargo.send_name}}")
    private TextView sendCity;
    @Binding(id = R.id.cargo_cid, format = "货运号: {{cargo.cid}}")
    private TextView cargoCidTextView;
    /**
     * Key handed to every status page: cargoId when it is non-empty, otherwise cargoCid. This is
     * the same preference load uses for its request parameter.
     */
    String idStr;

    /**
     * One Binder both finds the annotated views (bindView) and later fills the formatted ones
     * (bindData). bindView must therefore run before any detail response reaches
     * cargoDetailListener.
     */
    private Binder binder = new Binder();
    /**
     * Push handler that turns push messages into CargoStatusManager events. It returns true for
     * the messages it acts on and false for all others.
     */
    private PushManager.MsgHandler notificationListener = new PushManager.MsgHandler() {
        @Override
        public boolean handleMsg(PushEvent event, JSONModel jsonModel) {
            String id = jsonModel.getString("tid");
            Log.e("xx", "id:" + id + "cid:"+cargoId);
            // The grouping is: a CargoUpdate whose tid equals cargoId, or any OrderUpdate, or any
            // CargoCheckPass. The last two are acted on whatever their tid is. A null cargoId, as
            // when the screen was opened by cid alone, never matches a CargoUpdate.
            if ((cargoId != null && cargoId.equals(id)&&event==PushEvent.CargoUpdate)||event==PushEvent.OrderUpdate ||event==PushEvent.CargoCheckPass) {
                // A CargoCheckPass becomes JUMP_ALL_CARGO_MANAGEMENT; a matching CargoUpdate or an
                // OrderUpdate becomes PUBLISH_SUCC.
                if (event==PushEvent.CargoCheckPass){
                    CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.JUMP_ALL_CARGO_MANAGEMENT,"");
                }else{
                    CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC,"");
                }
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // The cid is read first here, but cargoId takes precedence wherever the two are compared.
        cargoCid = getActivity().getIntent().getStringExtra(CARGO_CID);
        cargoId = getActivity().getIntent().getStringExtra(CARGO_ID);
        binder.bindView(this, rootView);
        if (!TextUtils.isEmpty(cargoId)) {
            idStr = cargoId;
        } else {
            idStr = cargoCid;
        }
        load();
        // These registrations pair with the unregister calls in onDestroyView.
        CargoStatusManager.getInstance().registerListener(cargoStatusListener);
        PushManager.getInstance().registerMsgHandler(notificationListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
        PushManager.getInstance().unregisterMsgHandler(notificationListener);
    }
    /**
     * The same controller instance is returned on every call.
     */
    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    /**
     * Per-tab click thresholds and counters. A click sends that tab's STATUS_DOWN event only when
     * the tab is checked and its statusAfter counter exceeds its threshold; otherwise the click
     * just raises the counter. Selecting a page raises its own tab's counter and zeroes the
     * others, and the radio listeners zero the counters of the tabs not chosen.
     */
    int statusOne = 0;
    int statusTwo = 0;
    int statusThree = 0;
    int statusFour = 0;
    /**
     * Starts at 1, so with a threshold of 0, tab one can send STATUS_DOWN_ONE on its first click
     * while checked; tab one is checked by default in the four-page layout. The other counters
     * start at 0 and need a raise before any click can send.
     */
    int statusAfterOne = 1;
    int statusAfterTwo = 0;
    int statusAfterThree = 0;
    int statusAfterFour = 0;

    /**
     * Example: with statusAfterOne at 0 and statusOne at 0, the test 0 > 0 fails, so the click
     * only makes the counter 1. A later click on the checked tab passes 1 > 0 and sends the event.
     */
    @OnClick(id = R.id.status_one_button)
    private View.OnClickListener oneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (statusOneButton.isChecked() && statusAfterOne>statusOne){
                CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_DOWN_ONE,"");
            } else {
                statusAfterOne++;
            }
            // Each click flips the selected state, independent of the checked state and of whether
            // the event was sent.
            if (statusOneButton.isSelected()){
                statusOneButton.setSelected(false);
            }else{
                statusOneButton.setSelected(true);
            }
        }
    };
    /**
     * Same rule as tab one, with STATUS_DOWN_TWO. This counter starts at 0, so a click can send
     * only after a page selection or an earlier click has raised it.
     */
    @OnClick(id = R.id.status_two_button)
    private View.OnClickListener twoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (statusTwoButton.isChecked() && statusAfterTwo>statusTwo) {
                CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_DOWN_TWO, "");
            } else {
                statusAfterTwo++;
            }
            if (statusTwoButton.isSelected()){
                statusTwoButton.setSelected(false);
            }else{
                statusTwoButton.setSelected(true);
            }
        }
    };
    @OnClick(id = R.id.status_three_button)
    private View.OnClickListener threeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tab three alone also requires the button to be enabled before sending; when it is
            // not enabled, the click only raises the counter.
            if (statusThreeButton.isChecked()&&statusThreeButton.isEnabled()&&statusAfterThree>statusThree) {
                CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_DOWN_THREE, "");
            } else {
                statusAfterThree++;
            }
            if (statusThreeButton.isSelected()){
                statusThreeButton.setSelected(false);
            }else{
                statusThreeButton.setSelected(true);
            }
        }
    };
    /**
     * Same rule again, with STATUS_DOWN_FOUR.
     */
    @OnClick(id = R.id.status_four_button)
    private View.OnClickListener fourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (statusFourButton.isChecked() && statusAfterFour>statusFour) {
                CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.STATUS_DOWN_FOUR, "");
            } else {
                statusAfterFour++;
            }
            if (statusFourButton.isSelected()){
                statusFourButton.setSelected(false);
            }else{
                statusFourButton.setSelected(true);
            }
        }
    };

    /**
     * Radio listener for the four-page layout. Tab N moves the pager to page N-1, zeroes the other
     * three tabs' counters and redraws every label so that only the chosen tab is white. When the
     * page actually changes, viewPagerChangeListener also runs, repeating the label work and
     * raising the chosen tab's counter.
     */
    RadioGroup.OnCheckedChangeListener radioGroupCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checked ids other than the four tabs match no case and change nothing.
            switch (checkedId) {
                case R.id.status_one_button:
                    mViewPager.setCurrentItem(0);
                    statusAfterTwo = 0;
                    statusAfterThree = 0;
                    statusAfterFour = 0;
                    statusOneButton.setText(htmlStringWhite(strOne, numOne));
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    break;
                case R.id.status_two_button:
                    mViewPager.setCurrentItem(1);
                    statusAfterOne = 0;
                    statusAfterThree = 0;
                    statusAfterFour = 0;
                    statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    statusTwoButton.setText(htmlStringWhite(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    break;
                case R.id.status_three_button:
                    mViewPager.setCurrentItem(2);
                    statusAfterOne = 0;
                    statusAfterTwo = 0;
                    statusAfterFour = 0;
                    statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringWhite(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    break;
                case R.id.status_four_button:
                    mViewPager.setCurrentItem(3);
                    statusAfterOne = 0;
                    statusAfterTwo = 0;
                    statusAfterThree = 0;
                    statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringWhite(strFour, numFour));
                    break;
            }
        }
    };
    /**
     * Radio listener for the three-page layout. Tab one is hidden, so tabs two, three and four map
     * to pages 0, 1 and 2, and only their counters and labels are touched.
     */
    RadioGroup.OnCheckedChangeListener radioGroupTakeCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.status_two_button:
                    mViewPager.setCurrentItem(0);
                    statusAfterThree = 0;
                    statusAfterFour = 0;
                    statusTwoButton.setText(htmlStringWhite(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    break;
                case R.id.status_three_button:
                    mViewPager.setCurrentItem(1);
                    statusAfterTwo = 0;
                    statusAfterFour = 0;
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringWhite(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    break;
                case R.id.status_four_button:
                    mViewPager.setCurrentItem(2);
                    statusAfterTwo = 0;
                    statusAfterThree = 0;
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringWhite(strFour, numFour));
                    break;
            }
        }
    };

    /**
     * Keeps the tabs in step when the three-page pager is swiped or set. Page p checks tab p+2,
     * makes its label white and raises its counter, and zeroes the other two counters.
     */
    ViewPager.OnPageChangeListener viewPagerTakeChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    // 运输中
                    statusTwoButton.setChecked(true);
                    statusTwoButton.setText(htmlStringWhite(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    statusAfterTwo++;
                    statusAfterThree = 0;
                    statusAfterFour = 0;

                    // Activated marks the tab just before the current one: page 1 activates tab
                    // two, page 2 activates tab three, and page 0 activates neither.
                    statusTwoButton.setActivated(false);
                    statusThreeButton.setActivated(false);
                    break;
                case 1:
                    // 已达到
                    statusThreeButton.setChecked(true);
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringWhite(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    statusAfterThree++;
                    statusAfterTwo = 0;
                    statusAfterFour = 0;

                    statusTwoButton.setActivated(true);
                    statusThreeButton.setActivated(false);
                    break;
                case 2:
                    // 已卸货
                    statusFourButton.setChecked(true);
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringWhite(strFour, numFour));
                    statusAfterFour++;
                    statusAfterTwo = 0;
                    statusAfterThree = 0;

                    statusTwoButton.setActivated(false);
                    statusThreeButton.setActivated(true);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Four-page counterpart. Page p checks tab p+1, makes only its label white, raises its counter
     * and zeroes the other three.
     */
    ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    // 待装载
                    statusOneButton.setChecked(true);

                    statusOneButton.setText(htmlStringWhite(strOne, numOne));
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));

                    statusAfterOne++;
                    statusAfterTwo = 0;
                    statusAfterThree = 0;
                    statusAfterFour = 0;

                    // Activation again marks the tab before the current one; for example, page 3
                    // activates only tab three and page 0 activates none. Tab four's activated
                    // state is never set here.
                    statusOneButton.setActivated(false);
                    statusTwoButton.setActivated(false);
                    statusThreeButton.setActivated(false);
                    break;
                case 1:
                    // 运输中
                    statusTwoButton.setChecked(true);
                    statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    statusTwoButton.setText(htmlStringWhite(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    statusAfterTwo++;
                    statusAfterOne = 0;
                    statusAfterThree = 0;
                    statusAfterFour = 0;

                    statusOneButton.setActivated(true);
                    statusTwoButton.setActivated(false);
                    statusThreeButton.setActivated(false);
                    break;
                case 2:
                    // 已达到
                    statusThreeButton.setChecked(true);
                    statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringWhite(strThree, numThree));
                    statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    statusAfterThree++;
                    statusAfterOne = 0;
                    statusAfterTwo = 0;
                    statusAfterFour = 0;

                    statusOneButton.setActivated(false);
                    statusTwoButton.setActivated(true);
                    statusThreeButton.setActivated(false);
                    break;
                case 3:// 已卸货
                    statusFourButton.setChecked(true);
                    statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    statusFourButton.setText(htmlStringWhite(strFour, numFour));
                    statusAfterFour++;
                    statusAfterOne = 0;
                    statusAfterTwo = 0;
                    statusAfterThree = 0;

                    statusOneButton.setActivated(false);
                    statusTwoButton.setActivated(false);
                    statusThreeButton.setActivated(true);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Link encoded into the QR view. It stays null until a successful detail response builds it.
     */
    String qrStr;
    /**
     * Opens a QRCodeDialog inside an ActionSheet; the two are linked to each other before show is
     * called. The caption passed along is the current text of the bound cid line.
     */
    @OnClick(id = R.id.qrcode)
    private View.OnClickListener qrCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheet actionSheet = new ActionSheet();
            QRCodeDialog qrCodeDialog = new QRCodeDialog();
            qrCodeDialog.setActionSheet(actionSheet);
            qrCodeDialog.setQRCode(qrStr, cargoCidTextView.getText().toString());
            actionSheet.setViewController(qrCodeDialog);
            actionSheet.show(getActivity().getSupportFragmentManager(), "qrcode");
        }
    };

    @OnClick(id = R.id.cargo_show)
    private View.OnClickListener cargoShowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Launches CargoManagementDetailShowFragment in FragmentContainerActivity, passing the
            // fragment class under the key.FragmentClass extra.
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", CargoManagementDetailShowFragment.class);
            // Both are forwarded, so a screen opened by cid alone still names its cargo.
            intent.putExtra(CargoManagementDetailEditFragment.CARGO_ID, cargoId);
            intent.putExtra(CargoManagementDetailEditFragment.CARGO_CID, cargoCid);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Sends the detail request, whose response goes to cargoDetailListener. The id wins over the
     * cid: with the id empty and the cid set, the request carries only the cid parameter.
     */
    private void load() {
        String url = ContextProvider.getBaseURL() + "/cargo/show";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, cargoDetailListener);
        if (!TextUtils.isEmpty(cargoId)) {
            req.addParam("id", cargoId);
        } else {
            req.addParam("cid", cargoCid);
        }
        // JSONModelParser produces the ModelResult<JSONModel> that the listener receives.
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * On success it binds the model to the formatted views, builds the QR link from cargo.cid and
     * chooses the layout from cargo.access. On failure it hands the result to ErrorHandler and
     * then toasts its description.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                binder.bindData(data.getModel());
                // The cid is read as a Long and appended to the link text.
                qrStr = "http://m.freight.example/cargo?cid=" + data.getModel().getKeyPath("cargo.cid", Long.class);
                qrCodeImage.setData(qrStr);
                // access is kept in a field because the JUMP_STATUS_TWO and JUMP_STATUS_THREE
                // handlers use it to map statuses to pages.
                access = data.getModel().getKeyPath("cargo.access",String.class);
                // Only the exact string take selects the three-page layout; null or any other
                // value gives four pages.
                if ("take".equals(access)){
                    ArrayList<ViewController> controllers = new ArrayList<ViewController>();
                    controllers.add(new CargoManagementStatusTwo(getActivity(), idStr));
                    controllers.add(new CargoManagementStatusThree(getActivity(), idStr));
                    controllers.add(new CargoManagementStatusFour(getActivity(), idStr));
                    // Each page is given this fragment before the adapter is attached.
                    for(ViewController vc:controllers){
                        vc.setFragment(getFragment());
                    }
                    ViewControllerAdapter adapter = new ViewControllerAdapter();
                    adapter.setViewControllers(controllers);
                    mViewPager.setAdapter(adapter);
                    // Tab one is hidden and tab two checked before the take radio listener is
                    // attached, so this initial check does not reach that listener.
                    statusOneButton.setVisibility(View.GONE);
                    statusTwoButton.setChecked(true);
                    // Removing before adding keeps a single page listener if the detail response
                    // is handled more than once.
                    mViewPager.removeOnPageChangeListener(viewPagerTakeChangeListener);
                    radioGroup.setOnCheckedChangeListener(radioGroupTakeCheckListener);
                    mViewPager.addOnPageChangeListener(viewPagerTakeChangeListener);
                    // A limit of 3 covers the at most two other pages, so all three stay built.
                    mViewPager.setOffscreenPageLimit(3);
                }else{
                    ArrayList<ViewController> controllers = new ArrayList<ViewController>();
                    controllers.add(new CargoManagementStatusOne(getActivity(), idStr));
                    controllers.add(new CargoManagementStatusTwo(getActivity(), idStr));
                    controllers.add(new CargoManagementStatusThree(getActivity(), idStr));
                    controllers.add(new CargoManagementStatusFour(getActivity(), idStr));
                    for(ViewController vc:controllers){
                        vc.setFragment(getFragment());
                    }
                    // Tab one is checked before radioGroupCheckListener is set, so this initial
                    // check does not move the pager.
                    statusOneButton.setChecked(true);
                    ViewControllerAdapter adapter = new ViewControllerAdapter();
                    adapter.setViewControllers(controllers);
                    mViewPager.setAdapter(adapter);
                    // 先移除之前添加的监听器，再添加新的监听器
                    mViewPager.removeOnPageChangeListener(viewPagerChangeListener);
                    radioGroup.setOnCheckedChangeListener(radioGroupCheckListener);
                    mViewPager.addOnPageChangeListener(viewPagerChangeListener);
                    // A limit of 4 is above the three other pages, so no page is destroyed while
                    // swiping.
                    mViewPager.setOffscreenPageLimit(4);
                }

            } else {
                // Failure path: the handler gets this fragment and the result, with SplashFragment
                // as its splash screen. The description is toasted afterwards in every failure
                // case.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(CargoManagementDetailEditFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };
    /**
     * Set from cargo.access on each successful load and null until then; the jump handlers treat
     * null as the four-page layout.
     */
    String access;
    /**
     * Tab labels and their latest counts. Counts start at 0 and are replaced by the STATUS_*_NUM
     * events, so every redraw shows the newest value.
     */
    String strOne = "待装载";
    String strTwo = "运输中";
    String strThree = "已达到";
    String strFour = "已卸货";
    String numOne = "0";
    String numTwo = "0";
    String numThree = "0";
    String numFour = "0";
    /**
     * Handles CargoStatusManager events. CLOSE_SUCC finishes the activity, the NUM events store
     * and redraw one tab's count, and the JUMP events move the pager.
     */
    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {
        @Override
        public void onModelEvent(CargoStatusEvent event, String s) {
            switch (event) {
                case CLOSE_SUCC:
                    getActivity().finish();
                    break;
                case STATUS_ONE_NUM:
                    numOne = s;
                    // The colour follows the checked state. For example, STATUS_ONE_NUM with 5
                    // while tab one is checked shows a white label over an accent-coloured 5; when
                    // the tab is unchecked, the label is black.
                    if (statusOneButton.isChecked()) {
                        statusOneButton.setText(htmlStringWhite(strOne, numOne));
                    } else {
                        statusOneButton.setText(htmlStringBlack(strOne, numOne));
                    }
                    break;
                case STATUS_TWO_NUM:
                    numTwo = s;
                    if (statusTwoButton.isChecked()) {
                        statusTwoButton.setText(htmlStringWhite(strTwo, numTwo));
                    } else {
                        statusTwoButton.setText(htmlStringBlack(strTwo, numTwo));
                    }
                    break;
                case STATUS_THREE_NUM:
                    numThree = s;
                    if (statusThreeButton.isChecked()) {
                        statusThreeButton.setText(htmlStringWhite(strThree, numThree));
                    } else {
                        statusThreeButton.setText(htmlStringBlack(strThree, numThree));
                    }
                    break;
                case STATUS_FOUR_NUM:
                    numFour = s;
                    if (statusFourButton.isChecked()) {
                        statusFourButton.setText(htmlStringWhite(strFour, numFour));
                    } else {
                        statusFourButton.setText(htmlStringBlack(strFour, numFour));
                    }
                    break;
                // The index is a raw pager position, except status two's and three's, which follow
                // the "take" layout, where 0 is the status-two page.
                case JUMP_STATUS_ONE:
                    mViewPager.setCurrentItem(0);
                    break;
                case JUMP_STATUS_TWO:
                    mViewPager.setCurrentItem("take".equals(access) ? 0 : 1);
                    break;
                case JUMP_STATUS_THREE:
                    mViewPager.setCurrentItem("take".equals(access) ? 1 : 2);
                    break;
                case JUMP_STATUS_FOUR:
                    mViewPager.setCurrentItem(3);
                    break;
            }
        }
    };

    /**
     * Renders a tab label with its count on a second line. The label is black and the count uses a
     * fixed accent colour.
     */
    private Spanned htmlStringBlack(String label, String count) {
        // label and count are inserted into the markup as they are, so any tags inside them are
        // parsed too.
        return Html.fromHtml("<font color='#000000'>" + label + "</font><br></br><font color='#FF432F'>" + count + "</font>");
    }

    /**
     * Same markup as htmlStringBlack but with a white label; it is used for the checked tab.
     */
    private Spanned htmlStringWhite(String label, String count) {
        return Html.fromHtml("<font color='#ffffff'>" + label + "</font><br></br><font color='#FF432F'>" + count + "</font>");
    }

}

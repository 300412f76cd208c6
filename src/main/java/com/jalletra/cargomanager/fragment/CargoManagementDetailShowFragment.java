/*
 * Loads and shows the details of one cargo listing and offers edit, share, close and QR-code
 * actions on it. After the views are bound, load() asks /cargo/show for the cargo by id or by cid.
 * The result fills the bound text views, builds two colored address lines from region lookups,
 * loads both avatars and sets the QR code. The click handlers reuse cargoId and the texts already
 * on screen. A CargoStatusManager listener is registered in onConfigureView and removed in
 * onDestroyView; it reloads after an update and finishes the activity after a close.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CloseCargoOrderDialog;
import com.jalletra.cargomanager.dialog.QRCodeDialog;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.QRCodeView;
import com.jalletra.common.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

@ActionBar(title = "货源详情")
@Layout(id = R.layout.fragment_cargo_management_detail_show)
@Statistics(page = "货源详情展示")
public class CargoManagementDetailShowFragment extends BaseFragment{
    /**
     * Intent extra keys read in onActivityCreated. load() sends CARGO_ID when it is non-empty and
     * falls back to CARGO_CID otherwise.
     */
    public final static String CARGO_CID = "key.cargo.cid";
    public final static String CARGO_ID = "key.cargo.id";
    private String cargoCid;
    private String cargoId;
    private String ShareId;
    private Binder binder = new Binder();
    private DefaultActionBarController actionBarController = new DefaultActionBarController();


    @Binding(id = R.id.send_avatar)
    CircleImageView sendAvater;
    @Binding(id = R.id.take_avatar)
    CircleImageView takeAvatar;
    @Binding(format = "{{cargo.type_name}}", id = R.id.cargo_name)
    TextView cargoName;
    @Binding(format = "货运号: {{cargo.cid}}", id = R.id.cargo_cid)
    TextView cargoCidTextView;
    @Binding(format = "{{cargo.weight}} /吨", id = R.id.cargo_weight)
    TextView cargoWeight;
    @Binding(format = "发货人:{{cargo.consignor.name}}", id = R.id.send_name)
    TextView sendName;
    @Binding(id = R.id.send_address)
    TextView sendAddress;
    @Binding(format = "收货人:{{cargo.consignee.name}}", id = R.id.take_name)
    TextView takeName;
    @Binding(id = R.id.take_address)
    TextView takeAddress;
    @Binding(format = "{{cargo.send_name}}", id = R.id.send_city)
    TextView sendCity;
    @Binding(format = "{{cargo.consignor.mobile}}  {{cargo.consignor.mobile_bak}}", id = R.id.send_mobile)
    TextView sendMobile;
    @Binding(format = "{{cargo.take_name}}", id = R.id.take_city)
    TextView takeCity;
    @Binding(format = "{{cargo.consignee.mobile}}  {{cargo.consignee.mobile_bak}}", id = R.id.take_mobile)
    TextView takeMobile;
    @Binding(format = "{{cargo.vehicle_required}} 车", id = R.id.vehicle_required)
    TextView vehicleRequired;
    @Binding(format = "{{cargo.load_price}} 元/吨", id = R.id.load_price)
    TextView loadPrice;
    @Binding(format = "{{cargo.transport_price}} 元/吨", id = R.id.transport_price)
    TextView transportPrice;
    @Binding(format = "{{cargo.unload_price}} 元/吨", id = R.id.unload_price)
    TextView unloadPrice;
    /**
     * The end time is bound through the top-level key _end_time, which the load result copies from
     * cargo.end_time before binding.
     */
    @Binding(format = "有效期: {{cargo.start_time}}-{{_end_time}}", id = R.id.time)
    TextView time;
    @Binding(format = "{{cargo.remark}}", id = R.id.remark)
    TextView remark;
    /**
     * Left as the layout defines it unless the loaded cargo.access equals "own", which makes it
     * visible.
     */
    @Binding(id = R.id.share_layout)
    View shareLayout;
    @Binding(id = R.id.qrcode)
    QRCodeView qrCodeImage;


    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        cargoCid = activity.getIntent().getStringExtra(CARGO_CID);
        cargoId = activity.getIntent().getStringExtra(CARGO_ID);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // Views must be bound before load(), because its result writes into these fields.
        binder.bindView(this, rootView);
        showContent();
        load();
        // Paired with the unregister call in onDestroyView.
        CargoStatusManager.getInstance().registerListener(cargoStatusListener);
    }

    @OnClick(id = R.id.cargo_edit)
    private View.OnClickListener  cargoEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The edit screen receives only cargoId. For a screen opened by cid, that value is
            // null until a successful load sets it.
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", ModifyFragment.class);
            intent.putExtra(CARGO_ID, cargoId);
            getActivity().startActivity(intent);
        }
    };


    @OnClick(id = R.id.cargo_close)
    private View.OnClickListener  cargoCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheet actionSheet = new ActionSheet();
            CloseCargoOrderDialog closeCargoOrderDialog = new CloseCargoOrderDialog();
            closeCargoOrderDialog.setActionSheet(actionSheet);
            // The dialog gets the id plus whatever the city and cid views currently show, so
            // before the load completes it sees the layout's initial texts.
            closeCargoOrderDialog.setCargo(cargoId, sendCity.getText().toString(), takeCity.getText().toString(), cargoCidTextView.getText().toString());
            actionSheet.setViewController(closeCargoOrderDialog);
            actionSheet.show(getActivity().getSupportFragmentManager(), "close");
        }
    };

    @OnClick(id = R.id.cargo_share)
    private View.OnClickListener  cargoShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // Opens ContactsListFragment in share mode, with cargoId as the shared id.
           Intent intent=new Intent(getActivity(),FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass",ContactsListFragment.class);
            intent.putExtra("key.share.id",cargoId);
            intent.putExtra("key.is.share",true);
            getActivity().startActivity(intent);

        }
    };

    @OnClick(id = R.id.qrcode)
    private View.OnClickListener  qrCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheet actionSheet = new ActionSheet();
            QRCodeDialog qrCodeDialog = new QRCodeDialog();
            qrCodeDialog.setActionSheet(actionSheet);
            // qrStr is set only by a successful load and is null before one.
            qrCodeDialog.setQRCode(qrStr, cargoCidTextView.getText().toString());
            actionSheet.setViewController(qrCodeDialog);
            actionSheet.show(getActivity().getSupportFragmentManager(), "qrcode");
        }
    };

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    private void load(){
        // Exactly one identifying parameter goes out: id when cargoId is non-empty, otherwise cid,
        // which may itself be null.
        String url = ContextProvider.getBaseURL()+"/cargo/show";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, cargoDetailListener);
        if(!TextUtils.isEmpty(cargoId)) {
            req.addParam("id", cargoId);
        }else{
            req.addParam("cid", cargoCid);
        }
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * Link built from cargo.cid on every successful load. It is shown in qrCodeImage and passed to
     * QRCodeDialog.
     */
    String qrStr;

    private HttpRequest.ResultListener<ModelResult<JSONModel>> cargoDetailListener =new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if(data.isSuccess()){
                // This copy must happen before bindData, or the time format's {{_end_time}} would
                // have no value.
                data.getModel().set("_end_time",  data.getModel().getKeyPath("cargo.end_time", String.class));
                binder.bindData(data.getModel());
                // A screen opened by cid alone takes the id here for edit, share and close.
                cargoId = data.getModel().getKeyPath("cargo.id", String.class);

                // Region names come from RegionManager by numeric id, and the province is taken as
                // the city region's parent.
                String sendCityName =RegionManager.getInstance().getRegionById(data.getModel().getKeyPath("cargo.send_city_id",Integer.class)).getName();
                // The county is optional: a null lookup contributes an empty string. For example,
                // province "A", city "B", no county and address "C" give "AB" in black, two
                // spaces, then "C" in blue.
                RegionModel sendCounty=RegionManager.getInstance().getRegionById(data.getModel().getKeyPath("cargo.send_county_id",Integer.class));
                String sendCountyName="";
                if(sendCounty==null) sendCountyName="";
                else sendCountyName= sendCounty.getName();
                sendAddress.setText(htmlString(RegionManager.getInstance().getRegionById(data.getModel().getKeyPath("cargo.send_city_id",Integer.class)).getParent().getName()+sendCityName+sendCountyName,data.getModel().getKeyPath("cargo.send_address",String.class)));
                RegionModel takeCounty=RegionManager.getInstance().getRegionById(data.getModel().getKeyPath("cargo.take_county_id",Integer.class));
                String takeCountyName="";
                if(takeCounty==null) takeCountyName="";
                else takeCountyName=takeCounty.getName();


                takeAddress.setText(htmlString(RegionManager.getInstance().getRegionById(data.getModel().getKeyPath("cargo.take_city_id",Integer.class)).getParent().getName()+RegionManager.getInstance().getRegionById(data.getModel().getKeyPath("cargo.take_city_id",Integer.class)).getName()+takeCountyName,data.getModel().getKeyPath("cargo.take_address",String.class)));
                ImageLoader.load(data.getModel().getKeyPath("cargo.consignor.avatar", String.class), sendAvater, 0, 0);
                ImageLoader.load(data.getModel().getKeyPath("cargo.consignee.avatar", String.class), takeAvatar, 0, 0);
                // Rebuilt on each load, so a reload after an update refreshes the code as well.
                qrStr="http://m.freight.example/cargo?cid="+data.getModel().getKeyPath("cargo.cid", Long.class);
                qrCodeImage.setData(qrStr);
                String access=data.getModel().getKeyPath("cargo.access", String.class);
                if("own".equals(access)) shareLayout.setVisibility(View.VISIBLE);
                String remarkStr=data.getModel().getKeyPath("cargo.remark", String.class);
                // A null or empty remark is replaced with a fixed message after bindData,
                // overriding the bound text.
                if(TextUtils.isEmpty(remarkStr)) remark.setText("电话沟通请说明消息来自大运来！") ;
                Log.e("xx", "remark:" + remarkStr + "  len"+(remarkStr == null ? 0 : remarkStr.length()));
            } else{
                // On failure the ErrorHandler, given SplashFragment, handles the result first, and
                // then the server's description is shown as a toast.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(CargoManagementDetailShowFragment.this, data);

                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    private ModelStatusListener<CargoStatusEvent, String> cargoStatusListener = new ModelStatusListener<CargoStatusEvent, String>() {
        @Override
        public void onModelEvent(CargoStatusEvent event, String model) {
            // UPDATE_SUCC repeats the whole detail request; CLOSE_SUCC finishes the hosting
            // activity; every other event is ignored.
            switch (event) {
                case UPDATE_SUCC:
                    load();
                    break;
                case CLOSE_SUCC:
                    getActivity().finish();
                    break;
            }
        }
    };

    /**
     * Joins the region text in black and the street address in blue, separated by two spaces. Both
     * strings are concatenated into the markup as they are.
     */
    private Spanned htmlString(String provinceCityCounty,String address){
        return Html.fromHtml("<font color='#000000'>"+provinceCityCounty+"</font>" +"  "+"<font color='#2a91bd'>"+address+"</font>");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, status events would keep calling load() or finish() on a fragment whose
        // view is gone.
        CargoStatusManager.getInstance().unregisterListener(cargoStatusListener);
    }
}

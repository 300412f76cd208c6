/*
 * Form screen that publishes a new cargo listing or edits an existing one, then posts every field
 * to the cargo update endpoint. When the hosting activity's intent carries a JSON string under
 * KEY_MODEL_JSON, onConfigureView maps it into a JSONModel, fills the form from it and keeps its
 * id. Without that string the form starts empty and the request carries no id. Click listeners
 * bound through Binder open action sheets and date pickers; their callbacks write the shared
 * region id and coordinate fields and selectedVehicleType, and every route change reruns
 * updateDistance. The submit listener checks verification status and field contents in a fixed
 * order, and only when all pass does setSubmit build the POST, whose reply goes to submitListener.
 */
package com.jalletra.cargomanager.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelMapper;
import com.alverel.json.JSONModelParser;
import com.alverel.location.LocationManager;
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
import com.alverel.util.TextValidator;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CargoCommonAddressDialog;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;
import com.jalletra.common.fragment.SelectRegionViewController;
import com.jalletra.common.model.Validation;
import com.jalletra.common.model.VehicleTypeModel;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.SelectCargoTypeViewController;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.HelperUtils;
import com.jalletra.common.util.InputUtil;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page name, layout and action bar title come from these annotations; the view fields below are
 * looked up by their Binding ids when onConfigureView calls bindView, so they stay null until
 * then.
 */
@Statistics(page = "我要发货")
@Layout(id = R.layout.fragment_publish_product)
@ActionBar(title = "我要发货")
public class UpdateProductFragment extends BaseFragment {
	/**
	 * Does two jobs: bindView finds the annotated views and bindData fills those that declare a
	 * format from a JSONModel. onConfigureView calls them in that order, because bindData needs
	 * the views already found.
	 */
	private Binder binder = new Binder();
	/**
	 * Handed to the base fragment through getActionBarController, so this screen uses the default
	 * action bar behaviour.
	 */
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
	
	/**
	 * The {{start_time}} format lets bindData fill this from the edit model. onConfigureView then
	 * sets it again explicitly, and submission requires it to be non-empty.
	 */
	@Binding(format = "{{start_time}}", id = R.id.start_time)
	private TextView startTime;
	/**
	 * Has no format, so only the end date picker or the explicit setText in edit mode ever fills
	 * it.
	 */
	@Binding(id = R.id.end_time)
	private TextView	endTime;
	
	@Binding(id=R.id.send_province_city_county)private TextView sendProvinceCityCounty;
	@Binding(format="{{send_address}}",id = R.id.send_address)private EditText	sendAddress;
	@Binding(id=R.id.send_consignor)private EditText	sendConsignor;
	@Binding(id=R.id.send_consignor_mobile)private EditText	sendConsignorMobile;
	@Binding(id=R.id.send_consignor_mobile_bak)private EditText	sendConsignorMobileBak;
	private String	sendProvinceId;
	/**
	 * City and county ids plus coordinates for the sending end, kept as strings because they go
	 * straight into request params. The region picker, the common address callback or edit mode
	 * write them, and updateDistance and setSubmit read them.
	 */
	private String sendCityId;
	private String sendCountyId;
	private String sendLng;
	private String sendLat;
	
	@Binding(id=R.id.take_province_city_county)private TextView takeProvinceCityCounty;
	@Binding(format="{{take_address}}",id=R.id.take_address)private EditText	takeAddress;
	@Binding(id=R.id.take_consignee)private EditText	takeConsignee;
	@Binding(id=R.id.take_consignee_mobile)private EditText	takeConsigneeMobile;
	@Binding(id=R.id.take_consignee_mobile_bak)private EditText	takeConsigneeMobileBak;
	private String	takeProvinceId;
	/**
	 * Same role for the receiving end: written by the same three sources as the send fields and
	 * read by updateDistance and setSubmit.
	 */
	private String takeCityId;
	private String takeCountyId;
	private String takeLng;
	private String takeLat;
	
	@Binding(id = R.id.cargo_name)private  TextView cargoName;
	@Binding(id = R.id.cargo_weight)private EditText	cargoWeight;
	@Binding(id = R.id.transport_price)private EditText	transportPrice;
	@Binding(format="{{vehicle_required}}",id = R.id.vehicle_required)private EditText	vehicleRequired;
	@Binding(id = R.id.load_price)private EditText	loadPrice;
	@Binding(id = R.id.unload_price)private EditText	unloadPrice;
	/**
	 * Shows the computed route distance; updateDistance is its only writer.
	 */
	@Binding(id = R.id.location_long)private TextView	locationLong;
	
	@Binding(id = R.id.remark)private EditText	remark;
	/**
	 * Starts as the default type. The cargo type sheet replaces it, edit mode overwrites its id
	 * and name, and setSubmit sends its id as the type param.
	 */
	private VehicleTypeModel selectedVehicleType = VehicleTypeModel.getDefault();
	/**
	 * Set only in edit mode, from the model's id. While it stays null, setSubmit sends no id, and
	 * a successful reply opens PersonalCargoFragment before finishing.
	 */
	private String cargoId;
	/**
	 * Lookup list for cargo type names; getCargoType builds it only in edit mode, right before the
	 * lookup loop uses it.
	 */
	ArrayList<VehicleTypeModel> types;
	
	/**
	 * Intent extra key for the cargo JSON; its presence switches the screen into edit mode.
	 */
	public static final String KEY_MODEL_JSON = "key.model.json";  
    private String modelJson;  
	/**
	 * Opens the saved-address sheet in this fragment's child fragment manager; the chosen entry
	 * fills both ends of the route at once.
	 */
	@OnClick(id=R.id.commont_address)private View.OnClickListener commonAddressClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			CargoCommonAddressDialog selectViewController = new CargoCommonAddressDialog();
			selectViewController.setActivity(getActivity());
			selectViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectViewController);
			actionSheet.setHeight(getContentHeight());
			actionSheet.show(getChildFragmentManager(), "address");
			selectViewController.setOnCargoCommonAddressListener(new CargoCommonAddressDialog.OnCargoCommonAddressListener(){
				@Override
				public void onAddressJsomModel(String json) {
					// A JSON parse failure is only logged, so the reads below still run against a
					// model left empty.
					JSONModel model = new JSONModel();
					try {
						JSONObject jobj = new JSONObject(json);
						JSONModelMapper.mapObject(jobj, model);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Ids become strings by appending to the int value, matching how setSubmit
					// sends them. Coordinates are copied from the saved entry rather than looked
					// up in the region tables.
					sendCityId = model.getInt("send_city_id")+"";
					sendCountyId = model.getInt("send_county_id")+"";
					sendLng = model.getString("send_lng");
					sendLat = model.getString("send_lat");
					takeCityId = model.getInt("take_city_id")+"";
					takeCountyId = model.getInt("take_county_id")+"";
					takeLng = model.getString("take_lng");
					takeLat = model.getString("take_lat");
					sendAddress.setText(model.getString("send_address"));
					sendConsignor.setText(model.getString("consignor"));
					sendConsignorMobile.setText(model.getString("consignor_mobile"));
					sendConsignorMobileBak.setText(model.getString("consignor_mobile_bak"));
					takeAddress.setText(model.getString("take_address"));
					takeConsignee.setText(model.getString("consignee"));
					takeConsigneeMobile.setText(model.getString("consignee_mobile"));
					takeConsigneeMobileBak.setText(model.getString("consignee_mobile_bak"));
					// The label is rebuilt from the region tables: the city's parent supplies the
					// province name, and the county part is dropped when the county lookup returns
					// null.
					RegionModel sendCity = RegionManager.getInstance().getRegionById(model.getInt("send_city_id"));
					RegionModel sendCounty = RegionManager.getInstance().getRegionById(model.getInt("send_county_id"));
					String sendText = sendCity.getParent().getName()+sendCity.getName()+(sendCounty==null?"":sendCounty.getName());
					sendProvinceCityCounty.setText(sendText);
					
					RegionModel takeCity = RegionManager.getInstance().getRegionById(model.getInt("take_city_id"));
					RegionModel takeCounty =RegionManager.getInstance().getRegionById(model.getInt("take_county_id"));
					String takeText = takeCity.getParent().getName() + takeCity.getName()+(takeCounty==null?"":takeCounty.getName());
					takeProvinceCityCounty.setText(takeText);
					
					// Both ends have just changed, so the distance label is refreshed.
					updateDistance();
				}
			});
		}
	};
	
	/**
	 * Opens the cargo type sheet on the activity's fragment manager; the choice replaces
	 * selectedVehicleType, and updateVehicleType copies its name into the label.
	 */
	@OnClick(id = R.id.cargo_name)View.OnClickListener cargoNameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			SelectCargoTypeViewController selectViewController = new SelectCargoTypeViewController();
			selectViewController.setActivity(getActivity());
			selectViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectViewController);
			actionSheet.setHeight(getContentHeight());
			actionSheet.show(getActivity().getSupportFragmentManager(), "");
			selectViewController.setOnSelectVehicleTypeListener(new SelectCargoTypeViewController.OnSelectVehicleTypeListener() {
				public void onSelectVehicleType(VehicleTypeModel type) {
					selectedVehicleType = type;
					updateVehicleType();
				}
			});
		}
	};
	
	/**
	 * The picker opens on today's date, taken from a fresh Calendar, and the chosen date is
	 * written back as text.
	 */
	@OnClick(id = R.id.linear_start_time)View.OnClickListener  startTimeClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();  
			DatePickerDialog  pickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							try{
							view.setMinDate(System.currentTimeMillis());  
							}catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							// DatePicker months are zero-based, hence the +1, so January arrives
							// as 0 and is written as 1. No zero padding is added, so a
							// single-digit month or day appears as one digit.
							startTime.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
						}
						
					},   
			        c.get(Calendar.YEAR), c.get(Calendar.MONTH),  
			        c.get(Calendar.DAY_OF_MONTH));   
			 // Set before showing, so past dates cannot be picked; 10 s back keeps today pickable.
			 pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);
			 pickerDialog.show();

		}
	};
	
	/**
	 * Same picker as the start date but writes the end date field; submission later compares the
	 * two dates through HelperUtils.isMoreThanTwoDay.
	 */
	@OnClick(id = R.id.end_time)View.OnClickListener  endTimeClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();  
			DatePickerDialog  pickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							try{
							view.setMinDate(System.currentTimeMillis());  
							}catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							endTime.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
						}
					},   
			        c.get(Calendar.YEAR), c.get(Calendar.MONTH),  
			        c.get(Calendar.DAY_OF_MONTH));   
			 // Set before showing, so past dates cannot be picked; 10 s back keeps today pickable.
			 pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);
			 pickerDialog.show();

		}
	};
	
	/**
	 * The region sheet returns a county-level region: its parent is taken as the city and its
	 * grandparent as the province, both for the label and for the stored ids.
	 */
	@OnClick(id = R.id.send_province_city_county)View.OnClickListener sendProvinceCityCountyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.setHeight(getContentHeight());
			SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
			selectRegionViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectRegionViewController);
			actionSheet.show(getChildFragmentManager(), "tag");

			selectRegionViewController.setOnRegionSelectListener(new SelectRegionViewController.OnRegionSelectListener() {
				@Override
				public void onRegionSelect(RegionModel region) {
					sendProvinceCityCounty.setText(region.getParent().getParent().getName()+region.getParent().getName()+region.getName());
					sendCityId = region.getParent().getId()+"";
					
					sendCountyId = region.getId()+"";
					// A county whose longitude or latitude is 0 falls back to its city's value,
					// each axis checked on its own; for example, a county at (0, 0) takes both of
					// the city's coordinates.
					sendLng = region.getLongitude()==0?region.getParent().getLongitude()+"":region.getLongitude()+"";
					sendLat = region.getLatitude()==0?region.getParent().getLatitude()+"":region.getLatitude()+"";
					updateDistance();
				}
			});
		}
	};
	
	/**
	 * Mirror of the sending-end picker, writing the take fields instead.
	 */
	@OnClick(id = R.id.take_province_city_county)View.OnClickListener takeProvinceCityCountyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.setHeight(getContentHeight());
			SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
			selectRegionViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectRegionViewController);
			actionSheet.show(getChildFragmentManager(), "tag");

			selectRegionViewController.setOnRegionSelectListener(new SelectRegionViewController.OnRegionSelectListener() {
				@Override
				public void onRegionSelect(RegionModel region) {
					takeProvinceCityCounty.setText(region.getParent().getParent().getName()+region.getParent().getName()+region.getName());
					takeCityId = region.getParent().getId()+"";
					takeCountyId = region.getId()+"";
					takeLng = region.getLongitude()==0?region.getParent().getLongitude()+"":region.getLongitude()+"";
					takeLat = region.getLatitude()==0?region.getParent().getLatitude()+"":region.getLatitude()+"";
					updateDistance();
				}
			});
		}
	};

	/**
	 * Checks run in a fixed order, and the first failure shows a toast and returns, so only a form
	 * that passes every check reaches setSubmit.
	 */
	@OnClick(id = R.id.submit_button)View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Submission is blocked unless either the user's own status or the company.status key
			// path equals Validation.STATUS_PASSED; otherwise ValidationFragment opens in a
			// FragmentContainerActivity.
			if(UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status")!=Validation.STATUS_PASSED
					&&UserManager.getInstance().getCurrentUser().getJsonModel().getKeyPath("company.status", Integer.class) !=Validation.STATUS_PASSED  ){
				//用户实名认证没有通过
				//跳转到用户信息完善的页面
				ToastUtil.showShort("个人信息未认证，需要验证");
				Intent intent = new Intent(getActivity(),FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", ValidationFragment.class);
				getActivity().startActivity(intent);
				return;
			}else{
				if (TextUtils.isEmpty(startTime.getText().toString())) {
					ToastUtil.showShort("请选择装车日期");
					return;
				}
				if (TextUtils.isEmpty(sendProvinceCityCounty.getText().toString())) {
					ToastUtil.showShort("请选择发货地");
					return;
				}
				if (TextUtils.isEmpty(sendAddress.getText().toString())) {
					ToastUtil.showShort("请输入详细发货地址");
					return;
				}
				if (TextUtils.isEmpty(sendConsignor.getText().toString())) {
					ToastUtil.showShort("请填写发货联系人姓名");
					return;
				}
				if (TextUtils.isEmpty(sendConsignorMobile.getText().toString())) {
					ToastUtil.showShort("请输入发货人手机号码");
					return;
				}
				// The empty check runs first, so an empty number gets its own message before the
				// mobile number format check runs.
				if (!TextValidator.isMobileNumber(sendConsignorMobile.getText().toString())) {
					ToastUtil.showShort("发货人手机号码无效");
					return;
				}
				if (TextUtils.isEmpty(takeProvinceCityCounty.getText().toString())) {
					ToastUtil.showShort("请选择收货地");
					return;
				}
				if (TextUtils.isEmpty(takeAddress.getText().toString())) {
					ToastUtil.showShort("请输入详细收货地址");
					return;
				}
				if (TextUtils.isEmpty(takeConsignee.getText().toString())) {
					ToastUtil.showShort("请填写收货联系人姓名");
					return;
				}
				if (TextUtils.isEmpty(takeConsigneeMobile.getText().toString())) {
					ToastUtil.showShort("请输入收货人手机号码");
					return;
				}
				if (!TextValidator.isMobileNumber(takeConsigneeMobile.getText().toString())) {
					ToastUtil.showShort("收货人手机号码无效");
					return;
				}
				if (TextUtils.isEmpty(startTime.getText().toString())) {
					ToastUtil.showShort("请选择装车日期");
					return;
				}
				if (TextUtils.isEmpty(endTime.getText().toString())) {
					ToastUtil.showShort("请选择装车有效期");
					return;
				} 
				// The end date is passed first and the start date second; a false result stops
				// submission.
				if (!HelperUtils.isMoreThanTwoDay(endTime.getText().toString(),startTime.getText().toString())) {
					ToastUtil.showShort("有效日期必须大于装车日期");
					return;
				}
				// The remaining fields are only checked for being non-empty, and remark is not
				// checked at all.
				if(TextUtils.isEmpty(cargoName.getText().toString())){
					ToastUtil.showShort("请选择货物类型");
					return;
				}
				if(TextUtils.isEmpty(cargoWeight.getText().toString())){
					ToastUtil.showShort("请输入总重量");
					return;
				}
				if(TextUtils.isEmpty(transportPrice.getText().toString())){
					ToastUtil.showShort("请输入运费");
					return;
				}
				if(TextUtils.isEmpty(vehicleRequired.getText().toString())){
					ToastUtil.showShort("请输入所需车辆");
					return;
				}
				if(TextUtils.isEmpty(loadPrice.getText().toString())){
					ToastUtil.showShort("请输入装车费");
					return;
				}
				if(TextUtils.isEmpty(unloadPrice.getText().toString())){
					ToastUtil.showShort("请输入卸车费");
					return;
				}
			}
			setSubmit();
		}
	};
		
	/**
	 * Receives the parsed server reply to the POST built by setSubmit.
	 */
	private HttpRequest.ResultListener<ModelResult<JSONModel>> submitListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,ModelResult<JSONModel> data) {
			if (data.isSuccess()) {
				ToastUtil.showShort(data.getDesc());
				// The status is recorded before the activity check, so it is set even if the
				// screen has already gone.
				CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.PUBLISH_SUCC,"");
				// Nothing more to do when the screen was left before the reply came.
				if(getActivity()==null){
					return;
				}
				// A new cargo with no id goes on to PersonalCargoFragment; an edit just closes
				// this screen.
				if(TextUtils.isEmpty(cargoId)){
					Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
					intent.putExtra("key.FragmentClass", PersonalCargoFragment.class);
					getActivity().startActivity(intent);
				}
				getActivity().finish();
			} else {
				// Failures go through ErrorHandler, with SplashFragment as its splash target, and
				// the server's description is also shown as a toast.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(UpdateProductFragment.this, data);
				ToastUtil.showShort(data.getDesc());
			}
		}
	}; 

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController ;
	}
	
	/**
	 * Binds the views, applies the input limits and then, in edit mode only, fills every field
	 * from the passed JSON so the form can be resubmitted.
	 */
	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		showContent();
		InputUtil.limit(vehicleRequired, 99999,0);
		InputUtil.limit(cargoWeight, 999999, 2);
		InputUtil.limit(transportPrice, 999999, 2);
		InputUtil.limit(loadPrice, 999999, 2);
		InputUtil.limit(unloadPrice, 999999, 2);
		// The JSON comes from the hosting activity's intent, not from fragment arguments.
		modelJson=getActivity().getIntent().getStringExtra(KEY_MODEL_JSON);
		if(!TextUtils.isEmpty(modelJson)){
			// This must run before the type lookup loop below, which iterates the list it builds.
			getCargoType();
			JSONModel model = new JSONModel();
			try {
				JSONObject jobj = new JSONObject(modelJson);
				JSONModelMapper.mapObject(jobj, model);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// bindData fills only the views with a format string; every other field is set
			// explicitly below.
			binder.bindData(model);
			// Unlike the picker callbacks, these edit-mode labels append the detailed address, and
			// a county id of 0 leaves out the county name.
			sendProvinceCityCounty.setText(RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getParent().getName()+
					RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getName()
					+(model.getInt("send_county_id")==0?"":RegionManager.getInstance().getRegionById(model.getInt("send_county_id")).getName())+model.getString("send_address"));
			takeProvinceCityCounty.setText(RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getParent().getName()+
					RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getName()+
					(model.getInt("take_county_id")==0?"":RegionManager.getInstance().getRegionById(model.getInt("take_county_id")).getName())
					+model.getString("take_address"));
			takeCityId = model.getInt("take_city_id")+"";
			takeCountyId = model.getInt("take_county_id")+"";
			// When the county id is 0 (全境), the take coordinates come from the city; otherwise
			// they come from the county.
			takeLng =model.getInt("take_county_id")==0?
					RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getLongitude()+"":
						RegionManager.getInstance().getRegionById(model.getInt("take_county_id")).getLongitude()+"";
			takeLat = model.getInt("take_county_id")==0?
					RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getLatitude()+"":
						RegionManager.getInstance().getRegionById(model.getInt("take_county_id")).getLatitude()+"";
			
			sendCityId = model.getInt("send_city_id")+"";
			sendCountyId = model.getInt("send_county_id")+"";
			// Same fallback for the sending end: city coordinates when the county id is 0, county
			// coordinates otherwise.
			sendLng = model.getInt("send_county_id")==0?
					RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getLongitude()+"":
						RegionManager.getInstance().getRegionById(model.getInt("send_county_id")).getLongitude()+"";
			sendLat = model.getInt("send_county_id")==0?
					RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getLatitude()+"":
						RegionManager.getInstance().getRegionById(model.getInt("send_county_id")).getLatitude()+"";
			
			// Keeping the id makes setSubmit include it in the request, and on success the screen
			// closes without opening the cargo list.
			cargoId = model.getInt("id")+"";
			sendConsignor.setText(model.getString("consignor"));
			sendConsignorMobile.setText(model.getString("consignor_mobile"));
			sendConsignorMobileBak.setText(model.getString("consignor_mobile_bak"));
			takeConsignee.setText(model.getString("consignee"));
			takeConsigneeMobile.setText(model.getString("consignee_mobile"));
			takeConsigneeMobileBak.setText(model.getString("consignee_mobile_bak"));
			startTime.setText(model.getString("start_time"));
			endTime.setText(model.getString("end_time"));
			int typeId = model.getInt("type");
			// The id is written into selectedVehicleType first. The name then comes from the list
			// entry with the same id and stays as it was when none matches; for example, type 255
			// takes the last entry's name.
			selectedVehicleType.setId(typeId);
			// look the cargo type up by its id, not by list position
			for (VehicleTypeModel type : types) {
				if (type.getId() == typeId) {
					selectedVehicleType.setName(type.getName());
				}
			}
			cargoName.setText(selectedVehicleType.getName());
			cargoWeight.setText(model.getString("weight"));
			transportPrice.setText(model.getString("transport_price"));
			vehicleRequired.setText(model.getInt("vehicle_required")+"");
			loadPrice.setText(model.getString("load_price"));
			unloadPrice.setText(model.getString("unload_price"));
			remark.setText(model.getString("remark"));
			// All four coordinates are set above, so the distance label reflects the loaded route.
			updateDistance();
		}
	}
	//发货类型
	private void getCargoType(){
		// A fixed list of 19 types: ids 1 to 18 in order, then 255. Only the id is sent to the
		// server; the names are for display.
		types = new ArrayList<VehicleTypeModel>();
		types.add(new VehicleTypeModel(1, "煤炭"));
		types.add(new VehicleTypeModel(2, "钢铁"));
		types.add(new VehicleTypeModel(3, "天然气"));
		types.add(new VehicleTypeModel(4, "石材"));
		types.add(new VehicleTypeModel(5, "设备"));
		types.add(new VehicleTypeModel(6, "矿产"));
		types.add(new VehicleTypeModel(7, "建材"));
		types.add(new VehicleTypeModel(8, "食品"));
		types.add(new VehicleTypeModel(9, "蔬菜"));
		types.add(new VehicleTypeModel(10, "生鲜"));
		types.add(new VehicleTypeModel(11, "药品"));
		types.add(new VehicleTypeModel(12, "化工"));
		types.add(new VehicleTypeModel(13, "木材"));
		types.add(new VehicleTypeModel(14, "家畜"));
		types.add(new VehicleTypeModel(15, "纺织品"));
		types.add(new VehicleTypeModel(16, "日用品"));
		types.add(new VehicleTypeModel(17, "电子电器"));
		types.add(new VehicleTypeModel(18, "农副产品"));
		types.add(new VehicleTypeModel(255, "其他类型"));
	}
	
	private void updateDistance(){
		// Parses the four coordinate strings and shows the result of LocationManager.distance.
		// While any coordinate is still null, Double.valueOf throws NullPointerException; it is
		// caught and the label is left unchanged, e.g. after only the sending end has been picked.
		try{
		locationLong.setText("大约： "+LocationManager.distance(Double.valueOf(sendLng), Double.valueOf(sendLat), Double.valueOf(takeLng), Double.valueOf(takeLat))+"公里");
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	/**
	 * Called from the cargo type sheet callback to show the new choice.
	 */
	private void updateVehicleType(){
		cargoName.setText(selectedVehicleType.getName());
	}
	//发布信息
	private void setSubmit(){
		// The same endpoint serves new and edited cargo; only the optional id param differs.
		String url = ContextProvider.getBaseURL() + "/cargo/update";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, submitListener);
		req.setMethod(Request.Method.POST);
		if(!TextUtils.isEmpty(cargoId)){
			req.addParam("id", cargoId);
		}
		// Ids and coordinates come from the string fields rather than from views, so they reflect
		// the last picker, saved address or loaded model.
		req.addParam("send_city_id",sendCityId);
		req.addParam("send_county_id",sendCountyId);
		req.addParam("send_address", sendAddress.getText().toString());
		req.addParam("send_lng", sendLng);
		req.addParam("send_lat", sendLat);
		req.addParam("consignor",sendConsignor.getText().toString());
		req.addParam("consignor_mobile", sendConsignorMobile.getText().toString());
		req.addParam("consignor_mobile_bak", sendConsignorMobileBak.getText().toString());
		req.addParam("take_city_id", takeCityId);
		req.addParam("take_county_id", takeCountyId);
		req.addParam("take_address", takeAddress.getText().toString());
		req.addParam("take_lng", takeLng);
		req.addParam("take_lat", takeLat);
		req.addParam("consignee", takeConsignee.getText().toString());
		req.addParam("consignee_mobile", takeConsigneeMobile.getText().toString());
		req.addParam("consignee_mobile_bak", takeConsigneeMobileBak.getText().toString());
		req.addParam("start_time", startTime.getText().toString());
		req.addParam("end_time", endTime.getText().toString());
		// Only the selected type's id is sent; the label text is for display only.
		req.addParam("type",selectedVehicleType.getId()+"");
		req.addParam("weight", cargoWeight.getText().toString());
		req.addParam("transport_price", transportPrice.getText().toString());
		req.addParam("vehicle_required", vehicleRequired.getText().toString());
		req.addParam("load_price", loadPrice.getText().toString());
		req.addParam("unload_price", unloadPrice.getText().toString());
		req.addParam("remark", remark.getText().toString());
		// Transport failures only show the error message; the form stays open so it can be sent
		// again.
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				ToastUtil.showShort(error.getErrorMsg());
			}
		});
		// JSONModelParser turns the reply into the ModelResult that submitListener receives.
		// Dispatch hands the request to Volley, so the reply arrives later, possibly after the
		// screen has closed.
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}
	/**
	 * Adds nothing to the base action bar setup.
	 */
	@Override
	protected void configureActionBar(View view) {
		super.configureActionBar(view);
	}
}

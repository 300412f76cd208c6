/*
 * Cargo-publishing form: the user picks origin and destination regions, two dates and a cargo type
 * through action sheets and date pickers, types contact, weight and price fields, and sends
 * everything as one POST. The region pickers and the common-address dialog write shared state,
 * namely city and county ids and longitude and latitude strings. updateDistance reads that state
 * to show an estimated distance, and setSubmit sends it as request parameters. The submit click
 * checks the user's validation status, then each required field in a fixed order, and only then
 * calls setSubmit. submitListener re-enables the button, shows a result sheet and, on success,
 * empties the form.
 */
package com.jalletra.cargomanager.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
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
import com.alverel.util.TextValidator;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CargoCommonAddressDialog;
import com.jalletra.cargomanager.dialog.OrderStateSubmitDriverDialog;
import com.jalletra.common.fragment.SelectRegionViewController;
import com.jalletra.common.model.Validation;
import com.jalletra.common.model.VehicleTypeModel;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.SelectCargoTypeViewController;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.HelperUtils;
import com.jalletra.common.util.InputUtil;
import com.jalletra.common.util.ToastUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout and action bar are declared by annotation; showNavigationIcon is false, so the bar shows
 * no navigation icon.
 */
@Layout(id = R.layout.fragment_publish_product)
@ActionBar(title = "我要发货", showNavigationIcon = false)
public class PublishProductFragment extends BaseViewController {

	private Binder binder = new Binder();

	/**
	 * Handed out by getActionBarController.
	 */
	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	@Binding(id = R.id.send_province_city_county)
	private TextView sendProvinceCityCounty;

	@Binding(id = R.id.take_province_city_county)
	private TextView takeProvinceCityCounty;

	@Binding(id = R.id.send_address)
	private EditText sendAddress;

	@Binding(id = R.id.send_consignor)
	private EditText sendConsignor;

	@Binding(id = R.id.send_consignor_mobile)
	private EditText sendConsignorMobile;

	@Binding(id = R.id.send_consignor_mobile_bak)
	private EditText sendConsignorMobileBak;

	@Binding(id = R.id.take_address)
	private EditText takeAddress;

	@Binding(id = R.id.take_consignee)
	private EditText takeConsignee;

	@Binding(id = R.id.take_consignee_mobile)
	private EditText takeConsigneeMobile;

	@Binding(id = R.id.take_consignee_mobile_bak)
	private EditText takeConsigneeMobileBak;

	@Binding(id = R.id.start_time)
	private TextView startTime;

	@Binding(id = R.id.end_time)
	private TextView endTime;

	@Binding(id = R.id.cargo_name)
	private TextView cargoName;

	/**
	 * Holds either the distance text written by updateDistance or the prompt that submitListener
	 * restores after a successful submit.
	 */
	@Binding(id = R.id.location_long)
	private TextView locationLong;

	@Binding(id = R.id.cargo_weight)
	private EditText cargoWeight;

	@Binding(id = R.id.transport_price)
	private EditText transportPrice;

	@Binding(id = R.id.vehicle_required)
	private EditText vehicleRequired;

	@Binding(id = R.id.load_price)
	private EditText loadPrice;

	@Binding(id = R.id.unload_price)
	private EditText unloadPrice;

	@Binding(id = R.id.submit_button)
	private View submitButton;

	@Binding(id = R.id.remark)
	private EditText remark;

	/**
	 * Coordinates are kept as strings because setSubmit sends them unchanged, and only
	 * updateDistance parses them. They stay null until a region or a common address has been
	 * picked for that end.
	 */
	private String sendLng;
	private String sendLat;
	private String takeLng;
	private String takeLat;

	/**
	 * Replaced by the cargo-type picker; its id goes out as the type parameter and its name is
	 * shown in cargoName.
	 */
	private VehicleTypeModel selectedVehicleType = VehicleTypeModel.getDefault();

	private String sendProvinceId;
	/**
	 * City and county ids are stored as decimal strings built by concatenation, e.g. an id of 12
	 * becomes "12", the form addParam takes.
	 */
	private String sendCityId;
	private String sendCountyId;

	private String takeProvinceId;
	private String takeCityId;
	private String takeCountyId;

	/**
	 * Opens a saved-address sheet sized to the fragment's content height; one pick fills both the
	 * sending and the receiving end of the form at once.
	 */
	@OnClick(id = R.id.commont_address)
	private View.OnClickListener commonAddressClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			BaseFragment fragment = (BaseFragment) getFragment();

			ActionSheet actionSheet = new ActionSheet();

			CargoCommonAddressDialog selectViewController = new CargoCommonAddressDialog();
			selectViewController.setActivity(fragment.getActivity());
			selectViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectViewController);
			actionSheet.setHeight(fragment.getContentHeight());

			actionSheet.show(getFragment().getChildFragmentManager(), "address");
			selectViewController
					.setOnCargoCommonAddressListener(new CargoCommonAddressDialog.OnCargoCommonAddressListener() {

						@Override
						public void onAddressJsomModel(String json) {
							// A parse failure is only printed, and the getters below then read
							// whatever mapObject had put into the model by that point.
							JSONModel model = new JSONModel();
							try {
								JSONObject jobj = new JSONObject(json);
								JSONModelMapper.mapObject(jobj, model);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							sendCityId = "" + model.getInt("send_city_id");
							sendCountyId = "" + model.getInt("send_county_id");

							sendLng = model.getString("send_lng");
							sendLat = model.getString("send_lat");

							takeCityId = "" + model.getInt("take_city_id");
							takeCountyId = "" + model.getInt("take_county_id");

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

							// Each label is built as the city's parent name plus the city name
							// plus the county name. When the county lookup returns null, the
							// county part is an empty string, so only two names are joined.
							RegionModel sendCity = RegionManager.getInstance()
									.getRegionById(model.getInt("send_city_id"));

							RegionModel sendCounty = RegionManager.getInstance()
									.getRegionById(model.getInt("send_county_id"));
							String sendText = sendCity.getParent().getName() + sendCity.getName()
									+ (sendCounty == null ? "" : sendCounty.getName());
							sendProvinceCityCounty.setText(sendText);

							RegionModel takeCity = RegionManager.getInstance()
									.getRegionById(model.getInt("take_city_id"));
							RegionModel takeCounty = RegionManager.getInstance()
									.getRegionById(model.getInt("take_county_id"));
							String takeText = takeCity.getParent().getName() + takeCity.getName()
									+ (takeCounty == null ? "" : takeCounty.getName());
							takeProvinceCityCounty.setText(takeText);

							// Recomputes the distance from the four coordinates just loaded, so
							// the label matches the saved address.
							updateDistance();
						}
					});

		}
	};

	/**
	 * Tapping the send address field runs a place-suggestion query with a fixed city and keyword
	 * and only logs the result; the field's text is not read or changed here.
	 */
	@OnClick(id = R.id.send_address)
	View.OnClickListener sendAddressClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PoiSearch.newInstance();
			SuggestionSearch suggestionSearch = SuggestionSearch.newInstance();
			suggestionSearch.requestSuggestion(new SuggestionSearchOption().city("秀屿").keyword("秀屿"));
			suggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {

				@Override
				public void onGetSuggestionResult(SuggestionResult suggestionResult) {
					Log.e("suggestionSearch", suggestionResult.toString());
				}
			});

		}
	};

	/**
	 * Opens the cargo-type sheet. The picked type replaces selectedVehicleType and its name is
	 * written into cargoName, which the submit check requires to be non-empty.
	 */
	@OnClick(id = R.id.cargo_name)
	View.OnClickListener cargoNameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BaseFragment fragment = (BaseFragment) getFragment();

			ActionSheet actionSheet = new ActionSheet();

			SelectCargoTypeViewController selectViewController = new SelectCargoTypeViewController();
			selectViewController.setActivity(fragment.getActivity());
			selectViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectViewController);
			actionSheet.setHeight(fragment.getContentHeight());

			actionSheet.show(getFragment().getChildFragmentManager(), "");
			selectViewController.setOnSelectVehicleTypeListener(new SelectCargoTypeViewController.OnSelectVehicleTypeListener() {

				@Override
				public void onSelectVehicleType(VehicleTypeModel type) {
					selectedVehicleType = type;
					updateVehicleType();
				}
			});
		}
	};

	/**
	 * Opens a date picker that starts on today's date and writes the chosen date into startTime.
	 */
	@OnClick(id = R.id.linear_start_time)
	View.OnClickListener startTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			DatePickerDialog dialog = new DatePickerDialog(getFragment().getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							try {
								// Any IllegalArgumentException from setMinDate is printed and
								// swallowed, so the chosen date below is still written.
								view.setMinDate(System.currentTimeMillis());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							// The callback's month is zero-based, hence the +1. Parts are not
							// zero-padded: monthOfYear 0 and dayOfMonth 9 give "<year>-1-9". This
							// string is sent as start_time and compared with the end date at
							// submit.
							startTime.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			// The minimum sits ten seconds before now, so it is not later than the Calendar
			// instant taken a moment earlier for the initial date; earlier days cannot be chosen.
			dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);
			dialog.show();
		}
	};

	/**
	 * Same picker for the validity end date, but no minimum date is set before the dialog is
	 * shown.
	 */
	@OnClick(id = R.id.end_time)
	View.OnClickListener endTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Calendar c = Calendar.getInstance();
			DatePickerDialog dialog = new DatePickerDialog(getFragment().getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							try {
								view.setMinDate(System.currentTimeMillis());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							// Uses the same unpadded year-month-day format as startTime, so
							// HelperUtils receives both dates in one form.
							endTime.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
	};

	/**
	 * Region sheet with whole-region choices turned off. The selected region is used as a county
	 * whose parent is the city and whose grandparent is the province.
	 */
	@OnClick(id = R.id.send_province_city_county)
	View.OnClickListener sendProvinceCityCountyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseFragment fragment = (BaseFragment) getFragment();

			ActionSheet actionSheet = new ActionSheet();

			actionSheet.setHeight(fragment.getContentHeight());

			SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
			selectRegionViewController.setAllowWholeRegion(false);
			selectRegionViewController.setActionSheet(actionSheet);

			actionSheet.setViewController(selectRegionViewController);

			actionSheet.show(getFragment().getChildFragmentManager(), "tag");

			selectRegionViewController.setOnRegionSelectListener(new SelectRegionViewController.OnRegionSelectListener() {

				@Override
				public void onRegionSelect(RegionModel region) {
					// The label joins the province, city and county names, read as grandparent,
					// parent and the region itself.
					sendProvinceCityCounty.setText(region.getParent().getParent().getName()
							+ region.getParent().getName() + region.getName());

					// The city id comes from the parent and the county id from the region itself.
					sendCityId = "" + region.getParent().getId();
					sendCountyId = "" + region.getId();

					// A zero coordinate on the county falls back to its city's value: a county
					// with longitude 0 takes the parent's longitude. The double is stored as its
					// string form.
					sendLng = (region.getLongitude() == 0) ? ("" + region.getParent().getLongitude())
							: ("" + region.getLongitude());
					sendLat = (region.getLatitude() == 0) ? ("" + region.getParent().getLatitude())
							: ("" + region.getLatitude());
					updateDistance();
				}
			});
		}
	};

	/**
	 * Mirrors the sending-region picker for the receiving end and writes the take* fields instead.
	 */
	@OnClick(id = R.id.take_province_city_county)
	View.OnClickListener takeProvinceCityCountyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseFragment fragment = (BaseFragment) getFragment();

			ActionSheet actionSheet = new ActionSheet();

			actionSheet.setHeight(fragment.getContentHeight());

			SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
			selectRegionViewController.setActionSheet(actionSheet);
			selectRegionViewController.setAllowWholeRegion(false);

			actionSheet.setViewController(selectRegionViewController);

			actionSheet.show(getFragment().getChildFragmentManager(), "tag");

			selectRegionViewController.setOnRegionSelectListener(new SelectRegionViewController.OnRegionSelectListener() {

				@Override
				public void onRegionSelect(RegionModel region) {
					// Same grandparent, parent and region naming as the sending label.
					takeProvinceCityCounty.setText(region.getParent().getParent().getName()
							+ region.getParent().getName() + region.getName());
					takeCityId = "" + region.getParent().getId();
					takeCountyId = "" + region.getId();
					// Same zero-coordinate fallback to the parent city as on the sending side.
					takeLng = (region.getLongitude() == 0) ? ("" + region.getParent().getLongitude())
							: ("" + region.getLongitude());
					takeLat = (region.getLatitude() == 0) ? ("" + region.getParent().getLatitude())
							: ("" + region.getLatitude());
					updateDistance();
				}

			});
		}
	};

	/**
	 * Runs the validation gate and the field checks in order and stops at the first failure with a
	 * single toast, so the user only sees the first missing item.
	 */
	@OnClick(id = R.id.submit_button)
	View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 检查用户是否通过验证，如果未通过，进入验证页面
			if (UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") != Validation.STATUS_PASSED &&// 个人认证
					UserManager.getInstance().getCurrentUser().getJsonModel().getKeyPath("company.status", Integer.class) != Validation.STATUS_PASSED) {
				// Reached only when neither the personal status nor company.status equals
				// STATUS_PASSED; either one passing lets the form through. Otherwise the
				// validation screen opens in a container activity and the form is not checked.
				ToastUtil.showShort("个人信息未认证，需要验证");
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", ValidationFragment.class);
				getActivity().startActivity(intent);
				return;
			}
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

			// Only the primary mobile numbers are format-checked; the backup number fields are
			// optional and not validated.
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

			// HelperUtils.isMoreThanTwoDay gets the end date first and the start date second;
			// submission stops whenever it returns false.
			if (!HelperUtils.isMoreThanTwoDay(endTime.getText().toString(), startTime.getText().toString())) {
				ToastUtil.showShort("有效日期必须大于装车日期");
				return;
			}

			// cargoName only gets text from updateVehicleType, so this check effectively requires
			// a pick in the cargo-type sheet.
			if (TextUtils.isEmpty(cargoName.getText().toString())) {
				ToastUtil.showShort("请选择货物类型");
				return;
			}

			if (TextUtils.isEmpty(cargoWeight.getText().toString())) {
				ToastUtil.showShort("请输入总重量");
				return;
			}

			if (TextUtils.isEmpty(transportPrice.getText().toString())) {
				ToastUtil.showShort("请输入运费");
				return;
			}

			if (TextUtils.isEmpty(vehicleRequired.getText().toString())) {
				ToastUtil.showShort("请输入所需车辆");
				return;
			}

			if (TextUtils.isEmpty(loadPrice.getText().toString())) {
				ToastUtil.showShort("请输入装车费");
				return;
			}

			if (TextUtils.isEmpty(unloadPrice.getText().toString())) {
				ToastUtil.showShort("请输入卸车费");
				return;
			}

			// Every check above passed, so the current form state is sent.
			setSubmit();
		}
	};

	/**
	 * Handles a parsed response. The button is re-enabled before branching, so both success and
	 * failure allow another submit.
	 */
	private HttpRequest.ResultListener<ModelResult<JSONModel>> submitListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			submitButton.setEnabled(true);
			if (data.isSuccess()) {
				// On success a result sheet shows a confirmation message, then every field is
				// emptied so the next cargo starts from a blank form.
				ActionSheet actionSheet = new ActionSheet();
				OrderStateSubmitDriverDialog submitResultDialog = new OrderStateSubmitDriverDialog();
				submitResultDialog.setActionSheet(actionSheet);
				submitResultDialog.setStatusUrl(SpannableString
						.valueOf("您的货物信息已提交，平台管理员审核通过后将会出现在司机端的货物大厅里，供更多司机报名抢单"));
				actionSheet.setViewController(submitResultDialog);
				actionSheet.show(getActivity().getSupportFragmentManager(), "pulishsucc");

				// Clearing happens only on success; after a failure the entries stay in place for
				// a retry.
				sendProvinceCityCounty.setText("");
				sendAddress.setText("");
				sendConsignor.setText("");
				sendConsignorMobile.setText("");
				sendConsignorMobileBak.setText("");
				takeProvinceCityCounty.setText("");
				takeAddress.setText("");
				takeConsignee.setText("");
				takeConsigneeMobile.setText("");
				takeConsigneeMobileBak.setText("");
				// These three labels are emptied so that their hints show again and the checks
				// above ask for a new pick.
				startTime.setText("");
				endTime.setText("");
				cargoName.setText("");
				cargoWeight.setText("");
				transportPrice.setText("");
				vehicleRequired.setText("");
				loadPrice.setText("");
				unloadPrice.setText("");
				remark.setText("");
				// Restores the prompt text that asks for a detailed address so the distance can be
				// computed.
				locationLong.setText("推荐填写详细地址，精确计算里程");
			} else {
				// The error is passed to ErrorHandler, with SplashFragment as its splash target,
				// and then a failure sheet is shown as well.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(PublishProductFragment.this, data);

				ActionSheet actionSheet = new ActionSheet();
				OrderStateSubmitDriverDialog submitResultDialog = new OrderStateSubmitDriverDialog();
				submitResultDialog.setActionSheet(actionSheet);
				submitResultDialog.setIsFail(true);
				submitResultDialog.setStatusUrl(SpannableString.valueOf("您发布的货物信息提交失败"));
				actionSheet.setViewController(submitResultDialog);
				actionSheet.show(getActivity().getSupportFragmentManager(), "pulishfail");
			}
		}
	};

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	/**
	 * Views must be bound before the InputUtil limits are applied, because the limits act on the
	 * bound fields. The map SDK is initialised here with the application context, before any click
	 * handler creates a suggestion search.
	 */
	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, getView());
		// The vehicle count is given a different pair of limits from the four amount fields below.
		InputUtil.limit(vehicleRequired, 99999, 0);
		InputUtil.limit(cargoWeight, 999999, 2);
		InputUtil.limit(transportPrice, 999999, 2);
		InputUtil.limit(loadPrice, 999999, 2);
		InputUtil.limit(unloadPrice, 999999, 2);
		SDKInitializer.initialize(getActivity().getApplicationContext());
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check ok");
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
	}

	/**
	 * Parses the four coordinate strings and writes the distance, passing longitude before
	 * latitude for each end. While any string is still null, Double.valueOf throws
	 * NullPointerException, which is printed and leaves the label unchanged. So the label first
	 * updates once both ends are set.
	 */
	private void updateDistance() {
		try {
			double lngA = Double.valueOf(sendLng);// 经
			double latA = Double.valueOf(sendLat);// 纬
			double lngB = Double.valueOf(takeLng);// 经
			double latB = Double.valueOf(takeLat);// 纬
			// The distance is written followed by the kilometre unit.
			locationLong.setText("大约： " + LocationManager.distance(lngA, latA, lngB, latB) + "公里");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void configureActionBar(View view) {
		super.configureActionBar(view);
	}

	/**
	 * Copies the selected type's name into cargoName, which the submit check later requires.
	 */
	private void updateVehicleType() {
		cargoName.setText(selectedVehicleType.getName());
	}

	/**
	 * Builds a POST to /cargo/store from the stored ids and coordinates plus the current text of
	 * each field. Optional fields such as remark and the backup numbers go in with whatever text
	 * they hold, which may be empty.
	 */
	private void setSubmit() {
		String url = ContextProvider.getBaseURL() + "/cargo/store";

		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, submitListener);

		req.setMethod(Request.Method.POST);
		req.addParam("send_city_id", sendCityId);
		req.addParam("send_county_id", sendCountyId);
		req.addParam("send_address", sendAddress.getText().toString());
		req.addParam("send_lng", sendLng);
		req.addParam("send_lat", sendLat);
		req.addParam("consignor", sendConsignor.getText().toString());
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
		// The type parameter is the selected type's id turned into a string.
		req.addParam("type", selectedVehicleType.getId() + "");
		req.addParam("weight", cargoWeight.getText().toString());
		req.addParam("transport_price", transportPrice.getText().toString());
		req.addParam("vehicle_required", vehicleRequired.getText().toString());
		req.addParam("load_price", loadPrice.getText().toString());
		req.addParam("unload_price", unloadPrice.getText().toString());
		req.addParam("remark", remark.getText().toString());

		// On a transport error the message is shown as a toast and the button is re-enabled;
		// submitListener is not called in that case.
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				ToastUtil.showShort(error.getErrorMsg());
				submitButton.setEnabled(true);
			}
		});

		// JSONModelParser turns the response into the ModelResult that submitListener checks with
		// isSuccess.
		req.setParser(new JSONModelParser());

		VolleyDispatcher.getInstance().dispatch(req);
		// The button is disabled after dispatch and re-enabled only by submitListener or the error
		// listener, so another tap cannot send a second request until one of them runs.
		submitButton.setEnabled(false);
	}

}

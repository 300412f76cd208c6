/*
 * Renders each cargo order row as a set of status buttons whose colours, labels and click actions
 * depend on the adapter-wide fragmentType (2, 3 or 4) and, for type 3, on the order's status.
 * setModel copies values from the row's JSONModel into holder fields. The click listeners attached
 * through @OnClick read those fields later, so a row's actions use the model most recently set on
 * that holder. A click either shows an ActionSheet hosting a dialog through the activity's support
 * fragment manager, or starts FragmentContainerActivity with a fragment class and URL extras. The
 * right button opens the dialer for the operator.
 */
package com.jalletra.cargomanager.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alverel.http.util.ImageLoader;
import com.alverel.json.JSONModel;
import com.alverel.location.ui.MapFragment;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CallDriverDialog;
import com.jalletra.cargomanager.dialog.OrderStateProcessingDialog;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.fragment.CargoDriverOrderDetailFragment;
import com.jalletra.cargomanager.fragment.CargoOrderLoadShowFragment;
import com.jalletra.cargomanager.fragment.CargoOrderOperatorListFragment;
import com.jalletra.cargomanager.model.OrderParametersModel;
import com.jalletra.common.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class CargoManagementStatusAdapter extends ModelAdapter<JSONModel>{
	/**
	 * Picks the button scheme in setModel and the branch taken in the first two click listeners.
	 * Values 2, 3 and 4 have their own handling; any other value falls to the default branches.
	 */
	private int fragmentType;
	private FragmentActivity mActivity;
	/**
	 * Forwarded as the order.id extra when a type 3 row at status 6 opens the load screen. It is
	 * the same for every row of this adapter.
	 */
	private String cargoId = "";
	
	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
		// Returns a fresh holder, which inflates its own row view.
		return new CargoManagementViewHolder(inflater);
	}

	public CargoManagementStatusAdapter(FragmentActivity activity, int fragmentType, String cargoId) {
		this.fragmentType = fragmentType;
		this.mActivity = activity;
		this.cargoId = cargoId;
	}

	/**
	 * Holds one row's views and a copy of that row's values. Each setModel overwrites every cached
	 * field, so no value from a previously shown model survives when the holder is reused.
	 */
	class CargoManagementViewHolder implements ViewHolder<JSONModel> {
		private View view;
		@Binding(id = R.id.cargo_status_one_button)
		private TextView cargoStatusOneButton;
		@Binding(id = R.id.cargo_status_two_button)
		private TextView cargoStatusTwoButton;
		@Binding(id = R.id.cargo_status_three_button)
		private TextView cargoStatusThreeButton;
		@Binding(id = R.id.cargo_status_left_button)
		private TextView cargoStatusLeftButton;
		@Binding(id = R.id.cargo_status_right_button, format="{{order.operator}}")
		private TextView cargoStatusRightButton;
		@Binding(id = R.id.avatar)
		private CircleImageView avatar;
		@Binding(id = R.id.car_license, format = "{{user.vehicle_number}}")
		private TextView carLicense;
 
		private JSONModel model;
		private Binder binder = new Binder();
		private String vehicleNumber;
		
		private String recordUrl;
		private String operatorMobile;
		private String driverMobile;
		private String driverMobileBar;
		private String detailUrl;
		private String arriveUrl;
		private String unloadUrl;
		private String unloadTare;
		private String unloadTotal;
		private String driverLocationLat;
		private String driverLocationLng;
		private String cargoLocationLat;
		private String cargoLocationLng;
		/**
		 * Sets the type 3 label in setModel and gates the status 6 action in the first button's
		 * click.
		 */
		private int status;
		private String transportPrice;
		private String transportTotal;
		/**
		 * Built at the end of setModel and sent whole to the load screen as the order.parameters
		 * extra.
		 */
		private OrderParametersModel orderParametersModel;
		
		public CargoManagementViewHolder(LayoutInflater inflater) {
			// Inflated with no parent, then passed to the binder together with this holder. The
			// annotated fields are used without any findViewById, so they depend on this call.
			view = inflater.inflate(R.layout.item_cargo_status_one_child, null);
			binder.bindView(this, view);
		}

		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			// Binding fills the formatted views such as car_license. The remaining values are read
			// separately below because the buttons and listeners need them raw.
			binder.bindData(model);
			vehicleNumber = model.getKeyPath("user.vehicle_number", String.class);
			// Prefixed with the tel: scheme so the right button can pass it directly to Uri.parse
			// for ACTION_DIAL.
			operatorMobile = "tel:" + model.getKeyPath("order.operator_mobile", String.class);
			driverMobile = model.getKeyPath("contact_url.vehicle", String.class);
			driverMobileBar = model.getKeyPath("contact_url.backup", String.class);
			detailUrl = model.getString("detail_url");
			arriveUrl = model.getString("arrive_url");
			unloadUrl = model.getString("unload_url");
			recordUrl = model.getString("record_url");
			unloadTare = model.getKeyPath("order.unload_tare", String.class);
			unloadTotal = model.getKeyPath("order.unload_total", String.class);
			driverLocationLng = model.getKeyPath("driver_location.lng", String.class);
			driverLocationLat = model.getKeyPath("driver_location.lat", String.class);
			cargoLocationLng = model.getKeyPath("cargo_location.lng", String.class);
			cargoLocationLat = model.getKeyPath("cargo_location.lat", String.class);
			status = model.getKeyPath("order.status", Integer.class);
			transportPrice = model.getKeyPath("order.transport_price", String.class);
			transportTotal = model.getKeyPath("order.transport_total", String.class);
			// Zero means no resource chosen. Each fragmentType case fills only the ids it uses,
			// and all of them are applied to the three buttons after the switch.
			int redId = 0, greenId = 0, purpleId = 0, cargoOneStringId = 0, cargoTwoStringId = 0, cargoThreeStringId = 0;
			switch (fragmentType) {
			// Type 2 uses a red confirm-arrival button, a purple inquire button that opens the
			// route, and a green call-driver button.
			case 2:
				redId = R.drawable.cargo_status_red_bright_selector;
				purpleId = R.drawable.cargo_status_purple_selector;
				greenId = R.drawable.cargo_status_green_selector;
				cargoOneStringId = R.string.cargo_confirm_reach_;
				cargoTwoStringId = R.string.cargo_inquire;
				cargoThreeStringId = R.string.cargo_call_driver;
				cargoStatusOneButton.setText(cargoOneStringId);
				break;
			// Type 3 makes the first button's label and colour follow the order status. The second
			// button is hidden, although its label is still set after the switch.
			case 3:
				purpleId = R.drawable.cargo_status_purple_selector;
				greenId = R.drawable.cargo_status_green_selector;
				cargoTwoStringId = R.string.cargo_inquire;
				cargoThreeStringId = R.string.cargo_call_driver;
				switch (status) {
				case 6:
					// Weights arrive as strings and are compared as floats. Tare "0" with total
					// "0.0" parses to 0 and 0, which selects the plain load label. Tare "15.2"
					// selects load_weight whatever the total is. Tare 0 with total 20 reaches the
					// third branch.
					if(Float.valueOf(unloadTare) == 0 && Float.valueOf(unloadTotal) == 0){
						cargoOneStringId = R.string.cargo_load;
						redId = R.drawable.cargo_status_red_bright_selector;
					}else if(Float.valueOf(unloadTare) != 0){
						cargoOneStringId = R.string.cargo_load_weight;
						redId = R.drawable.cargo_status_purple_dark_selector;
					} else if(Float.valueOf(unloadTotal) != 0){
						cargoOneStringId = R.string.cargo_load_weight_total;
						redId = R.drawable.cargo_status_purple_bright_selector;
					} 
					break;
				case 7:
					cargoOneStringId = R.string.cargo_publish_okay;
					redId = R.drawable.cargo_status_red_selector;
					break;
				default:
					cargoOneStringId = R.string.cargo_load;
					redId = R.drawable.cargo_status_red_bright_selector;
					break;
				}
				cargoStatusOneButton.setText(cargoOneStringId);
				cargoStatusTwoButton.setVisibility(View.INVISIBLE);
				break;
			// Type 4 shows the transport total on the first button, followed by a line break and
			// 元. For example, "3500" shows as two lines: 3500, then 元. The second button opens the
			// operation record.
			case 4:
				redId = R.drawable.cargo_status_red_bright_selector;
				purpleId = R.drawable.cargo_status_yellow_selector;
				greenId = R.drawable.cargo_status_green_selector;
				cargoTwoStringId = R.string.cargo_record;
				cargoThreeStringId = R.string.cargo_call_driver;
				cargoStatusOneButton.setText(transportTotal + "\n元");
				break;
			default:
				break;
			}
			// Applied after the switch so that every type sets all three backgrounds, and the
			// second and third labels, in one place.
			cargoStatusOneButton.setBackgroundResource(redId);
			cargoStatusTwoButton.setBackgroundResource(purpleId);
			cargoStatusThreeButton.setBackgroundResource(greenId);
			cargoStatusTwoButton.setText(cargoTwoStringId);
			cargoStatusThreeButton.setText(cargoThreeStringId);
			// The launcher icon serves as both the placeholder and the error image.
			ImageLoader.load(model.getKeyPath("user.avatar", String.class),
					avatar, R.drawable.ic_launcher, R.drawable.ic_launcher);
			// A new parameters object is built on each bind. Every order weight and price string
			// is parsed with Float.valueOf, which throws NumberFormatException for text that is
			// not a number.
			orderParametersModel = new OrderParametersModel();
			orderParametersModel.setLoad_tare(Float.valueOf(model.getKeyPath("order.load_tare", String.class)));
			orderParametersModel.setLoad_total(Float.valueOf(model.getKeyPath("order.load_total", String.class)));
			orderParametersModel.setTransport_price(Float.valueOf(model.getKeyPath("order.transport_price", String.class)));
			orderParametersModel.setTransport_total(Float.valueOf(model.getKeyPath("order.transport_total", String.class)));
			orderParametersModel.setUnload_tare(Float.valueOf(model.getKeyPath("order.unload_tare", String.class)));
			orderParametersModel.setUnload_total(Float.valueOf(model.getKeyPath("order.unload_total", String.class)));
		}
 
		/**
		 * Builds the confirmation message with first and end in black and the vehicle number in
		 * red between them. The pieces are concatenated into the markup exactly as given.
		 */
		private Spanned htmlString(String first, String vehicleNumber, String end){
			return Html.fromHtml(
					"<font color='#000000'>"+ first + "  </font>" + "<font color='#FF432F'>  "
							+ vehicleNumber
							+ "  </font>" + "<font color='#000000'>  "
							+ end + "</font>");
		}
		
		@OnClick(id = R.id.cargo_status_one_button)
		private View.OnClickListener statusOneClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads only the fields cached by the latest setModel on this holder.
				switch (fragmentType) {
				//点击到达配送
				case 2:
					// Type 2 shows a confirm-arrival sheet. The dialog gets the sheet, the
					// red-number message, arriveUrl and CargoStatusEvent.JUMP_STATUS_THREE as its
					// jump target. Dialog and sheet are linked both ways before the sheet is shown
					// under the tag "arrive".
					ActionSheet arriveActionSheet = new ActionSheet();
			 		OrderStateProcessingDialog arriveDialog = new OrderStateProcessingDialog();
			 		arriveDialog.setActionSheet(arriveActionSheet);
			 		arriveDialog.setStatusUrl(htmlString("您确定当前车辆（", vehicleNumber, "）的配送已经到达卸货地？"), arriveUrl);
			 		arriveDialog.setStatusJump(CargoStatusEvent.JUMP_STATUS_THREE);
			 		arriveActionSheet.setViewController(arriveDialog);
			 		arriveActionSheet.show(mActivity.getSupportFragmentManager(),"arrive");
					break;
				case 3:
					// For type 3, only status 6 reacts, opening the load screen with unloadUrl,
					// the parsed order parameters and the adapter's cargoId. Any other status
					// leaves the click without effect.
					switch (status) {
					case 6:
						Intent loadIntent = new Intent(mActivity,FragmentContainerActivity.class);
						loadIntent.putExtra("key.FragmentClass", CargoOrderLoadShowFragment.class);
						loadIntent.putExtra("order.load.url", unloadUrl);
						loadIntent.putExtra("order.parameters", orderParametersModel);
						loadIntent.putExtra("order.id", cargoId);
						mActivity.startActivity(loadIntent);
						break;
					}
					break;
				default:
					break;
				}
			}
		};

		@OnClick(id = R.id.cargo_status_two_button)
		private View.OnClickListener statusTwoClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (fragmentType) {
				//点击配送路线
				case 2:
				case 3:
					// Types 2 and 3 share this path. The map starts at the cargo location and ends
					// at the driver location; both are re-read from the model and parsed with
					// Double.parseDouble. The driver latitude cached in setModel decides between
					// opening the map and showing a toast.
					Intent findPathIntent = new Intent(mActivity,FragmentContainerActivity.class);
					findPathIntent.putExtra("key.FragmentClass", MapFragment.class);
					Log.e("xx", "mm" + model.toJsonString());
					if(driverLocationLat != null){
						findPathIntent.putExtra("startLat", Double.parseDouble(model.getKeyPath("cargo_location.lat", String.class)));
						findPathIntent.putExtra("startLng", Double.parseDouble(model.getKeyPath("cargo_location.lng", String.class)));
						findPathIntent.putExtra("endLat", Double.parseDouble(model.getKeyPath("driver_location.lat", String.class)));
						findPathIntent.putExtra("endLng", Double.parseDouble(model.getKeyPath("driver_location.lng", String.class)));
						findPathIntent.putExtra("destination", "收货地");
						mActivity.startActivity(findPathIntent);
					}else {
						ToastUtil.showLong("没有位置信息");
					}
					break;
				//点击查看操作记录
				case 4:
					// Type 4 opens the operation record list for this order, using recordUrl.
					Intent recordIntent = new Intent(mActivity,FragmentContainerActivity.class);
					recordIntent.putExtra("key.FragmentClass", CargoOrderOperatorListFragment.class);
					recordIntent.putExtra("order.operator.url", recordUrl);
					mActivity.startActivity(recordIntent);
					break;
				default:
					break;
				}
			}
		};

		@OnClick(id = R.id.cargo_status_three_button)
		private View.OnClickListener statusThreeClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs for every fragmentType. The call dialog receives the primary and backup
				// driver contacts and is linked to its sheet before the sheet is shown under the
				// tag "call".
				ActionSheet callActionSheet = new ActionSheet();
		 		CallDriverDialog callDialog = new CallDriverDialog(); 
				callDialog.setActionSheet(callActionSheet);
				callDialog.setDriverMobile(driverMobile,driverMobileBar);
		 		callActionSheet.setViewController(callDialog);
		 		callActionSheet.show(mActivity.getSupportFragmentManager(),"call");
			}
		};
		
		@OnClick(id =  R.id.cargo_status_right_button)
		private View.OnClickListener statusRightClickListener = new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the tel: URI prepared in setModel; the
				// user still has to place the call.
				Intent callMobile = new Intent(Intent.ACTION_DIAL,Uri.parse(operatorMobile));
				callMobile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				Log.e("xx", "m:"+model);
				model.getString("");
				mActivity.startActivity(callMobile);
			}
		};
		
		@OnClick(id = R.id.cargo_status_left_button)
		private View.OnClickListener statusLeftClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the driver order detail and passes fragmentType under the key
				// fragment.tpye, which the receiving side must read with that exact spelling.
				Intent detailIntent = new Intent(mActivity,FragmentContainerActivity.class);
				detailIntent.putExtra("key.FragmentClass", CargoDriverOrderDetailFragment.class);
				detailIntent.putExtra("order.detail.url", detailUrl);
				detailIntent.putExtra("fragment.tpye", fragmentType);
				mActivity.startActivity(detailIntent);
			}
		};

		@Override
		public View getView() {
			return view;
		}
	}
}

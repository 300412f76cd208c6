/*
 * Adapter for the cargo list. Each row binds the cargo JSON and shows the region and address text,
 * the loading date range, the number of vehicles and a status badge. The status also decides
 * whether the share button or the edit row is visible. Share opens ContactsListFragment for the
 * row's id, and delete shows an UpdateCargoDialog inside an ActionSheet. Repeat submit posts to
 * "/cargo/edit" and, on success, opens UpdateProductFragment with the returned model. The
 * adapter-level cargoId is shared by all rows and written on every bind and repeat-submit click;
 * loadCargoDetail reads it.
 */
package com.jalletra.cargomanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.UpdateCargoDialog;
import com.jalletra.cargomanager.fragment.UpdateProductFragment;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.util.ToastUtil;

public class CargoManagementAdapter extends ModelAdapter<JSONModel> {
	private Context mContext;
	private FragmentActivity activity;

	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
		return new CargoManagementViewHolder(inflater);
	}

	/**
	 * When true, the share button is hidden in every row, whatever the status.
	 */
	boolean isShare;
	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}

	class CargoManagementViewHolder implements ViewHolder<JSONModel> {
		@Binding(id = R.id.cargo_status)
		private ImageView cargoStatus;

		@Binding(format = "{{send_name}}", id = R.id.send_city)
		private TextView sendCity;

		@Binding(id = R.id.send_province_city_county)
		private TextView sendProvinceCityCounty;

		@Binding(id = R.id.notice_amount)
		private TextView notice_amount;

		@Binding(format = "{{take_name}}", id = R.id.take_city)
		private TextView takeCity;

		@Binding(id = R.id.take_province_city_county)
		private TextView takeProvinceCityCounty;

		@Binding(id = R.id.time)
		private TextView time;

		@Binding(id = R.id.vehicle_required)
		private TextView vehicleRequired;

		@Binding(id = R.id.share_cargo_button)
		private TextView shareCargo;

		@Binding(id = R.id.cargo_edit)
		private LinearLayout cargoEditLayout;

		@Binding(id = R.id.cargo_edit_repeat_submit)
		private TextView cargoEditRepeatSubmit;

		@Binding(id = R.id.cargo_edit_delete)
		private TextView cargoEditDelete;

		private Binder binder = new Binder();
		private View view;
		private JSONModel model;

		public CargoManagementViewHolder(LayoutInflater inflater) {
			view = inflater.inflate(R.layout.item_cargo_management, null);
			binder.bindView(this, view);
		}


		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			binder.bindData(model);

			// The unread badge appears only for a non-zero notice_amount.
			if (model.getInt("notice_amount") != 0) {
				notice_amount.setVisibility(View.VISIBLE);
				notice_amount.setText(model.getInt("notice_amount") + "");
			} else {
				notice_amount.setVisibility(View.GONE);
			}
			// Each bind overwrites the adapter-wide id, so after a bind it holds the id of the row
			// bound last.
			cargoId = model.getInt("id") + "";

			// An unknown city id leaves start or end null, and the NullPointerException is caught,
			// so the region text keeps its previous content. An unknown county id is only skipped.
			// For example, parent "P", city "C" and no county show as "PC" followed by the
			// address.
			try {
				RegionModel start = RegionManager.getInstance().getRegionById(
						model.getInt("send_city_id"));
				RegionModel startParent = start.getParent();

				RegionModel startCounty = RegionManager.getInstance()
						.getRegionById(model.getInt("send_county_id"));

				Spanned startName = htmlString(
						((startParent == null ? "" : startParent.getName())
								+ start.getName() + (startCounty == null ? ""
								: startCounty.getName())),
						model.getString("send_address"));

				sendProvinceCityCounty.setText(startName);


				RegionModel end = RegionManager.getInstance().getRegionById(
						model.getInt("take_city_id"));
				RegionModel endParent = end.getParent();

				RegionModel endCounty = RegionManager.getInstance()
						.getRegionById(model.getInt("take_county_id"));

				Spanned endName = htmlString(
						((endParent == null ? "" : endParent.getName())
								+ end.getName() + (endCounty == null ? ""
								: endCounty.getName())),
						model.getString("take_address"));
				takeProvinceCityCounty.setText(endName);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// Keeps the first ten characters of each time string; a string shorter than ten
			// characters throws StringIndexOutOfBoundsException.
			time.setText(model.getString("start_time").substring(0, 10) + " - "
					+ model.getString("end_time").substring(0, 10) + " 装货");

			vehicleRequired.setText("共需 " + model.getInt("vehicle_required")
					+ " 车");
			int cargoStatusRes = model.getInt("status");
			// Statuses 1 to 4 each pick a badge, and only status 2 shows the edit row. Any other
			// status hides the badge and shows the share button.
			switch (cargoStatusRes) {
				case 1://待审核
					cargoStatusRes = R.drawable.badge_cargo_waiting;
					cargoStatus.setVisibility(View.VISIBLE);
					shareCargo.setVisibility(View.GONE);
					cargoEditLayout.setVisibility(View.GONE);
					break;
				case 2://已审核
					cargoStatusRes = R.drawable.badge_cargo_passed;
					cargoStatus.setVisibility(View.VISIBLE);
					shareCargo.setVisibility(View.GONE);
					cargoEditLayout.setVisibility(View.VISIBLE);
					break;
				case 3://进行中
					cargoStatusRes = R.drawable.badge_cargo_progressing;
					cargoStatus.setVisibility(View.VISIBLE);
					shareCargo.setVisibility(View.GONE);
					cargoEditLayout.setVisibility(View.GONE);
					break;
				case 4://已结束
					cargoStatusRes = R.drawable.badge_cargo_end;
					cargoStatus.setVisibility(View.VISIBLE);
					shareCargo.setVisibility(View.GONE);
					cargoEditLayout.setVisibility(View.GONE);
					break;
				default:
					cargoStatus.setVisibility(View.GONE);
					shareCargo.setVisibility(View.VISIBLE);
					cargoEditLayout.setVisibility(View.GONE);
					break;
			}
			// Runs after the switch, so share mode overrides the visibility the status chose.
			if (isShare) {
				shareCargo.setVisibility(View.GONE);
			}
			cargoStatus.setImageResource(cargoStatusRes);
		}

		@Override
		public View getView() {
			return view;
		}

		@OnClick(id = R.id.share_cargo_button)
		private View.OnClickListener shareCargoClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(mContext,
							FragmentContainerActivity.class);
					intent.putExtra("key.FragmentClass",
							ContactsListFragment.class);

					// The id is sent as a string, and "key.is.share" tells the contacts screen to
					// work in share mode.
					intent.putExtra("key.share.id", model.getInt("id") + "");
					intent.putExtra("key.is.share", true);
					mContext.startActivity(intent);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		};

		@OnClick(id = R.id.cargo_edit_repeat_submit)
		private View.OnClickListener repeatSubmitClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// load the cargo of this row, not the last bound one
				cargoId = model.getInt("id") + "";
				// The request is sent asynchronously; cargoDetailListener handles the reply.
				loadCargoDetail();

			}
		};

		@OnClick(id = R.id.cargo_edit_delete)
		private View.OnClickListener deleteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ActionSheet actionSheet = new ActionSheet();
				UpdateCargoDialog updateCargoDialog = new UpdateCargoDialog();
				updateCargoDialog.setActionSheet(actionSheet);
				// The dialog takes its id from this row's model, not from the adapter-wide
				// cargoId.
				updateCargoDialog.setCargoId(model.getInt("id") + "");

				actionSheet.setViewController(updateCargoDialog);
				actionSheet.show(activity.getSupportFragmentManager(), "call");

			}
		};

	}

	public CargoManagementAdapter(Context context) {
		mContext = context;
		// The context must be a FragmentActivity, because the delete action needs its support
		// fragment manager; any other context makes this cast throw ClassCastException.
		activity=(FragmentActivity) context;
	}

	/**
	 * Region text in grey, two spaces, then the address in blue. The region names are inserted
	 * into the markup as they are, the address escaped.
	 */
	private Spanned htmlString(String provinceCityCounty, String address) {
		return Html
				.fromHtml("<font color='#767676'>" + provinceCityCounty
						+ "</font><font color='#2A91BD'>  " + Html.escapeHtml(address)
						+ "</font>");
	}

	private String cargoCid;
	private String cargoId;

	/**
	 * Returns the id of the row bound or repeat-submitted most recently.
	 */
	public String getCargoId() {
		return cargoId;
	}

	private HttpRequest.ResultListener<ModelResult<JSONModel>> cargoDetailListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {
			// On failure, the server's description is shown in a toast and nothing opens.
			if (data.isSuccess()) {
				Intent intent = new Intent(mContext,
						FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", UpdateProductFragment.class);
				// The edit screen receives the whole returned model as a JSON string under
				// "key.model.json".
				intent.putExtra("key.model.json", data
						.getModel().toJsonString());
				mContext.startActivity(intent);

			} else {
				ToastUtil.showShort(data.getDesc());
			}
		}
	};

	private void loadCargoDetail() {
		String url = ContextProvider.getBaseURL() + "/cargo/edit";

		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url,
				cargoDetailListener);
		req.setMethod(Request.Method.POST);
		req.addParam("id", cargoId);
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);

	}
}

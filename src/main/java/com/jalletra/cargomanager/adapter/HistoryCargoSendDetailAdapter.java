/*
 * Shows one row per entry, with the user's avatar, vehicle number and a call button. setModel
 * caches the primary and backup contacts from contact_url. The listener on
 * cargo_status_three_button later passes them to a CallDriverDialog inside an ActionSheet, shown
 * through the activity's support fragment manager.
 */
package com.jalletra.cargomanager.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alverel.http.util.ImageLoader;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CallDriverDialog;

import de.hdodenhof.circleimageview.CircleImageView;

public class HistoryCargoSendDetailAdapter extends ModelAdapter<JSONModel> {
	private FragmentActivity mActivity;
	
	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
		return new CargoManagementViewHolder(inflater);
	}

	public HistoryCargoSendDetailAdapter(FragmentActivity activity) {
		mActivity = activity;
	}

	class CargoManagementViewHolder implements ViewHolder<JSONModel> {
		private View view;
		@Binding(id = R.id.avatar)
		private CircleImageView avatar;
		@Binding(id = R.id.car_license, format = "{{user.vehicle_number}}")
		private TextView carLicense;
		private Binder binder = new Binder();
		private JSONModel model;
		private String driverMobile;
		private String driverMobileBar;

		public CargoManagementViewHolder(LayoutInflater inflater) {
			// Inflated without a parent and passed to the binder, so the annotated fields point
			// into this row's layout.
			view = inflater.inflate(R.layout.item_history_cargo_send_detail, null);
			binder.bindView(this, view);
		}

		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			binder.bindData(model);
			// Cached here because the click listener runs later and reads these values from the
			// holder.
			driverMobile = model.getKeyPath("contact_url.vehicle", String.class);
			driverMobileBar = model.getKeyPath("contact_url.backup", String.class);
			ImageLoader.load(model.getKeyPath("user.avatar", String.class),
					avatar, R.drawable.ic_launcher, R.drawable.ic_launcher);
		}

		@Override
		public View getView() {
			return view;
		}
		
		@Binding(id = R.id.load_weight, format = "{{load_weight}} 吨")
		@OnClick(id = R.id.cargo_status_three_button)
		private View.OnClickListener statusThreeClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sheet and dialog are linked to each other before the sheet is shown under the
				// tag "call". The numbers come from the last setModel on this holder.
				ActionSheet callActionSheet = new ActionSheet();
		 		CallDriverDialog callDialog = new CallDriverDialog(); 
				callDialog.setActionSheet(callActionSheet);
				callDialog.setDriverMobile(driverMobile, driverMobileBar);
		 		callActionSheet.setViewController(callDialog);
		 		callActionSheet.show(mActivity.getSupportFragmentManager(),"call");
			}
		};
	}
}

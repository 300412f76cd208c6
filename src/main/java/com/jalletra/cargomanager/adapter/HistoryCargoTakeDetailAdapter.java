/*
 * Shows the detail row for a history cargo take: bound weights, price, vehicle number and the
 * driver's avatar, with two buttons. Binding a model stores the driver's contact numbers and the
 * record URL in the holder, so the click handlers act on that row's data. One button opens an
 * action sheet for calling the driver. The other starts a container activity showing the operator
 * list for the record URL, and both handlers need the activity passed to the constructor.
 */
package com.jalletra.cargomanager.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alverel.http.util.ImageLoader;
import com.alverel.json.JSONModel;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.dialog.CallDriverDialog;
import com.jalletra.cargomanager.fragment.CargoOrderOperatorListFragment;

import de.hdodenhof.circleimageview.CircleImageView;

public class HistoryCargoTakeDetailAdapter extends ModelAdapter<JSONModel> {

	@Override
	protected ModelAdapter.ViewHolder<JSONModel> onCreateViewHolder(
			LayoutInflater inflater) {
		return new CargoManagementViewHolder(inflater);
	}
	
	/**
	 * Supplies the fragment manager for the action sheet and the context for the intent.
	 */
	private FragmentActivity mActivity;
	
	public HistoryCargoTakeDetailAdapter(FragmentActivity activity) {
		this.mActivity = activity;
	}

	class CargoManagementViewHolder implements ModelAdapter.ViewHolder<JSONModel> {
		
		@Binding(format = "{{loss_weight}} 吨", id = R.id.loss_weight)
		private TextView loss_weight;
		
		@Binding(format = "{{transport_price}} 元", id = R.id.transport_price)
		private TextView transport_price;
		
		@Binding(format = "{{unload_weight}} 吨", id = R.id.unload_weight)
		private TextView unload_weight;
		
		@Binding(format = "{{load_weight}} 吨", id = R.id.load_weight)
		private TextView load_weight;
		
        @Binding(id = R.id.avatar)
        private CircleImageView avatar;
        
        @Binding(id = R.id.car_license, format = "{{user.vehicle_number}}")
        private TextView carLicense;
        
		
		private View view;
		private Binder binder = new Binder();
		
		private JSONModel model;
		
        /**
         * Refreshed on each setModel, so a recycled holder's click handlers use the row it
         * currently shows.
         */
        private String driverMobile;
        private String driverMobileBar;
        private String recordUrl;
		
		public CargoManagementViewHolder(LayoutInflater inflater) {
			view = inflater.inflate(R.layout.item_history_cargo_take_detail, null);
			binder.bindView(this, view);
		}
		
		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			binder.bindData(model);
			
            driverMobile = model.getKeyPath("contact_url.vehicle", String.class);
            driverMobileBar = model.getKeyPath("contact_url.backup", String.class);
            recordUrl = model.getKeyPath("record_url", String.class);
            // Both fallback drawables passed here are the launcher icon.
            ImageLoader.load(model.getKeyPath("user.avatar", String.class), avatar, R.drawable.ic_launcher, R.drawable.ic_launcher);
		}
		
		@Override
		public View getView() {
			return view;
		}
		
		/**
		 * Annotated with the call button's id; it uses the numbers stored by the last setModel.
		 */
		@OnClick(id = R.id.cargo_status_two_button)
		private View.OnClickListener statusTwoClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog gets the sheet and both numbers, and the sheet hosts the dialog and
				// is shown through the activity's support fragment manager under the tag "call".
				ActionSheet actionSheet = new ActionSheet();
				CallDriverDialog callDriverViewController = new CallDriverDialog();
				callDriverViewController.setActionSheet(actionSheet);
	            callDriverViewController.setDriverMobile(driverMobile, driverMobileBar);
	            actionSheet.setViewController(callDriverViewController);
	            actionSheet.show(mActivity.getSupportFragmentManager(), "call");					
			}
		};
		
		@OnClick(id = R.id.cargo_status_three_button)
		private View.OnClickListener statusThreeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, FragmentContainerActivity.class);
				// The fragment class and the record URL travel to the container activity as extras
				// under these keys.
				intent.putExtra("key.FragmentClass", CargoOrderOperatorListFragment.class);
				intent.putExtra("order.operator.url", recordUrl);
				mActivity.startActivity(intent);
			}
			
		};
	}

}

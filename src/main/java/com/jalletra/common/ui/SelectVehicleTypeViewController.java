/*
 * Presents the vehicle types from VehicleTypeAdapter in a grid inside a modal with a toolbar.
 * Tapping a cell hands that position's model to the registered listener and then closes the sheet.
 * The toolbar's navigation button closes it too. The ActionSheet is not created here, so the
 * caller must supply it through setActionSheet before any click, since both listeners dismiss it.
 */
package com.jalletra.common.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alverel.ui.ActionSheet;
import com.jalletra.common.adapter.VehicleTypeAdapter;
import com.jalletra.common.model.VehicleTypeModel;

import meituobang.com.common.R;

public class SelectVehicleTypeViewController extends BaseViewController {

	private ActionSheet actionSheet;
	
	private VehicleTypeAdapter adapter;
	
	private OnSelectVehicleTypeListener onSelectVehicleTypeListener;
	
	private View.OnClickListener closeButtonListener;
	
	public SelectVehicleTypeViewController() {
		setLayoutId(R.layout.vc_select_vehicle_type);
		
		adapter = new VehicleTypeAdapter();
		
		closeButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionSheet.dismiss();
			}
		};
		
		// The field is declared further down without an initializer, so this constructor
		// assignment is the value it keeps.
		onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is optional: when it is null the tap is ignored, but the sheet is
				// still dismissed.
				if(onSelectVehicleTypeListener != null) {
					onSelectVehicleTypeListener.onSelectVehicleType(adapter.getItem(position));
				}
				actionSheet.dismiss();
			}
		};
	}
	
	public void setActionSheet(ActionSheet actionSheet) {
		this.actionSheet = actionSheet;
	}

	public OnSelectVehicleTypeListener getOnSelectVehicleTypeListener() {
		return onSelectVehicleTypeListener;
	}

	public void setOnSelectVehicleTypeListener(OnSelectVehicleTypeListener onSelectVehicleTypeListener) {
		this.onSelectVehicleTypeListener = onSelectVehicleTypeListener;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener;
	
	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);

		// The toolbar is looked up in the modal action-bar layout that setActionBarLayout
		// installs, not in rootView.
		Toolbar toolbar = (Toolbar) setActionBarLayout(R.layout.ab_modal).findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(closeButtonListener);
		
		GridView vehicleTypesGridView = (GridView) rootView.findViewById(R.id.vehicle_types_grid_vew);
		vehicleTypesGridView.setAdapter(adapter);
		vehicleTypesGridView.setOnItemClickListener(onItemClickListener);
	}
	
	
	public interface OnSelectVehicleTypeListener {
		void onSelectVehicleType(VehicleTypeModel model);
	} 
}

/*
 * Lists past cargo send records, one row each, and supports multi-selection through a checkbox
 * shown in edit mode. Each row shows route names, weight, vehicle count, full send and take
 * addresses and a share marker. Selection lives in an adapter-level map from row model to Boolean.
 * The row checkbox listeners write to that map, getSelected reads it, and setAllSelected and
 * clearMap change it in bulk. Toggling edit mode or changing the map in bulk calls
 * notifyDataSetChanged, so the rows rebind and show the new checkbox state.
 */
package com.jalletra.cargomanager.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverel.json.JSONModel;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.ModelAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.common.region.RegionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryCargoSendAdapter extends ModelAdapter<JSONModel> {
	/**
	 * Keys are the row JSONModel objects themselves, so lookups rely on JSONModel's equals and
	 * hashCode. A missing key means the row is not selected.
	 */
	private HashMap<JSONModel, Boolean> mSelectionMap = new HashMap<JSONModel, Boolean>();
	private boolean mEditMode;
	
	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
		return new CargoManagementViewHolder(inflater);
	}

	class CargoManagementViewHolder implements ViewHolder<JSONModel> {
		private View view;
		@Binding(id = R.id.send_city, format = "{{send_name}}")
		private TextView sendCity;
		@Binding(id = R.id.take_city, format = "{{take_name}}")
		private TextView takeCity;
		@Binding(id = R.id.load_weight, format = "{{load_weight}} 吨")
		private TextView loadWeight;
		@Binding(id = R.id.vehicle, format = "{{vehicle}} 辆")
		private TextView vehicleRequired;
		@Binding(id = R.id.send_province_city_county)
		private TextView sendProvinceCityCounty;
		@Binding(id = R.id.take_province_city_county)
		private TextView takeProvinceCityCounty;
		@Binding(id = R.id.type_share)
		private ImageView type_share;
		@Binding(id = R.id.selection_checkbox)
		private CheckBox selectionCheckBox;
		private Binder binder = new Binder();
		private JSONModel model;
		private HashMap<JSONModel, Boolean> selectionMap = new HashMap<JSONModel, Boolean>();

		public CargoManagementViewHolder(LayoutInflater inflater) {
			view = inflater.inflate(R.layout.item_history_cargo_send, null);
			binder.bindView(this, view);
		}

		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			binder.bindData(model);
			// Re-reads the adapter's map on every bind, so a map supplied through setmSelectionMap
			// takes effect from the next bind.
			selectionMap = getmSelectionMap();
			selectionCheckBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			Boolean selected = selectionMap.get(model);
			if (selected == null) {
				selected = false;
			}
			selectionCheckBox.setChecked(selected);
			// The listener is attached after setChecked, but a reused row still carries it from an
			// earlier bind, and model already points at the new row. A state change here is
			// therefore recorded for the new model, with the value it already had.
			selectionCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
			// Builds the address from the send city's parent name, then the city name, then the
			// county name only when send_county_id is non-zero, then the street address, all
			// joined without separators.
			sendProvinceCityCounty.setText(RegionManager.getInstance()
					.getRegionById(model.getInt("send_city_id")).getParent()
					.getName()
					+ RegionManager.getInstance()
							.getRegionById(model.getInt("send_city_id"))
							.getName()
					+ (model.getInt("send_county_id") == 0 ? ""
							: RegionManager
									.getInstance()
									.getRegionById(model.getInt("send_county_id"))
									.getName()) + model.getString("send_address"));
			takeProvinceCityCounty.setText(RegionManager.getInstance()
					.getRegionById(model.getInt("take_city_id")).getParent()
					.getName()
					+ RegionManager.getInstance()
							.getRegionById(model.getInt("take_city_id"))
							.getName()
					+ (model.getInt("take_county_id") == 0 ? ""
							: RegionManager
									.getInstance()
									.getRegionById(model.getInt("take_county_id"))
									.getName())
					+ model.getString("take_address"));
			// Calling equals on the literal keeps a missing find_type from throwing. Only "self"
			// hides the share icon.
			if(("self").equals(model.getString("find_type"))){
				type_share.setVisibility(View.GONE);
			}else{
				type_share.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Writes to both the map captured at bind time and the adapter's current map.
		 */
		private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			selectionMap.put(model, isChecked);
			mSelectionMap.put(model, isChecked);
			}
		};

		@Override
		public View getView() {
			return view;
		}
		
	}
	
	public boolean isEditMode() {
		return mEditMode;
	}

	/**
	 * Forces a rebind so every visible row shows or hides its checkbox.
	 */
	public void setEditModel(boolean isEditMode) {
		mEditMode = isEditMode;
		notifyDataSetChanged();
	}

	public HashMap<JSONModel, Boolean> getmSelectionMap() {
		return mSelectionMap;
	}

	public void setmSelectionMap(HashMap<JSONModel, Boolean> mSelectionMap) {
		this.mSelectionMap = mSelectionMap;
	}
	
	/**
	 * The listener and setAllSelected store autoboxed values, so unchecked rows hold Boolean.FALSE
	 * and are skipped while checked rows are kept. The result follows HashMap order, not list
	 * order.
	 */
	public ArrayList<JSONModel> getSelected(){
		ArrayList<JSONModel> selected = new ArrayList<JSONModel>();
		for(JSONModel key : getmSelectionMap().keySet()){
			if(getmSelectionMap().get(key) != Boolean.FALSE){
				selected.add(key);
			}
		}
		return selected;
	}
	
	/**
	 * Marks every current model as selected, including models not yet shown, then rebinds.
	 */
	public void setAllSelected(){
		ArrayList<JSONModel> allSelected = getModels();
		for(int i=0;i<allSelected.size();i++){
			mSelectionMap.put(allSelected.get(i), true);
		}
		notifyDataSetChanged();
	}
	
	public void clearMap(){
		mSelectionMap.clear();
		notifyDataSetChanged();
	}
}

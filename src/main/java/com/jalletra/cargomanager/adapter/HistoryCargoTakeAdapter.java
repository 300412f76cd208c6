/*
 * Lists history cargo-take records. Each row shows origin and destination region text, bound
 * weights, price, vehicle count and time, plus an optional selection checkbox. The adapter owns
 * one selection map keyed by row model, and each view holder points its own map at that same map
 * when bound. The checkbox listener writes the row's checked state into that map. Edit mode only
 * toggles checkbox visibility, while the bulk methods fill or clear the map and redraw so rows
 * re-read it.
 */
package com.jalletra.cargomanager.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alverel.json.JSONModel;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.ModelAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.common.region.RegionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryCargoTakeAdapter extends ModelAdapter<JSONModel> {

	/**
	 * Controls only whether row checkboxes are shown; selection entries are kept when it is
	 * switched off.
	 */
	private boolean mEditMode;
	/**
	 * Maps each row model to its checked state, and a model with no entry is shown unchecked. Keys
	 * are the model objects, so selection follows whatever equality JSONModel defines.
	 */
	private HashMap<JSONModel, Boolean> mSelectionMap = new HashMap<JSONModel, Boolean>();
	
	@Override
	protected ModelAdapter.ViewHolder<JSONModel> onCreateViewHolder(
			LayoutInflater inflater) {
		return new CargoManagementViewHolder(inflater);
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	public void setEditModel(boolean editMode) {
		this.mEditMode = editMode;
		// Redraw so every visible row re-applies checkbox visibility in setModel.
		notifyDataSetChanged();
	}

	public HashMap<JSONModel, Boolean> getmSelectionMap() {
		return mSelectionMap;
	}

	/**
	 * Replacing the map affects rows only when they are next bound, since setModel re-reads it; no
	 * redraw is requested here.
	 */
	public void setmSelectionMap(HashMap<JSONModel, Boolean> mSelectionMap) {
		this.mSelectionMap = mSelectionMap;
	}
	
	/**
	 * Keeps models whose value is not the canonical Boolean.FALSE. Values stored by the listener
	 * are autoboxed, so an unchecked row (FALSE) is left out and a checked one (TRUE) is kept.
	 * Order follows HashMap iteration, not list order.
	 */
	public ArrayList<JSONModel> getSelected() {
		ArrayList<JSONModel> selected = new ArrayList<JSONModel>();
		for (JSONModel key : getmSelectionMap().keySet()) {
			if (getmSelectionMap().get(key) != Boolean.FALSE) {
				selected.add(key);
			}
		}
		return selected;
	}
	
	public void setAllSelected() {
		// Only models currently in the adapter get entries; existing entries for other models stay
		// as they are.
		ArrayList<JSONModel> allSelected = this.getModels();
		for (int i = 0; i < allSelected.size(); i++) {
			mSelectionMap.put(allSelected.get(i), true);
		}
		notifyDataSetChanged();
	}
	
	public void clearMap() {
		// After clearing, no row has an entry, so every row is redrawn unchecked.
		mSelectionMap.clear();
		notifyDataSetChanged();
	}
	
	
	class CargoManagementViewHolder implements ModelAdapter.ViewHolder<JSONModel> {
		
		@Binding(id = R.id.send_province_city_county)
		private TextView sendProvinceCityCounty;
		
		@Binding(format = "{{send_name}}", id = R.id.send_city)
		private TextView sendCity;
		
		@Binding(id = R.id.take_province_city_county)
		private TextView takeProvinceCityCounty;
		
		@Binding(format = "{{take_name}}", id = R.id.take_city)
		private TextView takeCity;
		
		@Binding(format = "{{loss_weight}} 吨", id = R.id.loss_weight)
		private TextView loss_weight;
		
		@Binding(format = "{{transport_total}} 元", id = R.id.transport_price)
		private TextView transport_price;
		
		@Binding(format = "{{vehicle}} 辆", id = R.id.vehicle_required)
		private TextView vehicle_required;
		
		@Binding(format = "{{unload_weight}} 吨", id = R.id.unload_weight)
		private TextView unload_weight;
		
		@Binding(id = R.id.selection_checkbox)
		private CheckBox selectionCheckBox;
		
		@Binding(id = R.id.time)
		private TextView time;
		
		
		private View view;
		private Binder binder = new Binder();
		/**
		 * Starts as a separate map but is swapped for the adapter's map on every setModel, so
		 * after the first bind both puts in the listener write to the same map.
		 */
		private HashMap<JSONModel, Boolean> selectionMap = new HashMap<JSONModel, Boolean>();
		
		
		private JSONModel model;
		
		public CargoManagementViewHolder(LayoutInflater inflater) {
			view = inflater.inflate(R.layout.item_history_cargo_take, null);
			binder.bindView(this, view);
		}
		
		private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// model is the holder's field, so the state is recorded for whichever row the
				// holder was last bound to.
				selectionMap.put(model, isChecked);
				mSelectionMap.put(model, isChecked);
			}
		};
		
		@Override
		public void setModel(JSONModel model) {
			// Assigned before setChecked so that, on a recycled view whose listener is still
			// attached, any change event fired by setChecked is stored against this new model
			// rather than the previous one.
			this.model = model;
			binder.bindData(model);
		
			// 选中相关配置
			selectionMap = getmSelectionMap();
			selectionCheckBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			Boolean selected = selectionMap.get(model);
			// Rows never touched are treated as unchecked.
			if(selected == null) {
				selected = false;
			}
			
			selectionCheckBox.setChecked(selected);
			selectionCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
			
			
			// Joins province (parent of the city region), city, optional county and street address
			// with no separators. A county id of 0 means none, so send_county_id 0 gives province
			// + city + address only.
			sendProvinceCityCounty.setText(RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getParent().getName() 
										   + RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getName() 
										   + (model.getInt("send_county_id")==0?"":RegionManager.getInstance().getRegionById(model.getInt("send_county_id")).getName())
										   + model.getString("send_address"));
			
			takeProvinceCityCounty.setText(RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getParent().getName() 
										   + RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getName() 
										   + (model.getInt("take_county_id")==0?"":RegionManager.getInstance().getRegionById(model.getInt("take_county_id")).getName())
										   + model.getString("take_address"));
			
		}
		
		@Override
		public View getView() {
			return view;
		}
	}

}

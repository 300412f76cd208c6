/*
 * Builds the fixed cargo-type list once in the constructor and hands it to ModelAdapter with
 * setModels. Drawing is left to VehicleTypeAdapter's TypeViewHolder, which shows only the name.
 */
package com.jalletra.common.adapter;

import android.view.LayoutInflater;

import com.alverel.ui.ModelAdapter;
import com.jalletra.common.model.VehicleTypeModel;

import java.util.ArrayList;

/**
 * Grid cells of the cargo-type picker. The adapter fills itself with the same types, ids and names
 * as UpdateProductFragment.getCargoType, which looks the picked id up in that list.
 */
public class CargoTypeAdapter extends ModelAdapter<VehicleTypeModel> {

	public CargoTypeAdapter() {
		// Ids run from 1 to 18 and then jump to 255 for the catch-all last entry. Each id is
		// paired with its name, so renumbering an entry here without the matching lookup would
		// make a picked id resolve to a different type or to none.
		ArrayList<VehicleTypeModel> types = new ArrayList<VehicleTypeModel>();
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
		setModels(types);
	}

	@Override
	protected ViewHolder<VehicleTypeModel> onCreateViewHolder(LayoutInflater inflater) {
		// Creates the package-private nested holder of VehicleTypeAdapter, so a change to that
		// holder's layout or padding changes both pickers at once.
		return new VehicleTypeAdapter.TypeViewHolder(inflater.getContext());
	}
}

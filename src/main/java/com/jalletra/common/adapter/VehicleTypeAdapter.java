/*
 * Fills ModelAdapter with a fixed list of seven vehicle types in its constructor and defines the
 * holder that draws each one as a centered, single-line label. The holder is static and
 * package-private, so another adapter in this package can create it without an instance of this
 * one.
 */
package com.jalletra.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ModelAdapter;
import com.jalletra.common.model.VehicleTypeModel;

import java.util.ArrayList;

/**
 * Grid cells of the vehicle-type picker. The adapter fills itself with the vehicle types.
 */
public class VehicleTypeAdapter extends ModelAdapter<VehicleTypeModel> {

	public VehicleTypeAdapter() {
		// Ids 1 to 6 are numbered in sequence, and the catch-all entry takes 255 rather than 7,
		// the same id the cargo-type list gives its catch-all.
		ArrayList<VehicleTypeModel> types = new ArrayList<VehicleTypeModel>();
		types.add(new VehicleTypeModel(1, "平板车"));
		types.add(new VehicleTypeModel(2, "高栏车"));
		types.add(new VehicleTypeModel(3, "厢式车"));
		types.add(new VehicleTypeModel(4, "自卸车"));
		types.add(new VehicleTypeModel(5, "冷藏车"));
		types.add(new VehicleTypeModel(6, "罐式车"));
		types.add(new VehicleTypeModel(255, "其他车型"));
		setModels(types);
	}

	@Override
	protected ViewHolder<VehicleTypeModel> onCreateViewHolder(LayoutInflater inflater) {
		return new TypeViewHolder(inflater.getContext());
	}

	/**
	 * One cell showing the type's name. CargoTypeAdapter uses it too.
	 */
	static class TypeViewHolder implements ViewHolder<VehicleTypeModel> {
		private TextView view;

		TypeViewHolder(Context context) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setSingleLine(true);
			// This is 12 dp in pixels, truncated by the cast. Density 3.0 gives 36 px and density
			// 1.33 gives 15 px, on the top and bottom only.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(0, padding, 0, padding);
		}

		@Override
		public void setModel(VehicleTypeModel model) {
			// The cell shows only the name. The id stays in the model for whoever handles the
			// picked cell.
			view.setText(model.getName());
		}

		@Override
		public View getView() {
			return view;
		}
	}
}

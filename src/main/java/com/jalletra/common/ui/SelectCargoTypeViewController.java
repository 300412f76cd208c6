/*
 * Shows a grid of VehicleTypeModel items from a CargoTypeAdapter inside an ActionSheet and closes
 * the sheet once an item is picked. onConfigureView installs a modal toolbar whose back icon
 * dismisses the sheet, and binds the grid to the adapter. A tap passes the adapter's item at that
 * position to the optional OnSelectVehicleTypeListener and then dismisses the sheet. Call
 * setActionSheet before any tap or back press, since both dismiss through it.
 */
package com.jalletra.common.ui;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alverel.ui.ActionSheet;
import com.jalletra.common.adapter.CargoTypeAdapter;
import com.jalletra.common.model.VehicleTypeModel;

import meituobang.com.common.R;

public class SelectCargoTypeViewController extends BaseViewController{

    private ActionSheet actionSheet;
    private OnSelectVehicleTypeListener onSelectVehicleTypeListener;

    /**
     * Created along with the controller, so the same instance backs the grid and the getItem
     * lookup in onItemClickListener.
     */
    private CargoTypeAdapter adapter = new CargoTypeAdapter();

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    public OnSelectVehicleTypeListener getOnSelectVehicleTypeListener() {
        return onSelectVehicleTypeListener;
    }

    public void setOnSelectVehicleTypeListener(OnSelectVehicleTypeListener onSelectVehicleTypeListener) {
        this.onSelectVehicleTypeListener = onSelectVehicleTypeListener;
    }


    public SelectCargoTypeViewController (){
        setLayoutId(R.layout.vc_select_vehicle_type);

    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        View actionBar = setActionBarLayout(R.layout.ab_modal);
        // The toolbar is looked up by the id toolbar in ab_modal, and its title and white title
        // colour are set on the toolbar directly.
        Toolbar toolbar = (Toolbar)actionBar.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this.closeButtonListener);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setTitle("请选择货物类型");
        toolbar.setTitleTextColor(Color.WHITE);
        GridView vehicleTypesGridView = (GridView) rootView.findViewById(R.id.vehicle_types_grid_vew);

        vehicleTypesGridView.setAdapter(adapter);
        vehicleTypesGridView.setOnItemClickListener(this.onItemClickListener);
    }

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into the adapter, so tapping the third cell passes
            // getItem(2); the sheet closes whether or not a listener is set.
            if(onSelectVehicleTypeListener != null) {
                onSelectVehicleTypeListener.onSelectVehicleType(adapter.getItem(position));
            }

            actionSheet.dismiss();
        }
    };

    /**
     * Callback for the chosen item; it receives the model at the tapped position.
     */
    public static interface OnSelectVehicleTypeListener{
        public void onSelectVehicleType(VehicleTypeModel vehicleType);
    }
}

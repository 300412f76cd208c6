/*
 * List adapter for saved pairs of sending and receiving addresses, each row with a checkbox. Each
 * holder binds JSON fields to views through @Binding annotations, builds region text from
 * RegionManager, and shows the row's state from the adapter-wide selection map. Toggling a
 * checkbox clears that map, stores only the toggled row and refreshes the list, so the map holds
 * at most one entry. getSelected reads that entry back.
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
import com.jalletra.common.region.RegionModel;

import java.util.ArrayList;
import java.util.HashMap;

public class CargoCommonAddressAdapter extends ModelAdapter<JSONModel> {

    /**
     * Keyed by row model. After any toggle it holds exactly one entry, which may be false when a
     * row was just unchecked.
     */
    private HashMap<JSONModel, Boolean> mSelectionMap = new HashMap<>();

    @Override
    protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
        return new ContactsViewHolder(inflater);
    }

    class ContactsViewHolder implements ModelAdapter.ViewHolder<JSONModel> {
        @Binding(id = R.id.selection_checkbox)
        private CheckBox selectionCheckBox;

        @Binding(id = R.id.send_province_city_county)
        private TextView sendProvinceCityCounty;

        @Binding(format = "{{send_address}}", id = R.id.send_address)
        private TextView sendAddress;

        @Binding(format = "{{consignor}}", id = R.id.send_consignor)
        private TextView sendConsignor;

        @Binding(format = "{{consignor_mobile}}", id = R.id.send_consignor_mobile)
        private TextView sendConsignorMobile;

        @Binding(format = "{{consignor_mobile_bak}}", id = R.id.send_consignor_mobile_bak)
        private TextView sendConsignorMobileBak;

        @Binding(id = R.id.take_province_city_county)
        private TextView takeProvinceCityCounty;

        @Binding(format = "{{take_address}}", id = R.id.take_address)
        private TextView takeAddress;

        @Binding(format = "{{consignee}}", id = R.id.take_consignee)
        private TextView takeConsignee;

        @Binding(format = "{{consignee_mobile}}", id = R.id.take_consignee_mobile)
        private TextView takeConsigneeMobile;

        @Binding(format = "{{consignee_mobile_bak}}", id = R.id.take_consignee_mobile_bak)
        private TextView takeConsigneeMobileBak;


        private Binder binder = new Binder();
        private View view;
        private JSONModel model;

        /**
         * The first setModel points this at the adapter's mSelectionMap. From then on the paired
         * clear and put calls in the listener both act on that one map.
         */
        private HashMap<JSONModel, Boolean> selectionMap = new HashMap<>();

        public ContactsViewHolder(LayoutInflater inflater) {
            view = inflater.inflate(R.layout.item_common_address, null);
            binder.bindView(this, view);
        }

        @Override
        public void setModel(JSONModel model) {
            this.model = model;
            binder.bindData(model);

            // Shows "<parent name> · <city name>" for send_city_id, or the city name alone for a
            // city without a parent. An unknown id gives a null region, and the call throws,
            // because nothing here catches it.
            RegionModel sendCity = RegionManager.getInstance().getRegionById(model.getInt("send_city_id"));
            RegionModel takeCity = RegionManager.getInstance().getRegionById(model.getInt("take_city_id"));
            sendProvinceCityCounty.setText((sendCity.getParent() == null ? "" : sendCity.getParent().getName() + " · ") + sendCity.getName());
            takeProvinceCityCounty.setText((takeCity.getParent() == null ? "" : takeCity.getParent().getName() + " · ") + takeCity.getName());

            // Only a bound row has its listener attached, so by the time a toggle can fire, this
            // already refers to the shared map.
            selectionMap = getmSelectionMap();
            // Rows with no entry in the map show as unchecked.
            Boolean selected = selectionMap.get(model);
            if (selected == null) {
                selected = false;
            }
            // The listener is taken off first, so showing this row's state records no toggle.
            selectionCheckBox.setOnCheckedChangeListener(null);
            selectionCheckBox.setChecked(selected);
            selectionCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);

        }

        @Override
        public View getView() {
            return view;
        }

        private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Clearing before the put keeps the selection single. notifyDataSetChanged then
                // rebinds every row, so any other row shows as unchecked again.
                selectionMap.clear();
                mSelectionMap.clear();
                selectionMap.put(model, Boolean.valueOf(isChecked));
                mSelectionMap.put(model, Boolean.valueOf(isChecked));
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<JSONModel, Boolean> getmSelectionMap() {
        return mSelectionMap;
    }

    /**
     * 获取选中的项
     */
    public ArrayList<JSONModel> getSelected() {
        ArrayList<JSONModel> selected = new ArrayList<>();
        for (JSONModel key :
                getmSelectionMap().keySet()) {
            // Values are stored through Boolean.valueOf, which returns the cached Boolean.FALSE
            // for false, so this identity check works. For example, checking row A gives {A:true}
            // and returns [A]; unchecking it gives {A:false} and returns an empty list.
            if (getmSelectionMap().get(key) != Boolean.FALSE) {
                selected.add(key);
            }
        }
        return selected;
    }
}

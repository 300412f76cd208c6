/*
 * Gives ModelAdapter one holder per cell. Each holder builds a centered, single-line TextView in
 * code, and setModel only swaps its text, so a reused cell shows the new region's name and keeps
 * nothing from the old one.
 */
package com.jalletra.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ModelAdapter;
import com.jalletra.common.region.RegionModel;

/**
 * Cells of the region picker grid. Each cell shows the region's name.
 */
public class AreaAdapter extends ModelAdapter<RegionModel> {

    @Override
    protected ViewHolder<RegionModel> onCreateViewHolder(LayoutInflater inflater) {
        return new AreaViewHolder(inflater.getContext());
    }

    class AreaViewHolder implements ViewHolder<RegionModel> {
        private TextView view;

        public AreaViewHolder(Context context) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            // This is 12 dp turned into pixels and truncated by the cast. At density 2.0 it is 12
            // * 2.0 = 24 px above and below, and at 1.33 it is 15.96, which becomes 15 px.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, padding);
        }

        @Override
        public void setModel(RegionModel model) {
            view.setText(model.getName());
        }

        @Override
        public View getView() {
            return view;
        }
    }
}

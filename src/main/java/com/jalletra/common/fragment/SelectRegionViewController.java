/*
 * Lets the user drill down through a region hierarchy in a grid inside an action sheet, and
 * reports the chosen region to a listener. Each level's list is pushed onto regionStack by load,
 * so the stack size is the current depth. Tapping an item either loads its children or delivers it
 * and dismisses the sheet; delivery happens at the depth limit or for an id of 0. The return
 * button pops back one level and is hidden while only the top-level list is shown. The setters
 * should run before the view is configured or an item is chosen, since load and the click handlers
 * read those fields.
 */
package com.jalletra.common.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.jalletra.common.adapter.AreaAdapter;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;

import java.util.ArrayList;
import java.util.LinkedList;

import meituobang.com.common.R;

public class SelectRegionViewController extends ViewController {

    public static final int LEVEL_PROVINCE = 1;

    public static final int LEVEL_CITY = 2;

    public static final int LEVEL_TOWN = 3;

    private ActionSheet actionSheet;

    private OnRegionSelectListener onRegionSelectListener;

    /**
     * Depth at which a tap delivers the item instead of loading deeper. It is compared with
     * regionStack.size(), so with the default of 3 the third tap, on a town, is delivered.
     */
    private int limitLevel = LEVEL_TOWN;

    @Binding(tag = "toolbar")
    private Toolbar toolbar;

    private Binder binder = new Binder();

    @Binding(tag = "return_button")
    private View returnButton;

    private boolean allowWholeRegion = true;

    public SelectRegionViewController() {
        setLayoutId(R.layout.fragment_select_area);
    }

    public interface OnRegionSelectListener {
        void onRegionSelect(RegionModel regionModel);
    }

    private AreaAdapter adapter = new AreaAdapter();

    /**
     * Holds one list per level shown so far. Its size is the current depth, and after load its
     * last entry is the list on screen.
     */
    private LinkedList<ArrayList<RegionModel>> regionStack = new LinkedList<ArrayList<RegionModel>>();

    public void setAllowWholeRegion(boolean allowWholeRegion) {
        this.allowWholeRegion = allowWholeRegion;
    }

    public void setLimitLevel(int limitLevel) {
        this.limitLevel = limitLevel;
    }

    public void setOnRegionSelectListener(OnRegionSelectListener onRegionSelectListener) {
        this.onRegionSelectListener = onRegionSelectListener;
    }

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();

        View rootView = getView();

        // Binding must happen before load, because load sets the visibility of the bound return
        // button.
        binder.bindView(this, rootView);

        rootView.findViewById(R.id.close_button).setOnClickListener(closeButtonListener);

        final GridView topListView = (GridView) rootView.findViewById(R.id.regions_grid_view);

        topListView.setAdapter(adapter);

        topListView.setOnItemClickListener(onItemClickListener);

        // Loads the children of this fixed root id as the first stack entry, so the stack starts
        // at size 1 and the return button starts hidden.
        load(100000);

    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            RegionModel regionModel = adapter.getItem(position);

            int level = regionStack.size();

            // Example with limitLevel 2: provinces are shown at size 1, tapping one loads cities
            // at size 2, and tapping a city then delivers it. An item with id 0 is delivered at
            // any depth.
            if (level == limitLevel || regionModel.getId() == 0) {

                if (onRegionSelectListener != null)
                    onRegionSelectListener.onRegionSelect(regionModel);

                // actionSheet must have been set through setActionSheet, because it is dismissed
                // here without a null check.
                actionSheet.dismiss();

            } else {
                load(regionModel.getId());
            }
        }
    };

    @OnClick(tag = "return_button")
    private View.OnClickListener returnButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // At depth 1 nothing is popped, so the top-level list always stays on the stack.
            if (regionStack.size() != 1) {
                ArrayList<RegionModel> regions = regionStack.removeLast();

                // If the popped list is the same object the adapter holds, the list now on top of
                // the stack is shown. Otherwise the popped list itself is shown.
                if (regions == adapter.getModels()) {
                    regions = regionStack.peekLast();
                }
                adapter.clear();
                adapter.setModels(regions);
            }

            if (regionStack.size() == 1) {
                returnButton.setVisibility(View.INVISIBLE);
            } else {
                returnButton.setVisibility(View.VISIBLE);
            }


        }
    };

    private void load(int id) {

        ArrayList<RegionModel> regionModels = RegionManager.getInstance().getRegionsWithParentId(id);

        // A size of 2 before the push means the towns of a city are being loaded. The extra entry
        // is built from getAllWithLevel(2), renamed, marked as town level, parented to that city
        // and placed first, so it appears as the first grid cell.
        if (allowWholeRegion && regionStack.size() == LEVEL_CITY) {

            RegionModel whole = RegionManager.getInstance().getAllWithLevel(regionStack.size());
            whole.setParentId(id);
            whole.setName("全境");
            whole.setLevel(LEVEL_TOWN);
            whole.setParent(RegionManager.getInstance().getRegionById(id));
            regionModels.add(0, whole);
        }

        regionStack.addLast(regionModels);

        adapter.clear();
        adapter.setModels(regionModels);

        if (regionStack.size() == 1) {
            returnButton.setVisibility(View.INVISIBLE);
        } else {
            returnButton.setVisibility(View.VISIBLE);
        }

    }

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            actionSheet.dismiss();
        }
    };

}

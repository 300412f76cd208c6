/*
 * Shows a fixed screen from its layout: onConfigureView runs the binder over the root view and
 * calls showContent at once, with no request or loading step. getActionBarController returns the
 * single DefaultActionBarController held for the fragment's life.
 */
package com.jalletra.cargomanager.fragment;

import android.view.View;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binder;
import com.alverel.ui.Layout;
import com.alverel.ui.Statistics;
import com.jalletra.cargomanager.R;
import com.jalletra.common.ui.DefaultActionBarController;

@ActionBar(title="共享货单")
@Layout(id = R.layout.fragment_share_cargo)
@Statistics(page="共享货单")
public class ShareCargoFragment extends BaseFragment{

    private Binder binder = new Binder();

    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        binder.bindView(this,rootView);
        showContent();
    }
    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }
}

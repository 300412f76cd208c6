/*
 * Hosts two validation pages, user and company, as view controllers in a ViewPager linked to a
 * TabLayout, and runs the image pick-and-crop flow for them. A controller calls selectIdImage or
 * selectLicenceImage, which sets an output file in the external cache and opens SelectImageDialog
 * with a pick request code. onActivityResult turns a successful pick into a crop into an internal
 * cache file, and the crop result deletes the picked file and passes the cropped file and result
 * intent to the matching controller. The four file fields are saved in onSaveInstanceState and
 * read back in onCreate.
 */
package com.jalletra.cargomanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alverel.core.ContextProvider;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.Layout;
import com.alverel.ui.Statistics;
import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.jalletra.cargomanager.R;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.SelectImageDialog;
import com.jalletra.common.user.UserManager;
import com.soundcloud.android.crop.Crop;

import jalletra.com.cargomanager.CompanyValidationViewController;
import jalletra.com.cargomanager.UserValidationViewController;

import java.io.File;
import java.util.ArrayList;

@ActionBar(title="认证管理")
@Layout(id = R.layout.fragment_validation)
@Statistics(page="认证管理")
public class ValidationFragment extends BaseFragment{
    /**
     * Each pick code leads to its own crop code, 101 to 201 and 102 to 202, so an image always
     * returns to the controller that asked for it.
     */
    private static final int REQUEST_CODE_PICK_ID = 101;
    private static final int REQUEST_CODE_PICK_LICENCE = 102;
    private static final int REQUEST_CODE_CROP_ID = 201;
    private static final int REQUEST_CODE_CROP_LICENCE = 202;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Set by the select methods before the dialog opens; it is the crop source when the pick
     * result has no intent, and is deleted once the crop returns.
     */
    private File idFile;
    /**
     * Set when a pick succeeds; it is the crop destination handed to the controller.
     */
    private File idThumb;
    private File licenceFile;
    private File licenceThumb;
    /**
     * The four files outlive a recreated activity (for example one killed while the camera or the
     * crop is open), so the results that read them still find them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            idFile = (File) savedInstanceState.getSerializable("idFile");
            idThumb = (File) savedInstanceState.getSerializable("idThumb");
            licenceFile = (File) savedInstanceState.getSerializable("lisenceFile");
            licenceThumb = (File) savedInstanceState.getSerializable("LisenceThumb");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("idFile", idFile);
        outState.putSerializable("idThumb", idThumb);
        outState.putSerializable("lisenceFile", licenceFile);
        outState.putSerializable("LisenceThumb", licenceThumb);
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        UserManager.getInstance().getUserInfo();
        tabLayout = (TabLayout)rootView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("实名认证"));
        tabLayout.addTab(tabLayout.newTab().setText("企业认证"));

        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        // Removing the listener first keeps a repeated onConfigureView on the same pager from
        // registering it twice.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        ViewControllerAdapter adapter = new ViewControllerAdapter();

        // List order sets page positions, 0 user and 1 company, matching the order the tabs were
        // added, so a tab index equals a page index.
        ArrayList<ViewController> viewControllers = new ArrayList<>();
        viewControllers.add(userValidationViewController);
        viewControllers.add(companyValidationViewController);

        for(ViewController viewController :viewControllers) {
            viewController.setActivity(getActivity());
        }
        // Tab and pager update each other: selecting tab 1 moves the pager to page 1, whose
        // onPageSelected selects tab 1 again, which only reaches the empty onTabReselected and
        // ends the loop.
        tabLayout.setOnTabSelectedListener(onTabChangeListener);
        // Each controller gets this fragment so it can call selectIdImage or selectLicenceImage.
        userValidationViewController.setValidationFragment(this);
        companyValidationViewController.setValidationFragment(this);
        adapter.setViewControllers(viewControllers);
        viewPager.setAdapter(adapter);
        showContent();
    }

    private TabLayout.OnTabSelectedListener onTabChangeListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            tabLayout.getTabAt(position).select();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Created with the fragment and reused on every onConfigureView, so the activity and fragment
     * references are set again each time the view is built.
     */
    private UserValidationViewController userValidationViewController = new UserValidationViewController();
    private CompanyValidationViewController companyValidationViewController = new CompanyValidationViewController();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_ID:
                if(resultCode == Activity.RESULT_OK) {
                    Uri source;
                    // Without an intent the image is read from the file given to the dialog; with
                    // one, from the intent's Uri, for example a content Uri from a gallery pick.
                    if(data == null) {
                        source = Uri.fromFile(idFile);
                    } else {
                        source = data.getData();
                    }
                    Uri des;
                    // A fixed name in the internal cache, so each new id crop overwrites the last
                    // one.
                    idThumb = new File(ContextProvider.getContext().getCacheDir(),"idPhoto");
                    des = Uri.fromFile(idThumb);
                    // An 8:6 aspect is 4:3, and the output is capped at 800x600; a 4000x3000
                    // photo, for example, ends up at most 800x600.
                    Crop.of(source,des).withAspect(8,6).withMaxSize(800,600).start(getActivity(),REQUEST_CODE_CROP_ID);
                }
                break;
            case REQUEST_CODE_PICK_LICENCE:
                if(resultCode == Activity.RESULT_OK) {
                    Uri source;
                    if(data == null) {
                        source = Uri.fromFile(licenceFile);
                    } else {
                        source = data.getData();
                    }
                    Uri des;
                    licenceThumb = new File(ContextProvider.getContext().getCacheDir(),"idLicence");
                    des = Uri.fromFile(licenceThumb);
                    Crop.of(source,des).withAspect(8,6).withMaxSize(800,600).start(getActivity(),REQUEST_CODE_CROP_LICENCE);
                }
                break;
            case REQUEST_CODE_CROP_ID:
                // The picked file is deleted on any crop result, including a cancelled one; an
                // exception from the delete is ignored so the hand-off still runs.
                try {
                    idFile.delete();
                } catch (Exception e) {

                }
                // The id controller is called only when the crop result carries an intent.
                if(data != null) {
                    userValidationViewController.setIdCardFile(idThumb,data);
                }
                break;
            case REQUEST_CODE_CROP_LICENCE:
                try {
                    licenceFile.delete();
                } catch (Exception e) {

                }
                // The licence controller is called on every crop result, and the data it gets may
                // be null.
                companyValidationViewController.setLicenceFile(licenceThumb,data);
                break;
        }
    }

    public void selectIdImage() {
        SelectImageDialog dialog = new SelectImageDialog();
        dialog.setRequestCode(REQUEST_CODE_PICK_ID);
        dialog.setActivity(getActivity());
        // A fixed name, so each selection reuses the same path; it is set before the dialog shows
        // so a pick result without an intent can fall back to it.
        idFile = new File(ContextProvider.getContext().getExternalCacheDir(),"idPhoto");
        dialog.setOutFile(idFile);
        dialog.show(getSupportChildFragmentManager());
    }

    public void selectLicenceImage() {
        SelectImageDialog dialog = new SelectImageDialog();
        dialog.setRequestCode(REQUEST_CODE_PICK_LICENCE);
        dialog.setActivity(getActivity());
        // Same pattern as the id path, with its own file name, so the two images don't overwrite
        // each other.
        licenceFile = new File(ContextProvider.getContext().getExternalCacheDir(),"lisImage");
        dialog.setOutFile(licenceFile);
        dialog.show(getSupportChildFragmentManager());
    }
}

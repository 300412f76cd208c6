package com.alverel.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager, one ViewController each. The hosts hand each controller its fragment or
 * activity before setting the adapter.
 */
public class ViewControllerAdapter extends PagerAdapter {

    private List<? extends ViewController> viewControllers = new ArrayList<>();

    public void setViewControllers(List<? extends ViewController> viewControllers) {
        this.viewControllers = viewControllers;
    }

    @Override
    public int getCount() {
        return viewControllers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ViewController) object).getView() == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewController vc = viewControllers.get(position);
        // Controllers given neither an activity nor a fragment get the pager's activity.
        if (vc.getActivity() == null && container.getContext() instanceof FragmentActivity) {
            vc.setActivity((FragmentActivity) container.getContext());
        }
        if (vc.getView() == null) {
            vc.onCreateView(LayoutInflater.from(container.getContext()), container);
        }
        container.addView(vc.getView());
        return vc;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewController vc = (ViewController) object;
        container.removeView(vc.getView());
        vc.destroyView();
    }
}

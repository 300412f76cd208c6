/*
 * Request error listener whose only effect is to stop the spinner of a SwipeRefreshLayout, if one
 * was set; all other handling of the error is left out.
 */
package com.jalletra.common.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.ui.BaseFragment;

public class CommonErrorHandler implements HttpRequest.ErrorListener{

    private BaseFragment fragment;
    private SwipeRefreshLayout refreshLayout;

    public CommonErrorHandler(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onError(HttpRequest<?> request, HttpError httpError) {
        // Without a prior setRefreshLayout call, onError does nothing.
        if(refreshLayout != null){
            refreshLayout.setRefreshing(false);
        }
    }
}

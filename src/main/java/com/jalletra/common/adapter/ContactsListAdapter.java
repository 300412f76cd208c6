package com.jalletra.common.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ModelAdapter;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contact rows (name and mobile). In edit mode each row shows a checkbox: several rows can be
 * selected, or one when single choice is on. In share mode each row has a button that shares the
 * cargo shareId with that contact. Selection is kept per row model, so it survives holder reuse.
 */
public class ContactsListAdapter extends ModelAdapter<JSONModel> {

    private HashMap<JSONModel, Boolean> mSelectionMap = new HashMap<JSONModel, Boolean>();
    private boolean mEditMode;
    private boolean isChoiceSingle;
    private boolean isShare;
    private String shareId;
    private FragmentActivity activity;

    @Override
    protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
        return new ContactViewHolder(inflater.getContext());
    }

    class ContactViewHolder implements ViewHolder<JSONModel> {
        private LinearLayout view;
        private CheckBox selectionCheckBox;
        private TextView nameTextView;
        private TextView mobileTextView;
        private Button shareButton;
        private JSONModel model;

        public ContactViewHolder(Context context) {
            view = new LinearLayout(context);
            view.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            selectionCheckBox = new CheckBox(context);
            nameTextView = new TextView(context);
            mobileTextView = new TextView(context);
            shareButton = new Button(context);
            shareButton.setText("共享");
            // Not focusable, so the list still gets row clicks.
            selectionCheckBox.setFocusable(false);
            shareButton.setFocusable(false);
            view.addView(selectionCheckBox);
            view.addView(nameTextView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            view.addView(mobileTextView);
            view.addView(shareButton);
            shareButton.setOnClickListener(shareClickListener);
        }

        @Override
        public void setModel(JSONModel model) {
            this.model = model;
            nameTextView.setText(model.getString("name"));
            mobileTextView.setText(model.getString("mobile"));
            selectionCheckBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            shareButton.setVisibility(isShare ? View.VISIBLE : View.GONE);
            // The listener is detached while the recycled box is set, so this row's state is not
            // written over another row's.
            selectionCheckBox.setOnCheckedChangeListener(null);
            selectionCheckBox.setChecked(Boolean.TRUE.equals(mSelectionMap.get(model)));
            selectionCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        @Override
        public View getView() {
            return view;
        }

        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChoiceSingle) {
                    // Single choice keeps only the last toggled row and redraws the others
                    // unchecked.
                    mSelectionMap.clear();
                    mSelectionMap.put(model, isChecked);
                    notifyDataSetChanged();
                } else {
                    mSelectionMap.put(model, isChecked);
                }
            }
        };

        private View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(model.getString("mobile"));
            }
        };
    }

    /**
     * Shares the cargo shareId with the contact of this mobile. The server's message is shown
     * either way; on success the share screen closes.
     */
    private void share(String mobile) {
        String url = ContextProvider.getBaseURL() + "/cargo/share";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, shareListener);
        req.setMethod(Request.Method.POST);
        req.addParam("id", shareId);
        req.addParam("mobile", mobile);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> shareListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            ToastUtil.showLong(data.getDesc());
            if (data.isSuccess()) {
                activity.finish();
            }
        }
    };

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setIsShare(boolean isShare) {
        this.isShare = isShare;
    }

    public void setIsDriver(boolean isDriver) {
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setIsChoiceSingle(boolean isChoiceSingle) {
        this.isChoiceSingle = isChoiceSingle;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Redraws so the checkboxes appear or disappear at once.
     */
    public void setEditModel(boolean isEditMode) {
        mEditMode = isEditMode;
        notifyDataSetChanged();
    }

    /**
     * The rows whose box is checked, in no particular order.
     */
    public ArrayList<JSONModel> getSelected() {
        ArrayList<JSONModel> selected = new ArrayList<JSONModel>();
        for (JSONModel key : mSelectionMap.keySet()) {
            if (Boolean.TRUE.equals(mSelectionMap.get(key))) {
                selected.add(key);
            }
        }
        return selected;
    }

    public void setAllSelected() {
        for (JSONModel model : getModels()) {
            mSelectionMap.put(model, true);
        }
        notifyDataSetChanged();
    }

    public void clearMap() {
        mSelectionMap.clear();
        notifyDataSetChanged();
    }
}

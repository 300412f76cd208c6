/*
 * Shows a history of sent cargo, filtered by a date range and by self cargo, shared cargo or both,
 * under a header that shows combined totals. The header's submit button checks the inputs, then
 * loadHistory posts the filters to the historytotal endpoint. Its listener stores the self and
 * share list URLs, shows the server totals and calls load(1), which requests page 1 of each chosen
 * list into the same adapter. Later pages come through pageControl, so they reuse the stored URLs
 * and flags. An edit mode lets the user select rows and replace the header totals with the sums of
 * the selected rows.
 */
package com.jalletra.cargomanager.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.Binder;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.ModelAdapter;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;
import com.android.volley.Request;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.HistoryCargoSendAdapter;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;

@Layout(id = R.layout.fragment_history_cargo_send)
public class HistoryCargoSendFragment extends ViewController {

    @Binding(id = R.id.listview)
    private ListView mListView;
    @Binding(id = R.id.submit_all_button)
    private TextView submit_all_button;

    private Binder binder = new Binder();
    /**
     * One adapter serves both the self and share list results, the edit-mode selection and the
     * paging callbacks.
     */
    private HistoryCargoSendAdapter mAdapter = new HistoryCargoSendAdapter();

    String etime;
    String stime;
    // header
    TextView startTime;
    TextView endTime;
    TextView selfContent;
    TextView allSelect;

    TextView cancelButton;
    TextView selfSum;
    TextView submitButton;

    /**
     * Set through setActivity and used for the date dialogs and for starting the detail screen, so
     * it must be set before any header click is handled.
     */
    FragmentActivity activity;
    CheckBox selfCargo;
    CheckBox shareCargo;

    @OnClick(id = R.id.submit_all_button)
    private View.OnClickListener submitSumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSelectedSum();
            mAdapter.setEditModel(false);
            selfSum.setVisibility(View.VISIBLE);
            allSelect.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            submit_all_button.setVisibility(View.GONE);
            mAdapter.clearMap();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(activity, ContainerActivity.class);
            intent.putExtra("viewControllerClass", HistoryCargoSendDetailFragment.class);
            // The header view takes list position 0, so the header count is subtracted: with one
            // header, tapping position 3 opens adapter item 2. Appending "" turns a null
            // detail_url into the text "null" rather than a null extra.
            intent.putExtra("key.history.detail.rul",
                    mAdapter.getItem(position - mListView.getHeaderViewsCount()).getString("detail_url") + "");
            activity.startActivity(intent);
        }
    };

    /**
     * Maps a checked radio id to the two flags so that exactly one of them is "y". Any other id
     * leaves both flags as they were.
     */
    RadioGroup.OnCheckedChangeListener selectTypeCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
            case R.id.self_cargo:
                isself = "y";
                isshare = "n";
                break;
            case R.id.share_cargo:
                isself = "n";
                isshare = "y";
                break;

            default:
                break;
            }
        }

    };

    /**
     * The flags are the strings "y" or "n". They are sent as request params and tested by load.
     * Submit rejects the case where both are "n". type is always "send".
     */
    String type = "send";
    String isself = "n";
    String isshare = "n";

    private HttpRequest.ResultListener<ModelResult<JSONModel>> historyTotalListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {

                // These URLs must be stored before load(1), because loadSelf, loadShare and every
                // later page request read them.
                urlSelfList = data.getModel().getString("self_list");
                urlShareList = data.getModel().getString("share_list");

                // Server totals for the whole query replace any totals shown before.
                selfContent.setText(htmlString(
                        data.getModel().getString("load_weight"), data.getModel().getString("vehicle")));

                load(1);
            } else {
                // On failure, hands the result to ErrorHandler with SplashFragment as its target
                // and also shows the description in a toast.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(HistoryCargoSendFragment.this, data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    @Override
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onConfigureView() {
        binder.bindView(this, getView());
        View headerView = LayoutInflater.from(ContextProvider.getContext()).inflate(R.layout.header_history_cargo_send,
                null);
        initHeader(headerView);

        mListView.addHeaderView(headerView);
        mListView.setAdapter(mAdapter);
        mAdapter.setPageControl(pageControl);

        mListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The header views come from the inflated header layout rather than from binder, so they are
     * looked up here one by one and get their listeners here.
     */
    private void initHeader(View view) {
        startTime = (TextView) view.findViewById(R.id.start_time);
        endTime = (TextView) view.findViewById(R.id.end_time);
        selfContent = (TextView) view.findViewById(R.id.self_content);
        allSelect = (TextView) view.findViewById(R.id.all_select);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        selfSum = (TextView) view.findViewById(R.id.self_sum);
        submitButton = (TextView) view.findViewById(R.id.submit_button);
        selfCargo = (CheckBox) view.findViewById(R.id.self_cargo);
        shareCargo = (CheckBox) view.findViewById(R.id.share_cargo);

        view.findViewById(R.id.start_time_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Process to get Current Date
                final Calendar c = Calendar.getInstance();

                // The dialog opens on today's date. monthOfYear is zero-based, so it is shifted by
                // one: picking the third month gives 2, which is written as "3". The text has no
                // zero padding, for example year-3-5, and loadHistory sends it unchanged as stime.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                startTime.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                            }
                        }, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        view.findViewById(R.id.end_time_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Process to get Current Date
                final Calendar c = Calendar.getInstance();

                // Same as the start date picker, but it fills endTime, which loadHistory sends as
                // etime.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                endTime.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                            }
                        }, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks the start date, then the end date, then that at least one cargo type is
                // chosen. The first failing check shows a toast and stops the submit.
                if (TextUtils.isEmpty(startTime.getText().toString())) {
                    ToastUtil.showShort("请输入开始日期");
                } else if (TextUtils.isEmpty(endTime.getText().toString())) {
                    ToastUtil.showShort("请输入截止日期");
                } else if ("n".equals(isself) && "n".equals(isshare)) {
                    ToastUtil.showShort("请选择您要查询的订单类型");
                } else {
                    // Leaves edit mode and clears both the selection and the old rows before
                    // loading, so that the new results do not mix with the previous query.
                    mAdapter.setEditModel(false);
                    selfSum.setVisibility(View.VISIBLE);
                    allSelect.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    submit_all_button.setVisibility(View.GONE);
                    mAdapter.clearMap();
                    mAdapter.clear();
                    loadHistory();
                }
            }
        });

        selfSum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Enters edit mode by flipping the adapter's current mode, then swaps the summary
                // button for the select-all, cancel and submit controls.
                boolean isEditMode = mAdapter.isEditMode();
                mAdapter.setEditModel(!isEditMode);
                selfSum.setVisibility(View.GONE);
                allSelect.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                submit_all_button.setVisibility(View.VISIBLE);
            }
        });

        allSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapter.setAllSelected();
            }
        });

        // Leaves edit mode and clears the selection without recomputing anything, so the header
        // keeps whichever totals were last set.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isEditMode = mAdapter.isEditMode();
                mAdapter.setEditModel(!isEditMode);
                selfSum.setVisibility(View.VISIBLE);
                allSelect.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                submit_all_button.setVisibility(View.GONE);
                mAdapter.clearMap();
            }
        });

        // The two checkboxes set their flags independently. When both are checked, both are "y"
        // and load fetches both lists.
        selfCargo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isself = "y";
                } else {
                    isself = "n";
                }
            }
        });
        shareCargo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isshare = "y";
                } else {
                    isshare = "n";
                }
            }
        });
    }

    /**
     * Both URLs are null until the first successful historytotal response.
     */
    String urlSelfList;
    String urlShareList;

    /**
     * Adds up load_weight as a float and vehicle as an int over the selected rows. For example,
     * rows with 12.5 and 7.5 tonnes and 1 and 2 vehicles give "20.0" and "3". Float.valueOf throws
     * if a row's load_weight is not numeric text.
     */
    private void showSelectedSum() {
        ArrayList<JSONModel> selected = mAdapter.getSelected();
        int size = selected.size();
        float load_weight = 0;
        int vehicle = 0;
        for (int i = 0; i < size; i++) {
            load_weight += Float.valueOf(selected.get(i).getString("load_weight"));
            vehicle += selected.get(i).getInt("vehicle");
        }
        selfContent.setText(htmlString(load_weight + "", vehicle + ""));
    }

    private void loadHistory() {
        // POSTs the type, both header date texts and the two flags. The response is parsed as one
        // model and handled by historyTotalListener.
        String url = ContextProvider.getBaseURL() + "/cargo/historytotal";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, historyTotalListener);
        req.setMethod(Request.Method.POST);
        req.addParam("type", type);
        req.addParam("stime", startTime.getText().toString());
        req.addParam("etime", endTime.getText().toString());
        req.addParam("isself", isself);
        req.addParam("isshare", isshare);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * Sends zero, one or two requests for the same page number. Both use historycargoListener, so
     * their responses reach the adapter in whatever order they arrive.
     */
    private void load(int page) {
        if ("y".equals(isself)) {
            loadSelf(page);
        }
        if ("y".equals(isshare)) {
            loadShare(page);
        }
    }

    private void loadSelf(int page) {
        // Requests 8 rows per page. The page number is attached to the request, and network errors
        // only show a toast.
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(urlSelfList, historycargoListener);
        req.addParam("page", page + "");
        req.addParam("pagenum", "8");
        req.setErrorListener(new HttpRequest.ErrorListener() {

            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
            }
        });

        req.setAttachment(page);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private void loadShare(int page) {
        // Same as loadSelf, but it reads from urlShareList.
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(urlShareList, historycargoListener);
        req.addParam("page", page + "");
        req.addParam("pagenum", "8");
        req.setErrorListener(new HttpRequest.ErrorListener() {

            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
            }
        });

        req.setAttachment(page);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * Every successful page from either list goes to mAdapter.setData. Failures go through the
     * same handling as in historyTotalListener.
     */
    private HttpRequest.ResultListener<ListResult<JSONModel>> historycargoListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {

        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
            if (data.isSuccess()) {
                mAdapter.setData(data);
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(HistoryCargoSendFragment.this, data);
                ToastUtil.showLong(data.getDesc());

            }
        }
    };

    /**
     * The adapter calls onLoadPage for more rows. load then uses the flags and URLs from the last
     * query.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {

        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };

    /**
     * Inserts both values, unformatted, into red-coloured spans. fromHtml treats the "\n"
     * characters as whitespace, so they do not start new lines.
     */
    private Spanned htmlString(String loadWeight, String vehicle) {
        return Html.fromHtml("<font color='#1c1c1c'>综合统计：\n</font><font color='#797979'> \n 发货量</font> <font color='#FF432F'>  "
                + loadWeight + "  </font><font color='#797979'>吨，发货车数</font><font color='#FF432F'>  " + vehicle
                + "  </font><font color='#797979'>辆</font>");

    }
}

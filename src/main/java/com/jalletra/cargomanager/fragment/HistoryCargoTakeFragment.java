/*
 * Shows the cargo-take history: a list header holds the date range, two type checkboxes and a
 * summary line, and the list below it shows history rows. Submitting the header first POSTs the
 * totals query. Its response fills the summary and supplies the self and share list URLs, and only
 * then does load(1) request the first list page; later pages are requested through the adapter's
 * page control. A separate edit mode lets the user select rows, after which the summary is
 * recomputed from the selected rows alone. The isself and isshare flags are shared by the checkbox
 * listeners, the submit check, the totals query and load.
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
import com.jalletra.cargomanager.adapter.HistoryCargoTakeAdapter;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.Format;
import com.jalletra.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;

@Layout(id = R.layout.fragment_history_cargo_send)
public class HistoryCargoTakeFragment extends ViewController {

	/**
	 * Set through setActivity; the date pickers and the detail-screen launch both use it, so it
	 * must be set before the user clicks.
	 */
	FragmentActivity activity;
	@Binding(id = R.id.listview)
	private ListView mListView;
	TextView startTime;
	TextView endTime;
	TextView selfContent;
	TextView selfSum, allSelect, cancelButton;
	CheckBox selfCargo, shareCargo;
	TextView submitButton;
	@Binding(id = R.id.submit_all_button)
	private TextView submit_all_button;
	private Binder binder = new Binder();
	private HistoryCargoTakeAdapter mAdapter = new HistoryCargoTakeAdapter();

	/**
	 * Ends selection mode. It sums the selected rows into the summary first, while the selection
	 * still exists, then leaves edit mode, restores the header buttons and clears the selection
	 * map.
	 */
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

	@Override
	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onConfigureView() {
		// Bind first so mListView and submit_all_button are set before they are used below and in
		// the header's click listeners.
		binder.bindView(this, getView());

		// The header is added before setAdapter, which older Android versions require for ListView
		// headers; it takes position 0, which the item click listener offsets away.
		View headerView = LayoutInflater.from(ContextProvider.getContext())
				.inflate(R.layout.header_history_cargo_take, null);
		initHeader(headerView);
		mListView.addHeaderView(headerView);

		mListView.setAdapter(mAdapter);
		// pageControl is a field initializer, so it is already assigned here; the adapter calls it
		// back to request further pages through load.
		mAdapter.setPageControl(pageControl);
		mListView.setOnItemClickListener(itemClickListener);

	}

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

		// 开始时间dialog弹出 start

		view.findViewById(R.id.start_time_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog opens on today's date; the chosen date overwrites the start
						// text, which loadHistory later sends unchanged as stime.
						Calendar c = Calendar.getInstance();
						new DatePickerDialog(activity,

						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								// DatePicker months are zero-based, so month index 2 becomes 3;
								// nothing is zero-padded, so day 5 of that month in year Y reads
								// Y-3-5.
								startTime.setText(year + "-" + (monthOfYear + 1)
										+ "-" + dayOfMonth);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
								.get(Calendar.DAY_OF_MONTH)).show();
					}
				});

		// 开始时间dialog弹出 end

		// 结束时间dialog弹出 start

		view.findViewById(R.id.end_time_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Calendar c = Calendar.getInstance();
						new DatePickerDialog(activity,

						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								endTime.setText(year + "-" + (monthOfYear + 1)
										+ "-" + dayOfMonth);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
								.get(Calendar.DAY_OF_MONTH)).show();
					}
				});

		// 结束时间dialog弹出 end

		// 提交查询记录
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: start date, end date, then at
				// least one type. Both flags start as n, so a header with dates but no box ticked
				// is rejected.
				if (TextUtils.isEmpty(startTime.getText().toString())) {
					ToastUtil.showShort("请输入开始日期");
				} else if (TextUtils.isEmpty(endTime.getText().toString())) {
					ToastUtil.showShort("请输入截止日期");
				} else if ("n".equals(isself) && "n".equals(isshare)) {
					ToastUtil.showShort("请选择您要查询的订单类型");
				} else {
					// This only requests the totals. The list requests start from
					// historyTotalListener once the totals arrive, because the list URLs come from
					// that response.
					loadHistory();
					// These run right after dispatch, before the totals arrive, so the old rows
					// and any selection are gone and edit mode is off while the new query is
					// pending.
					mAdapter.setEditModel(false);
					selfSum.setVisibility(View.VISIBLE);
					allSelect.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					submit_all_button.setVisibility(View.GONE);
					mAdapter.clearMap();
					mAdapter.clear();
				}

			}
		});

		selfSum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the adapter's edit mode and swaps the summary button for the select-all,
				// cancel and submit-selection buttons.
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

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel toggles edit mode back and drops the selection without recomputing, so
				// the summary keeps whatever it last showed.
				boolean isEditMode = mAdapter.isEditMode();
				mAdapter.setEditModel(!isEditMode);

				selfSum.setVisibility(View.VISIBLE);
				allSelect.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				submit_all_button.setVisibility(View.GONE);
				mAdapter.clearMap();

			}
		});
		// 自己货源选择框
		selfCargo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The flags are the strings y and n rather than booleans because they are sent as
				// request parameters and compared by load.
				if (isChecked) {
					isself = "y";
				} else {
					isself = "n";
				}
			}
		});

		shareCargo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					isshare = "y";
				} else {
					isshare = "n";
				}

			}
		});

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens the detail screen inside ContainerActivity, passing the controller class to
			// show and the row's detail_url.
			Intent intent = new Intent(activity, ContainerActivity.class);
			intent.putExtra("viewControllerClass",
					HistoryCargoTakeDetailFragment.class);
			// Positions count the header, so with one header a tap on the first data row gives
			// position 1 and item 0. Prefixing the empty string turns a null detail_url into the
			// text null rather than a null extra.
			intent.putExtra(
					"key.history.detail.rul",
					"" + mAdapter.getItem(position - mListView.getHeaderViewsCount()).getString("detail_url"));

			activity.startActivity(intent);
		}
	};

	// 自己货源、分享货源选择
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
	 * Fixed to take on this screen and sent as the type parameter of the totals query.
	 */
	String type = "take";
	/**
	 * Both types start unselected. urlSelfList and urlShareList stay null until a successful
	 * totals response, and load(1) is only called from that response.
	 */
	String stime, etime, isself = "n", isshare = "n", urlSelfList,
			urlShareList;

	private HttpRequest.ResultListener<ModelResult<JSONModel>> historyTotalListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {
			if (data.isSuccess()) {

				urlSelfList = data.getModel().getString("self_list");
				urlShareList = data.getModel().getString("share_list");
				// Loss is unload minus load, so unloading 98.5 against 100 loaded gives -1.5;
				// weight text that is not a number makes Float.valueOf throw.
				float loss_weight = Float.valueOf(data.getModel().getString(
						"unload_weight"))
						- Float.valueOf(data.getModel()
								.getString("load_weight"));

				selfContent
						.setText(htmlString(
								data.getModel().getString("load_weight"), data
										.getModel().getString("unload_weight"),
								data.getModel().getString("vehicle"), ""
										+ Format.format(loss_weight), data
										.getModel().getString(
												"transport_total")));

				// The first page is requested only here, once the list URLs are known.
				load(1);

			} else {
				// On failure the error goes to ErrorHandler with SplashFragment as its splash
				// screen, and the server's description is also toasted.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(HistoryCargoTakeFragment.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	/**
	 * Sends the date texts exactly as shown in the header, plus the two type flags, as POST
	 * parameters; the reply is parsed into one model for historyTotalListener.
	 */
	private void loadHistory() {
		String url = ContextProvider.getBaseURL() + "/cargo/historytotal";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
				url, historyTotalListener);
		req.setMethod(Request.Method.POST);

		req.addParam("type", type);
		req.addParam("stime", startTime.getText().toString());
		req.addParam("etime", endTime.getText().toString());
		req.addParam("isself", isself);
		req.addParam("isshare", isshare);

		req.setParser(new JSONModelParser());

		VolleyDispatcher.getInstance().dispatch(req);

	}

	private HttpRequest.ResultListener<ListResult<JSONModel>> historycargoListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request,
				ListResult<JSONModel> data) {
			// Self and share requests both report here, so when both types are chosen each reply
			// is passed to setData separately, in whatever order they arrive.
			if (data.isSuccess()) {

				mAdapter.setData(data);

			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(HistoryCargoTakeFragment.this, data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	/**
	 * Requests the given page from each selected list. With both flags y two requests go out; with
	 * neither, nothing is requested.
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

		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
				urlSelfList, historycargoListener);

		// Eight rows per page; the page number is also attached to the request.
		req.addParam("page", String.valueOf(page));
		req.addParam("pagenum", "8");

		// An HttpError only shows a toast and leaves the list as it is.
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
	 * Same request as loadSelf, but against urlShareList.
	 */
	private void loadShare(int page) {

		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
				urlShareList, historycargoListener);

		req.addParam("page", String.valueOf(page));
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

	private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {

		@Override
		public void onLoadPage(int page) {
			load(page);
		}
	};

	private Spanned htmlString(String loadWeight, String unloadWeight, String vehicle, String lossWeight,
			String transportTotal) {
		// Html.fromHtml treats the newline characters as ordinary whitespace, so the figures flow
		// as one paragraph; the values are inserted as given, without escaping.
		return Html
				.fromHtml("<font color='#1c1c1c'>综合统计：\n</font>"

						+ "<font color='#797979'> \n 发货量</font> <font color='#FF432F'>  "
						+ loadWeight
						+ "  </font>"
						+

						"<font color='#797979'> \n 卸货量</font> <font color='#FF432F'>  "
						+ unloadWeight
						+ "  </font>"
						+

						"<font color='#797979'>吨，卸货货车数</font>"
						+ "<font color='#FF432F'>  " + vehicle + "  </font>"
						+

						"<font color='#797979'>辆，盈亏</font>"
						+ "<font color='#FF432F'>  " + lossWeight + "  </font>"
						+

						"<font color='#797979'>吨，运费</font>"
						+ "<font color='#FF432F'>  " + transportTotal + "  </font>"
						+

						"<font color='#797979'>元；</font>");
	}

	/**
	 * Recomputes the summary from the rows selected in edit mode instead of the server totals;
	 * with nothing selected, every figure is zero.
	 */
	private void showSelectedSum() {
		ArrayList<JSONModel> selected = mAdapter.getSelected();

		int size = selected.size();

		float load_weight = 0f;
		float unload_weight = 0f;
		float transport_total = 0f;
		int vehicle = 0;

		// Example: rows with load 10 and 12, unload 9.5 and 12 and vehicles 1 and 2 give load 22,
		// unload 21.5, loss -0.5 and 3 vehicles. The float sums print with a decimal point, as in
		// 22.0, while loss goes through Format.format as in the server-total path.
		for (int i = 0; i < size; i++) {
			load_weight += Float
					.valueOf(selected.get(i).getString("load_weight"));
			unload_weight += Float.valueOf(selected.get(i).getString(
					"unload_weight"));
			transport_total += Float.valueOf(selected.get(i).getString(
					"transport_total"));
			vehicle += selected.get(i).getInt("vehicle");
		}

		float loss_weight = unload_weight - load_weight;
		selfContent.setText(htmlString(load_weight + "", unload_weight + "",
				vehicle + "", "" + Format.format(loss_weight), transport_total + ""));

	}

}

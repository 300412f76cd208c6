/*
 * Full-screen notice that a driver rejected the loading or unloading weight entered for a cargo
 * order. The cargo id and the loading/unloading flag come from the host activity's intent extras.
 * The text shows the id in red, followed by the matching wording. OK opens
 * CargoManagementDetailEditFragment in ContainerActivity for the same id and finishes the current
 * activity.
 */
package com.jalletra.cargomanager.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.alverel.ui.BaseFragment;
import com.alverel.ui.Binding;
import com.alverel.ui.Layout;
import com.alverel.ui.OnClick;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragment;
import com.jalletra.common.ui.ContainerActivity;

/**
 * 重量不符提示
 */
@Layout(id = R.layout.fragment_cargo_load_number_denied)
public class CargoLoadErrorDialog extends BaseFragment {
	
	/**
	 * Intent extra keys that the caller must set on the activity that hosts this fragment.
	 */
	public static final String KEY_ID = "id"; 
	public static final String KEY_IS_LOAD = "isLoad"; 
	
	private String id;
	/**
	 * Defaults to true, so a missing extra produces the loading-weight (发货) wording.
	 */
	private boolean isLoad = true;
	
	@Binding(id = R.id.content_text_view)
	private TextView contentTextView;

	@OnClick(id = R.id.okay_button)
	View.OnClickListener okayButtonListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ContainerActivity.class);
			// ContainerActivity receives the fragment class to show plus the cargo id under
			// "key.cargo.id".
			intent.putExtra("viewControllerClass", CargoManagementDetailEditFragment.class);
			intent.putExtra("key.cargo.id", id);
			startActivity(intent);
			// Finishing the host activity means Back from the edit screen does not return to this
			// notice.
			getActivity().finish();
		}
	};
	
	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		id = activity.getIntent().getStringExtra(KEY_ID);
		isLoad = activity.getIntent().getBooleanExtra(KEY_IS_LOAD, true);
	}
	
	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		showContent();
		hideActionBar();
		// The id is read again here, so it is available when the text is built even if
		// onActivityCreated's value was overwritten.
		id = getActivity().getIntent().getStringExtra(KEY_ID);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("您的货单");
		int spanStart = ssb.length();
		ssb.append("(");
		ssb.append(id);
		// isLoad chooses between the loading-weight (发货) and unloading-weight (卸货) rejection
		// wording; only the id before it is coloured.
		if  (isLoad) {
			ssb.append(")发货重量，已被司机驳回，请重新填写！");
		} else {
			ssb.append(")卸货重量，已被司机驳回，请重新填写！");
		}
		// The red span covers "(" plus the id. Example: "您的货单" is 4 chars, so spanStart = 4; with id "123"
		// the span covers 4..8, i.e. "(123".
		ssb.setSpan(new ForegroundColorSpan(Color.RED), spanStart, spanStart+id.length()+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		contentTextView.setText(ssb);
	}

}

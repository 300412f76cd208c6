/*
 * Builds the personal center list: a user header row first, then one row per item in the supplied
 * list. The header shows the current user's avatar, name, phone and verification state. Item rows
 * show a name, icon and optional content text, or a divider line when the item is a spacer. Every
 * row is inflated fresh on each getView call, and the avatar click listener is read when the
 * header is built, so it must be set beforehand to take effect.
 */
package com.jalletra.cargomanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverel.http.util.ImageLoader;
import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.UpdateProductFragment;
import com.jalletra.common.model.Validation;
import com.jalletra.common.models.itmes.PersonalCenterItems;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class PersonalCenterAdapter extends BaseAdapter {

	
	/**
	 * Values returned by getItemViewType; only 0 and 1 are produced, matching getViewTypeCount of
	 * 2.
	 */
	private static final int ITEM_TYPE_USER = 0;
	private static final int ITEM_TYPE_LIST = 1;
	private static final int ITEM_TYPE_CALL_CUSTOMER = 4;

	private ArrayList<PersonalCenterItems> mList;
	private Context mContext;

	public PersonalCenterAdapter(Context context, ArrayList<PersonalCenterItems> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		// One extra slot for the header, so three items give a count of 4; with a null list only
		// the header is shown.
		return mList == null ? 1 : mList.size() + 1;

	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item objects; getView reads the list directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the header and every other position is an item row.
		return position == 0 ? ITEM_TYPE_USER : ITEM_TYPE_LIST;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and a new view is inflated every call, so no recycled state
		// carries between rows.
		LayoutInflater inflate = LayoutInflater.from(mContext);
		switch (getItemViewType(position)) {
		case ITEM_TYPE_USER:
			convertView = inflate.inflate(R.layout.item_userinfo, null);

			configUserInfo(convertView);
			break;
		case ITEM_TYPE_LIST:
			// Shift by one for the header: position 1 reads list index 0.
			PersonalCenterItems items = mList.get(position - 1);
			if (!items.isSpace) {
				convertView = inflate.inflate(R.layout.item_personal_center, null);

				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView content = (TextView) convertView.findViewById(R.id.content);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

				name.setText(items.name);

				if (!TextUtils.isEmpty(items.content)) {
					content.setVisibility(View.VISIBLE);
					content.setText(items.content);

					// Only rows with content text get this listener, which opens the container
					// activity with UpdateProductFragment.
					content.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, FragmentContainerActivity.class);
							intent.putExtra("key.FragmentClass", UpdateProductFragment.class);
							mContext.startActivity(intent);
						}
					});
				} else {
					content.setVisibility(View.GONE);
				}

				icon.setImageResource(items.iconImage);

			} else {
				convertView = inflate.inflate(R.layout.item_line, null);
			}

			break;

		default:
			break;
		}

		return convertView;
	}

	
	/**
	 * Null until setAvatarOnClickListener is called; a header built before then gets no listener
	 * until it is rebuilt.
	 */
	private View.OnClickListener avatarOnClickListener;
	
	
	private void configUserInfo(View convertView) {
		
		UserModel userModel = UserManager.getInstance().getCurrentUser();
		convertView.findViewById(R.id.avatar).setOnClickListener(avatarOnClickListener);
		TextView userName = (TextView) convertView.findViewById(R.id.name);
		CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
		TextView mobile = (TextView) convertView.findViewById(R.id.mobile);
		TextView validation = (TextView) convertView.findViewById(R.id.validation);
		
		String avatarUrl = userModel.getAvatar();
		ImageLoader.load(avatarUrl, avatar, R.drawable.default_avatar, R.drawable.default_avatar);
		
		userName.setText(userModel.getName());
		// An empty name falls back to a placeholder label.
		if(TextUtils.isEmpty(userModel.getName())) {
			userName.setText("姓名");
		}
		mobile.setText(userModel.getPhone());
		// Only a status equal to Validation.STATUS_PASSED counts as verified; any other value gets
		// the red unverified label and icon.
		if(UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") == Validation.STATUS_PASSED) {
			validation.setText("  已实名认证");
			validation.setTextColor(mContext.getResources().getColor(R.color.green));
			validation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_validation_hilight, 0, 0, 0);
		} else {
			validation.setText("  未实名认证");
			validation.setTextColor(mContext.getResources().getColor(R.color.red));
			validation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_validation_normal, 0, 0, 0);
		}
	}

	public void setAvatarOnClickListener(View.OnClickListener avatarOnClickListener) {
		this.avatarOnClickListener = avatarOnClickListener;
	}

	

}

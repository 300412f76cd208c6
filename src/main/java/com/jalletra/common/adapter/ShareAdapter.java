package com.jalletra.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletra.common.models.itmes.PersonalCenterItems;

import java.util.ArrayList;

import meituobang.com.common.R;

/**
 * Rows of the invite list, drawn like the personal center rows without its user header: position
 * n shows mList item n, and a spacer item draws only a divider line.
 */
public class ShareAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PersonalCenterItems> mList;

	public ShareAdapter(Context context, ArrayList<PersonalCenterItems> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflate = LayoutInflater.from(mContext);
		PersonalCenterItems items = mList.get(position);
		if (items.isSpace) {
			return inflate.inflate(R.layout.item_line, null);
		}
		convertView = inflate.inflate(R.layout.item_personal_center, null);
		((TextView) convertView.findViewById(R.id.name)).setText(items.name);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(items.iconImage);
		return convertView;
	}
}

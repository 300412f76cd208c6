package com.jalletra.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalletra.common.models.itmes.SettingItems;

import java.util.ArrayList;

import meituobang.com.common.R;

/**
 * Rows of the settings list. SettingFragment switches on the positions, so the order here must
 * stay: 0 clear cache, 1 feedback, 2 check version, 3 about. No spacer row comes first.
 */
public class SettingAdapter extends BaseAdapter {

	private ArrayList<SettingItems> mList = new ArrayList<SettingItems>();

	public SettingAdapter() {
		mList.add(new SettingItems("清理缓存", 0, ""));
		mList.add(new SettingItems("意见反馈", 0, ""));
		mList.add(new SettingItems("检查更新", 0, ""));
		mList.add(new SettingItems("关于我们", 0, ""));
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
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_center, null);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(mList.get(position).name);
		return convertView;
	}
}

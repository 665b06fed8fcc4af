package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdelia.customerservice.R;

import java.util.List;

/**
 * 头像下拉列表，每项是一个头像图片资源
 */
public class SpinnerPicItemAdapter extends BaseAdapter {

	private Context context;
	private List<Integer> picList;

	public SpinnerPicItemAdapter(Context context, List<Integer> picList) {
		this.context = context;
		this.picList = picList;
	}

	@Override
	public int getCount() {
		return picList.size();
	}

	@Override
	public Object getItem(int position) {
		return picList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.spinner_pic_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_pic);
		imageView.setImageResource(picList.get(position));
		return convertView;
	}
}

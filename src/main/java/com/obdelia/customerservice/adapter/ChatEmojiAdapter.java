package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.bean.ChatEmoji;

import java.util.List;

/**
 * 表情面板一页的表情格子，负ID的格子是删除键
 */
public class ChatEmojiAdapter extends BaseAdapter {

	private List<ChatEmoji> data;
	private LayoutInflater inflater;

	public ChatEmojiAdapter(Context context, List<ChatEmoji> list) {
		this.inflater = LayoutInflater.from(context);
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_face, null);
		}
		ImageView iv_face = (ImageView) convertView.findViewById(R.id.item_iv_face);
		ChatEmoji emoji = data.get(position);
		if (emoji.getId() < 0) {
			iv_face.setImageResource(R.drawable.del_btn_nor);
		} else {
			iv_face.setImageResource(emoji.getId());
		}
		return convertView;
	}
}

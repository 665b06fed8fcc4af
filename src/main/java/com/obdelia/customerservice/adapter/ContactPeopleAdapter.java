/*
 * Shows ContactsPeople rows with the real name, an unread badge and an avatar. The avatar is read
 * from the "caise/" assets folder when getStateOnLine is "1" and from "heise/" otherwise, using
 * getCoding as the file name. If that file cannot be opened, "mr.jpg" in the same folder is used.
 * A coding of "000" sets a background drawable instead and opens no stream.
 */
package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ContactPeopleAdapter extends BaseAdapter{
	private Context context;
	List<ContactsPeople> list;
	public ContactPeopleAdapter(Context context,List<ContactsPeople> list){
		this.context = context;
		this.list = list;
		
	}

	@Override
	public int getCount() {
		
		// Both sides of the conditional yield the list size, so an empty list gives 0; a null list
		// throws.
		return list.size()==0? 0:list.size();
	}

	/**
	 * Replaces the list reference only; the caller must call notifyDataSetChanged.
	 */
	public void setList(List<ContactsPeople> list) {
		this.list = list;
	}

	@Override
	public ContactsPeople getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if(convertView==null){
				
				holder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(R.layout.ab_activity_main_item, null);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.noReadMsgCount = (TextView) convertView.findViewById(R.id.msgcount);
				holder.imageZailianId=(ImageView) convertView.findViewById(R.id.imageZailianId);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The unread count is compared as text. "0" hides the badge with INVISIBLE, which
			// keeps its space. Any other value shows the badge with empty text.
			if(this.list.get(position).getNoReadMsgCount().equals("0")){
				holder.noReadMsgCount.setVisibility(View.INVISIBLE);
			}else{
				holder.noReadMsgCount.setVisibility(View.VISIBLE);
				holder.noReadMsgCount.setText("");
			}
			
			holder.userName.setText(list.get(position).getRealName());
		if(this.getItem(position).getStateOnLine().equals("1")){
			InputStream is = null;
			try {
				if(!this.getItem(position).getCoding().equals("000")){
					is = context.getAssets().open("caise/"+this.getItem(position).getCoding()+".jpg");
				}else{
					holder.imageZailianId.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.liaxiren));
				}
			} catch (IOException e) {
				// If the named asset cannot be opened, this folder's mr.jpg is tried; if that also
				// fails the stream stays null and the image is cleared.
				e.printStackTrace();
				try {
					is = this.context.getAssets().open("caise/mr.jpg");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			Bitmap  bmp = BitmapFactory.decodeStream(is); 
			// The stream is closed after decoding whichever branch opened it.
			FileUtils.closeQuietly(is);
			holder.imageZailianId.setImageBitmap(bmp);
		}else{
			InputStream is = null;
			try {
				if(!this.getItem(position).getCoding().equals("000")){
					is = context.getAssets().open("heise/"+this.getItem(position).getCoding()+".jpg");
				}else{
					
					holder.imageZailianId.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.liaxirenheis));
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					is = this.context.getAssets().open("heise/mr.jpg");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			Bitmap  bmp = BitmapFactory.decodeStream(is); 
			FileUtils.closeQuietly(is);
			holder.imageZailianId.setImageBitmap(bmp);
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	class ViewHolder {
		private TextView userName;
		private TextView noReadMsgCount;
		private ImageView imageZailianId;
	}
	
}

/*
 * Shows contacts found by a search with the real name and an avatar decoded from a JPEG in assets.
 * The folder is "caise/" when getStateOnLine is "1" and "heise/" otherwise, with getCoding as the
 * file name and "mr.jpg" as the fallback. A coding of "000" sets a background drawable and leaves
 * the decoded image null. addList appends further results into the same list and redraws.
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

public class FindContactsPeopleAdapter extends BaseAdapter{
	private Context context;
	List<ContactsPeople> listContactsPeoples;
	
	public FindContactsPeopleAdapter(Context context,
			List<ContactsPeople> listContactsPeoples) {
		super();
		this.context = context;
		this.listContactsPeoples = listContactsPeoples;
	}

	@Override
	public int getCount() {
		
		// A null or empty list both count as 0 rows.
		return  this.listContactsPeoples==null||this.listContactsPeoples.size()==0 ? 0 :listContactsPeoples.size() ;
	}
	/**
	 * Adds into the list object passed to the constructor, then notifies so the ListView redraws.
	 */
	public void addList(List<ContactsPeople> l){
		this.listContactsPeoples.addAll(l);
		this.notifyDataSetChanged();
	}
	@Override
	public ContactsPeople getItem(int position) {
		
		return this.listContactsPeoples.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.contacts_item, null);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.imageZailian=(ImageView) convertView.findViewById(R.id.imageZailianId);
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.userName.setText(this.getItem(position).getRealName());
		
		
        InputStream is = null; 
		if(this.getItem(position).getStateOnLine().equals("1")){
			try {
				if(!this.getItem(position).getCoding().equals("000")){
					is = this.context.getAssets().open("caise/"+this.getItem(position).getCoding()+".jpg");
				}else{
					// No stream is opened here, so the decode below gets null and clears the
					// foreground, leaving this background visible.
					holder.imageZailian.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.liaxiren));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only reached when the named asset could not be opened, so is is still null
				// before this fallback.
				try {
					is = this.context.getAssets().open("caise/mr.jpg");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			// Decoding sits outside the try, so a row whose assets both failed gets a null bitmap
			// and shows no image.
			Bitmap  bmp = BitmapFactory.decodeStream(is); 
				  holder.imageZailian.setImageBitmap(bmp);
		}else{
			try {
				if(!this.getItem(position).getCoding().equals("000")){
					is = this.context.getAssets().open("heise/"+this.getItem(position).getCoding()+".jpg");
				}else{
					holder.imageZailian.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.liaxirenheis));
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					is= this.context.getAssets().open("heise/mr.jpg");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			Bitmap  bmp = BitmapFactory.decodeStream(is); 
			holder.imageZailian.setImageBitmap(bmp);
  	  			
		}
		// At most one stream was opened for the row, and is is null for coding "000".
		FileUtils.closeQuietly(is);
		return convertView;
	}
	

	class ViewHolder {
		private TextView userName;
		private ImageView imageZailian;
	}
}

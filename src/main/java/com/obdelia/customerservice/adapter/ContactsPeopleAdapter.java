/*
 * Shows contacts with the real name and an avatar decoded from a JPEG in assets. The folder is
 * "caise/" when getStateOnLine is "1" and "heise/" otherwise, with getCoding as the file name and
 * "mr.jpg" as the fallback when that file cannot be opened. A coding of "000" instead clears the
 * image and sets a background drawable. addList appends rows and redraws the list.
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
import java.util.ArrayList;
import java.util.List;

public class ContactsPeopleAdapter extends BaseAdapter{
	
	private Context context;
	/**
	 * The initial empty list is replaced by the constructor argument, so addList writes into the
	 * caller's own list object.
	 */
	List<ContactsPeople> listContactsPeoples = new ArrayList<ContactsPeople>();
	
	public ContactsPeopleAdapter(Context context,List<ContactsPeople> listContactsPeoples){
		this.context = context;
		this.listContactsPeoples = listContactsPeoples;
		
	}

	@Override
	public int getCount() {
		
		return this.listContactsPeoples.size();
	}


	@Override
	public ContactsPeople getItem(int position) {
		
		return this.listContactsPeoples.get(position);
	}
    /**
     * Appends to the held list and calls notifyDataSetChanged so the ListView redraws; a list that
     * rejects additions would throw here.
     */
    public void addList(List<ContactsPeople> li){
    	this.listContactsPeoples.addAll(li);
    	this.notifyDataSetChanged();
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
			holder.imgOnlianId=(ImageView) convertView.findViewById(R.id.imageZailianId);
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.userName.setText(this.getItem(position).getRealName());
		
        InputStream is = null; 
        
		// The state is compared as text; any value other than "1", including an empty one, takes
		// the second folder.
		if(this.getItem(position).getStateOnLine().equals("1")){
			try {
				if(!this.getItem(position).getCoding().equals("000")){
				is = this.context.getAssets().open("caise/"+this.getItem(position).getCoding()+".jpg");
				// Decoding happens inside the try, so the image is set only when opening the asset
				// succeeded.
				Bitmap  bmp = BitmapFactory.decodeStream(is); 
				holder.imgOnlianId.setImageBitmap(bmp);
				}else{
				
					holder.imgOnlianId.setImageDrawable(null); // 不留上一位联系人的头像
					// The foreground is cleared just above, so this background is what the row
					// shows.
					holder.imgOnlianId.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.liaxiren));
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				// The first open threw, so is is still null and this fallback is the only stream
				// opened for the row.
				try {
					is = this.context.getAssets().open("caise/mr.jpg");
					Bitmap bmp = BitmapFactory.decodeStream(is);
					holder.imgOnlianId.setImageBitmap(bmp);
				} catch (IOException e1) {
				
					e1.printStackTrace();
				}
				
			}
		}else{
			
			try {
				if(!this.getItem(position).getCoding().equals("000")){
				is = this.context.getAssets().open("heise/"+this.getItem(position).getCoding()+".jpg");
				 Bitmap  bmp = BitmapFactory.decodeStream(is); 
				 holder.imgOnlianId.setImageBitmap(bmp);
				}else{
					holder.imgOnlianId.setImageDrawable(null); // 不留上一位联系人的头像
					holder.imgOnlianId.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.liaxirenheis));
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					is = this.context.getAssets().open("heise/mr.jpg");
					Bitmap bmp = BitmapFactory.decodeStream(is);
					holder.imgOnlianId.setImageBitmap(bmp);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			}
		}
		// One close covers both branches because at most one open succeeds per row; with coding
		// "000", is is null.
		FileUtils.closeQuietly(is);
		return convertView;
	}
	

	class ViewHolder {
		private TextView userName;
		private ImageView imgOnlianId;
	}
}

/*
 * Loads every ".jpg" asset in the folder given to the constructor, except "001.jpg", decoding each
 * into a Bitmap held in memory, and feeds them to an adapter-backed view with one ImageView per
 * row from the dialog item layout. Names go into a separate list in the order the files are read,
 * and row views are recycled through a holder kept in each view's tag.
 */
package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MyGifViewAdapterJingTai extends BaseAdapter {
	private ArrayList<Bitmap> list;
	private ArrayList<String> listName;
	private Context context;
	public MyGifViewAdapterJingTai(Context context, String sPath){
		list = new ArrayList<Bitmap>();
		listName = new ArrayList<String>();
		this.context = context;
		AssetManager assetManager = context.getAssets();
		try {
			String[] photos = assetManager.list(sPath);
			// An IOException from listing or opening a file ends the loop, and the lists keep
			// whatever was loaded before it.
			for (int i=0;i<photos.length;i++){
				if(photos[i].endsWith(".jpg")){
					String photoName = photos[i];
					if(photoName.equals("001.jpg")) continue;
					// The name is the part before ".jp", so "012.jpg" is stored as "012".
					listName.add(photoName.split(".jp")[0]);
					InputStream is = assetManager.open(sPath + "/" +photoName);
					list.add(BitmapFactory.decodeStream(is));
					FileUtils.closeQuietly(is);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public ArrayList<String> getListName() {
		return listName;
	}
	public void setListName(ArrayList<String> listName) {
		this.listName = listName;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Bitmap getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler vHodler;
		// Only a freshly inflated view gets a new holder; a recycled view already carries one in
		// its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ab_dialog_item, null);
			vHodler = new ViewHodler();
			vHodler.gifview = (ImageView) convertView.findViewById(R.id.imageZailianId);
			convertView.setTag(vHodler);
		} else {
			vHodler = (ViewHodler) convertView.getTag();
		}
		vHodler.gifview.setImageBitmap(getItem(position));
		return convertView;
	}

	class ViewHodler {
		ImageView gifview;
	}
}

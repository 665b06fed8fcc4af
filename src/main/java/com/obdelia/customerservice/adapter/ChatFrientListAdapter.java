/*
 * Binds a list of ChatFriendInfo records to rows of the layout id given at construction, each
 * showing a nickname, a picture and a chat button. Pressing the button copies that friend's name,
 * nick and picture into the static Constant.ToUserName, ToUserNick and ToUserPic fields and then
 * starts ChattingActivity. The intent carries no extras, so those static fields must be written
 * before startActivity is called.
 */
package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.activity.ChattingActivity;
import com.obdelia.customerservice.bean.ChatFriendInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFrientListAdapter extends ArrayAdapter<ChatFriendInfo>{
	private static final String TAG = ChatFrientListAdapter.class.getSimpleName(); 
	private int mTextViewResourceID = -1;
	private List<ChatFriendInfo> friendInfoList;
	private Context context;
	public ChatFrientListAdapter(Context context,int textViewResourceId,List<ChatFriendInfo> friends){
		// The superclass gets only the resource id and not the list, so ArrayAdapter's own storage
		// stays empty; getCount and getItem are overridden to read friendInfoList instead.
		super(context, textViewResourceId);
		mTextViewResourceID = textViewResourceId;
		this.context = context;
		// The list is kept by reference, so rows reflect whatever list the caller later passes to
		// setFriendInfoList.
		this.setFriendInfoList(friends);
		LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return this.getFriendInfoList().size();
	}
	@Override
	public boolean areAllItemsEnabled() {
	    return false;
	}


	@Override
	public ChatFriendInfo getItem(int position) {
		return this.getFriendInfoList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids are not stable when the list changes.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try{
			if(convertView == null){
				convertView = LayoutInflater.from(this.context).inflate(this.mTextViewResourceID, null);
			}

			final ImageView pic = (ImageView) convertView.findViewById(R.id.imageView_userpic);
			final TextView nick = (TextView) convertView.findViewById(R.id.textView_nick);
			final ImageButton button = (ImageButton)convertView.findViewById(R.id.imageButton_dochat);
			// The friend's fields are packed into JSON and stored as the button's tag, so the
			// click handler reads this row's data from the button itself rather than from a
			// captured position; getPic() is an int turned into text, so 7 is stored as "7".
			final JSONObject jobj = new JSONObject();
			try {
				jobj.put("nick", this.getFriendInfoList().get(position).getNick());
				jobj.put("name", this.getFriendInfoList().get(position).getName());
				jobj.put("pic", this.getFriendInfoList().get(position).getPic()+"");
				button.setTag(jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View source) {
					Intent intent = new Intent();
					
					ImageButton bt = (ImageButton) source;
					JSONObject jobj;
					try {
						// If parsing the tag fails, the Constant fields keep whatever values they
						// already held, yet the activity is still started.
						jobj = new JSONObject((String)bt.getTag());
						Constant.ToUserName = (String)jobj.get("name");
						Constant.ToUserNick = (String)jobj.get("nick");
						Constant.ToUserPic = (String)jobj.get("pic");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					intent.setClass(ChatFrientListAdapter.this.context, ChattingActivity.class);
					ChatFrientListAdapter.this.context.startActivity(intent); 
				}
				
			});
			
			nick.setText(this.getFriendInfoList().get(position).getNick());
			// getPic() is used directly as a drawable resource id.
			pic.setImageDrawable(this.context.getResources().getDrawable(this.getFriendInfoList().get(position).getPic()));
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	public List<ChatFriendInfo> getFriendInfoList() {
		return friendInfoList;
	}
	public void setFriendInfoList(List<ChatFriendInfo> friendInfoList) {
		this.friendInfoList = friendInfoList;
	}

}

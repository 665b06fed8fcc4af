/*
 * Renders chat messages held in a TreeMap, in key order, as rows built from a left or right layout
 * chosen by each entry's getMsgType (true selects the left layout). Each row shows the date, an
 * avatar decoded from an assets JPEG, and content that becomes an image thumbnail, a voice icon or
 * expression-converted text depending on how the message text ends. Tapping an image opens
 * NewImageViewerActivity with Constant.photoPath plus the text, and tapping a voice row plays
 * Constant.recordPath plus the text through RecordTools. Positions are turned into entries by
 * walking the map, so each lookup costs time in proportion to the position.
 */
package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.activity.NewImageViewerActivity;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.util.FaceConversionUtil;
import com.obdelia.customerservice.util.FileUtils;
import com.obdelia.customerservice.util.ImageUtil;
import com.obdelia.customerservice.util.RecordTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ChatMsgAdapter extends BaseAdapter {
	private static final String TAG = ChatMsgAdapter.class.getSimpleName();
	private Context context;
	private int expression_wh = -1;
	private TreeMap<String, ChatMsgEntity> chatMsgs;
	private LayoutInflater mInflater;
	/**
	 * Asset name used for the avatar on left-side rows; the value "000" makes those rows open no
	 * asset.
	 */
	private String coding = "";
	public ChatMsgAdapter(Context context, TreeMap<String, ChatMsgEntity> chatMsgs,String coding) {
		this.coding = coding;
		this.context = context;
		this.chatMsgs = chatMsgs;
		mInflater = LayoutInflater.from(context);
		this.expression_wh =(int)( this.context.getResources().getDimension(R.dimen.chat_expression_wh));
	}

	/*设置当前集合*/
	public void setLinkMap(TreeMap<String, ChatMsgEntity> _map){
		this.chatMsgs = _map;
	}
	
	
	public void setChatMsgs(TreeMap<String, ChatMsgEntity> chatMsgs) {
		this.chatMsgs = chatMsgs;
	}

	@Override
	public int getCount() {
		return this.chatMsgs.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getItemValue(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Steps through the entries in key order until the counter equals position. For keys "a", "b",
	 * "c", position 2 yields the value under "c"; a position at or past the size returns null.
	 */
	private ChatMsgEntity getItemValue(int position){
		ChatMsgEntity _entity = null;
		int index = 0;
		Iterator<Map.Entry<String, ChatMsgEntity>> entries = this.chatMsgs.entrySet().iterator();
		while(entries.hasNext()){
			Map.Entry<String, ChatMsgEntity> entry = entries.next();
			if(index==position){
				_entity = entry.getValue();
				break;
			}
			index++;
		}
		return _entity;
	}
	//Item类型
	public int getItemViewType(int position) {// ListView的每个条目显示什么类型的视图(布局)
		int _type = 0;
		if(this.chatMsgs.size()>position){
			ChatMsgEntity item = this.getItemValue(position);
			boolean isComMsg = item.getMsgType();
			_type = isComMsg==true?IMsgViewType.IMVT_COM_MSG:IMsgViewType.IMVT_TO_MSG;
		}
		return _type;
	}

	// 条目类型总数
	public int getViewTypeCount() {// ListView的条目总共显示多少类型的视图(布局)
		// Must match the two constants in IMsgViewType, or recycling across types would break.
		return 2;
	}
	/**
	 * Returns null for a position at or past the map's size.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View _view = null;
		if(this.chatMsgs.size()>position){
			final ChatMsgEntity entity = this.getItemValue(position);
			boolean isComMsg = entity.getMsgType();
	
			ViewHolder viewHolder = null;
			if (convertView == null) {
				if (isComMsg) {
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
				} else {
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
				}
	
				viewHolder = new ViewHolder();
				viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_send_time);
				viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				viewHolder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
				viewHolder.isComMsg = isComMsg;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
	
			viewHolder.tvSendTime.setText(entity.getDate());
	
			// 设置用户头像
		  	if(!isComMsg){
			SharedPreferences sp = this.context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			String str = sp.getString("touxiang", "");
		  			
			InputStream is = null;
			try {
		  		if(!str.equals("000")){
		  			is = this.context.getAssets().open("caise/"+str+".jpg");
		  		}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Bitmap bmp = BitmapFactory.decodeStream(is);
			FileUtils.closeQuietly(is);
			viewHolder.iv_userhead.setImageBitmap(bmp);
			}else{
				// Left-side rows use the coding passed to the constructor, with the same
				// null-stream outcome for "000" or a missing asset.
				InputStream is = null;
				
				try {
				if(!coding.equals("000")){
				is = this.context.getAssets().open("caise/"+coding+".jpg");
				}
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap  bmp = BitmapFactory.decodeStream(is); 
				FileUtils.closeQuietly(is);
				viewHolder.iv_userhead.setImageBitmap(bmp);
			}
			
			viewHolder.tvSendTime.setText(entity.getDate());
	
			// The match is case-sensitive over the listed spellings only, so a name ending in
			// "Png" falls through to the text branch; mixed-case ".Mp3" likewise is not treated as
			// voice.
			if(entity.getText().endsWith("png")||entity.getText().endsWith("jpg")||entity.getText().endsWith("bmp")||entity.getText().endsWith("jpeg")||
					entity.getText().endsWith("PNG")||entity.getText().endsWith("JPG")||entity.getText().endsWith("BMP")||entity.getText().endsWith("JPEG")){
			  
			// The rotation angle is read first and applied after decoding with size limits 160 by
			// 160, so the thumbnail is shown upright.
			int degree = ImageUtil.getRotateImage(Constant.photoPath+ entity.getText());
			
			Bitmap bitmap = ImageUtil.readBitmapAutoSize(Constant.photoPath+ entity.getText(), 160, 160);
			bitmap = ImageUtil.rotateBitmapByDegree(bitmap, degree);
			

			
			Drawable drawable = new BitmapDrawable(bitmap);
			// setCompoundDrawables draws using the drawable's own bounds, so they must be set here
			// or nothing would show.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());   
			viewHolder.tvContent.setCompoundDrawables(drawable, null, null, null);
			// Text is cleared so only the picture shows. Every branch sets the drawable and a
			// click listener, because recycled rows would otherwise keep the picture or action of
			// an earlier message.
			viewHolder.tvContent.setText("");
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,NewImageViewerActivity.class);
					intent.putExtra("imagePath", Constant.photoPath+ entity.getText());
					context.startActivity(intent);
				}
			});
			
			}else if(entity.getText().endsWith(".mp3")||entity.getText().endsWith(".MP3")){
				Drawable drawable;
				if(isComMsg){
					// The voice icon differs by side and is given fixed 52 by 52 pixel bounds.
					drawable = context.getResources().getDrawable(R.drawable.chatting_setmode_voice_btn_pressed);
					drawable.setBounds(0, 0, 52,52);
				}else{
					drawable = context.getResources().getDrawable(R.drawable.chatting_setmode_voice_btn_pressed_left);
					drawable.setBounds(0, 0, 52,52);
				}
				viewHolder.tvContent.setCompoundDrawables(drawable, null, null, null);
				viewHolder.tvContent.setText("");
				viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(ChatMsgAdapter.this.context, "正在播放语音",Toast.LENGTH_LONG).show();
						RecordTools tools = RecordTools.getInstance();
		  	        	tools.play(Constant.recordPath+ entity.getText());
		  	    	}
				});
			}else {
				// Removes any picture left on a recycled row before showing the text.
				viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context, entity.getText());
				viewHolder.tvContent.setText(spannableString);
				// An empty listener replaces any image or voice handler left on a recycled row.
				viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
			}
			
			_view = convertView;
		}
		return _view;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		/**
		 * Records which side's layout the view was inflated with.
		 */
		public boolean isComMsg = true; 
		public ImageView iv_userhead;
		public RelativeLayout rl_chat_content;
	}
	/**
	 * Values returned by getItemViewType; they must stay in the range 0 to getViewTypeCount() - 1.
	 */
	public interface IMsgViewType
	{
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
}

/*
 * Displays chat rows, with received messages on the left and sent ones on the right, and caches
 * child views in a holder stored on each inflated view. A message whose text ends in a listed
 * image extension is treated as a file path: the picture is decoded, rotated by its stored degree,
 * scaled for the screen and shown as the row's icon, and tapping it opens ImageViewerActivity with
 * that path. Any other text is shown with expressions and given an empty click listener. The
 * context is cast to OtherQuestionActivity to read display metrics.
 */
package com.obdelia.customerservice.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.activity.ImageViewerActivity;
import com.obdelia.customerservice.activity.OtherQuestionActivity;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.util.FaceConversionUtil;
import com.obdelia.customerservice.util.ImageUtil;

import java.util.List;

public class OnlineAndOtherChatMsgAdapter extends BaseAdapter
{
	private static final String TAG = ChatMsgAdapter.class.getSimpleName();

	/** 上下文 */
	private Context context;

	/** 消息对象数组 */
	private List<ChatMsgEntity> chatMessageList;

	/** 界面布局装载器对象 */
	private LayoutInflater mInflater;

	/** 表情的高和宽 */
	private int expression_wh = -1;

	public OnlineAndOtherChatMsgAdapter(Context context, List<ChatMsgEntity> chatMessageList)
	{
		this.context = context;
		this.chatMessageList = chatMessageList;
		mInflater = LayoutInflater.from(context);
		expression_wh = (int) this.context.getResources().getDimension(R.dimen.chat_expression_wh);
	}

	@Override
	public int getCount()
	{
		return chatMessageList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return chatMessageList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		ChatMsgEntity entity = chatMessageList.get(position);
		// Received messages map to 0 and sent ones to 1, matching the two types from
		// getViewTypeCount, so recycled rows keep their side's layout.
		return entity.getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChatMsgEntity entity = chatMessageList.get(position);
		boolean isComMsg = entity.getMsgType();
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			if (isComMsg)
			{
				convertView = mInflater.inflate(R.layout.online_thor_chatting_item_msg_text_left, null);
			}
			else
			{
				convertView = mInflater.inflate(R.layout.online_thor_chatting_item_msg_text_right, null);
			}

			// The holder is built only at inflation and its isComMsg is fixed then, which still
			// holds because rows are recycled per view type.
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_send_time);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.isComMsg = isComMsg;

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The test is case sensitive over exactly these endings; for example, "photo.jpg" is drawn
		// as a picture while "photo.gif" is shown as text.
		if (entity.getText().endsWith("png")||entity.getText().endsWith("jpg")||entity.getText().endsWith("bmp")||entity.getText().endsWith("jpeg")||entity.getText().endsWith("PNG")||entity.getText().endsWith("JPG")||entity.getText().endsWith("BMP")||entity.getText().endsWith("JPEG")){
			
			//获得对应路径的图片
			Drawable drawable;
			int degree = ImageUtil.getRotateImage(entity.getText());
			// The text itself is the file path for both the rotation lookup and the decode, which
			// is passed 160 and 160.
			Bitmap bitmap = ImageUtil.readBitmapAutoSize(entity.getText(),160,160);
			Bitmap newBitmap = ImageUtil.rotateBitmapByDegree(bitmap,degree);
			drawable = new BitmapDrawable(newBitmap);
		
			//设置图片大小
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			
			//根据不同机型分辨率设置图片大小
			DisplayMetrics metric = new DisplayMetrics();
			((OtherQuestionActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
			int densityDpi = metric.densityDpi; //hdpi=240, mdpi=160, ldpi=120
			// With integer division, width and height double at 320 dpi and triple at 480, and the
			// intrinsic size is kept at or below 240 dpi.
			if (densityDpi > 240){ w*=(densityDpi/160); h*=(densityDpi/160);}
			drawable.setBounds(0, 0, w, h);
			viewHolder.tvContent.setCompoundDrawables(drawable, null, null, null);
			/**
			 * 点击图片打开查看
			 */
			viewHolder.tvContent.setText("");
			
			// The listener captures this entity and is replaced at every bind, so a recycled row
			// opens the picture of the message it now shows.
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context,ImageViewerActivity.class);
					intent.putExtra("imagePath", entity.getText());	
					context.startActivity(intent);
					
				}
			});
		}else{
		

			// Removes a picture left on a recycled view by an earlier image row.
			viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
			SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
					context, entity.getText());
			viewHolder.tvContent.setText(spannableString);
			// The empty listener replaces one set for an image row, so tapping recycled text does
			// nothing.
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
		}
		return convertView;
	}

	static class ViewHolder
	{
		/** 显示发送时间的TextView */
		public TextView tvSendTime;
		/** 显示谁发送的TextView */
		public TextView tvUserName;
		/** 显示消息内容的TextView */
		public TextView tvContent;
		/** 表情内容 */
		public RelativeLayout rl_chat_content;
		/** 消息的TYPE */
		public boolean isComMsg = true;
	}

	/** 消息的TYPE接口 */
	public interface IMsgViewType
	{
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
}

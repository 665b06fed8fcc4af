/*
 * Displays a chat conversation in which each ChatMsgEntity becomes a received (left) or sent
 * (right) row with an asset avatar, an optional formatted time, an unread or unsent marker, and
 * content chosen by msg_type: expression text, a voice icon with progress text, or a decoded
 * photo. Tapping a voice row reads its file into byte chunks on m_in_q, builds a streaming
 * AudioTrack stored on the ChattingActivity, and plays the queue on a new thread. While the static
 * button_isClicked flag is false, a voice tap stops that track instead. The context is cast to
 * ChattingActivity, so it must be one.
 */
package com.obdelia.customerservice.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.activity.ChattingActivity;
import com.obdelia.customerservice.activity.NewImageViewerActivity;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.util.FaceConversionUtil;
import com.obdelia.customerservice.util.FileUtils;
import com.obdelia.customerservice.util.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewChatMsgAdapter extends BaseAdapter {
	
	/**消息的视图类型*/
	public interface IMsgViewType
	{
		int IMVT_COM_MSG = 0;// 收到对方的消息
		int IMVT_TO_MSG = 1;// 自己发送出去的消息
	}	
	/**
	 * Holds the chunks of the voice file waiting to be played. createAudioPlay replaces it with an
	 * empty queue, the click handler fills it, and play() walks it and clears the field when it
	 * finishes.
	 */
	protected LinkedList<byte[]> m_in_q; //信息缓冲
	protected int m_out_buf_size;
	protected byte[] m_out_bytes;
	/** 上下文 */
	private Context context;

	/** 消息对象数组 */
	private List<ChatMsgEntity> chatMsgList;

	/** 界面布局装载器对象 */
	private LayoutInflater mInflater;
	/**
	 * Static map from row position to that row's unread badge. Only setChatMsgList creates it, and
	 * each call replaces it with an empty map.
	 */
	private static Map<Integer, TextView> mTV = null;
	/**
	 * Static flag shared by all instances. When true, a voice tap starts playback and a photo tap
	 * opens the viewer; when false, a voice tap stops the current track.
	 */
	public  static boolean button_isClicked = true;
	/**
	 * Removes from the same list object the adapter was built with, so the caller's list shrinks
	 * too, and nothing here refreshes the view.
	 */
	public ChatMsgEntity deleteItem(int position){
		return chatMsgList.remove(position);
	}
	
	public List<ChatMsgEntity> getChatMsgList() {
		return chatMsgList;
	}

	public void setChatMsgList(List<ChatMsgEntity> chatMsgList) {
		mTV = new HashMap<Integer,TextView>();
		this.chatMsgList = chatMsgList;
	}

	public NewChatMsgAdapter(Context context, List<ChatMsgEntity> chatMsgList) {
		this.context = context;
		this.chatMsgList = chatMsgList;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return chatMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMsgEntity entity = chatMsgList.get(position);
		return entity.getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		// The two types match the two values getItemViewType returns, so the list hands back only
		// a recycled row inflated from the same side's layout.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		return chatHandle(position, convertView, parent);
	}
	/**
	 * Runs on the AudioPlayThread; it writes every queued chunk to the track it started with,
	 * then stops and releases that track. The shared track and queue are nulled and the player
	 * marked idle only if no later tap has replaced them.
	 */
	private void play() { //播放
        // The track and queue are read once into locals, so a later tap that replaces both fields
        // does not change what this thread plays or releases.
        AudioTrack trk = ((ChattingActivity)context).m_out_trk;
        LinkedList<byte[]> q = m_in_q;
        try{
        	trk.play(); //启动
        	button_isClicked = false;
            for(byte[] bytes_pkg:q) {
                int cur = 0;
                //播放
                try{//将音频数据写入，并播出
                    int write;
                    do
                    {
                    	write = trk.write(bytes_pkg, cur, bytes_pkg.length-cur);
            			trk.flush();
                        // write() may accept fewer bytes than offered, so cur moves forward until
                        // the chunk is used up; an error (negative) or nothing written ends it.
                        cur += write;
                    } while(write > 0 && cur < bytes_pkg.length);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(trk!=null){//播完关闭
            	trk.stop();
            	trk.release();
            }    
            if(((ChattingActivity)context).m_out_trk == trk){
            	((ChattingActivity)context).m_out_trk = null;
            	m_in_q= null;
            	button_isClicked = true;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
	}
	/**
	 * Creates a new empty queue and a streaming AudioTrack and puts the track in
	 * ChattingActivity.m_out_trk, replacing any earlier one; failures are printed and leave the
	 * fields partly set.
	 */
	private void createAudioPlay()
    {
        try{
            // The file bytes are written to the track unchanged, so recordings are played as
            // 16-bit PCM at 8000 Hz with channel config 1.
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channelConfig = 1;
            int samplerate = 8000;
            m_in_q = new LinkedList<byte[]>();
            //获取启动所需最小缓存，启动播放器
            m_out_buf_size = AudioRecord.getMinBufferSize(samplerate, channelConfig, audioFormat);
            ((ChattingActivity)context).m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC,
                    samplerate, channelConfig, audioFormat,
                    m_out_buf_size, AudioTrack.MODE_STREAM);
            m_out_bytes = new byte[m_out_buf_size];
        } catch (Exception e){
            e.printStackTrace();
        }

    }
	class AudioPlayThread implements Runnable { //播放线程
        public void run() {
            play();
        }
    }
	/**
	 * A view is inflated only when none is recycled, but each call makes a new ViewHolder and
	 * looks up every child again. Any exception is printed, and the row is returned as far as it
	 * was filled.
	 */
	@SuppressLint("NewApi")
	private View chatHandle(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = chatMsgList.get(position);
		boolean isComMsg = entity.getMsgType();
		try {
			String strToUser ;
			// Received rows take the avatar name from getToPic, and sent rows from getPic.
			if (isComMsg) strToUser = entity.getToPic();
			else strToUser = entity.getPic();
			ViewHolder viewHolder = null;
			if (convertView == null) {
				if (isComMsg) {
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);				
				} else {
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
				}
			}
			viewHolder = new ViewHolder();
			viewHolder.ivFriendPic = (ImageView) convertView.findViewById(R.id.iv_userhead);
			try {
				AssetManager assetManager = context.getAssets();			
				// The avatar is caise/<name>.jpg in assets. If that cannot be opened, caise/mr.jpg
				// is used, and if that also fails, the outer catch ends the binding.
				InputStream is = assetManager.open("caise/"+strToUser + ".jpg");
				Bitmap bmp = BitmapFactory.decodeStream(is);
				FileUtils.closeQuietly(is);
				viewHolder.ivFriendPic.setImageBitmap(bmp);
			} catch (IOException e) {
				e.printStackTrace();
				AssetManager assetManager = context.getAssets();			
				InputStream mr = assetManager.open("caise/mr.jpg");
				Bitmap bmp = BitmapFactory.decodeStream(mr);
				FileUtils.closeQuietly(mr);
				viewHolder.ivFriendPic.setImageBitmap(bmp);
			}
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_send_time);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			// The position is stored on the content view so the click listener can find the
			// entity; rebinding a recycled view overwrites it.
			viewHolder.tvContent.setTag(position);
			viewHolder.isComMsg = isComMsg;
			String sendTime;
			if (entity.isDisplayTime()) sendTime = timeHandle(entity.getDate());
			else sendTime = "";
			viewHolder.tvSendTime.setText(sendTime);
			// The time line collapses when display time is off or the date string is empty, since
			// timeHandle returns empty input unchanged.
			viewHolder.tvSendTime.setVisibility(sendTime.isEmpty() ? View.GONE : View.VISIBLE);
			if(isComMsg){//对方留言未读提醒
				viewHolder.tvNoReadMsg = (TextView) convertView.findViewById(R.id.msgcount); //对方留言，未读数量
				// The badge is hidden here for every received row; only the voice case below shows
				// it again, for unread messages.
				viewHolder.tvNoReadMsg.setVisibility(View.INVISIBLE); //先隐去
			} else {
				viewHolder.tvSendOver = (TextView) convertView.findViewById(R.id.msgcount);	//自己的留言，未发成功
				viewHolder.tvSendOver.setVisibility(entity.isSendOver() ? View.INVISIBLE:View.VISIBLE);
			}
			// msg_type 1 is text with expressions, 2 is voice and 3 is a picture; any other value
			// leaves the content view as it was.
			switch (entity.getMsg_type()) {//1文本(含表情)2声音3图画
			case 1://文本和表情
				viewHolder.tvContent.setCompoundDrawables(null, null, null, null);					
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
					context, entity.getText());
				viewHolder.tvContent.setText(spannableString);
				break;				
			case 2://声音
				Drawable drawable;
				if (isComMsg) {//如果是对方留言
					drawable = context.getResources().getDrawable(R.drawable.chatting_setmode_voice_btn_pressed);
					viewHolder.tvNoReadMsg = (TextView) convertView.findViewById(R.id.msgcount); //对方留言，未读数量
					if (!entity.isRead()) {
						viewHolder.tvNoReadMsg.setVisibility(View.VISIBLE);
						viewHolder.tvNoReadMsg.setText("");
						// Recording the badge lets the click handler hide it after playback. This
						// needs mTV, which exists only once setChatMsgList has been called.
						mTV.put(position, viewHolder.tvNoReadMsg);
					}
				} else {
					drawable = context.getResources().getDrawable(R.drawable.chatting_setmode_voice_btn_pressed_left);
				}
				// setCompoundDrawables draws nothing without bounds, so the drawable is first
				// given its intrinsic size.
				int mixWidth = drawable.getIntrinsicWidth();
				int minHeight = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, mixWidth, minHeight);
				viewHolder.tvContent.setCompoundDrawables(drawable, null, null, null);
				viewHolder.tvContent.setText(entity.getProgress());
				break;
			case 3: //图片
				// Only these endings are drawn, matched case-sensitively; for example, "x.Png"
				// matches none, and the content view is left untouched.
				if (entity.getText().endsWith("png")||entity.getText().endsWith("jpg")||entity.getText().endsWith("bmp")||entity.getText().endsWith("jpeg")||entity.getText().endsWith("PNG")||entity.getText().endsWith("JPG")||entity.getText().endsWith("BMP")||entity.getText().endsWith("gif")||entity.getText().endsWith("JPEG")){
					// The row shows the "S"-prefixed copy in Constant.photoPath, so the text
					// "a.jpg" loads photoPath + "Sa.jpg"; its rotation degree is read first and
					// applied after decoding.
					String filename = "S" + entity.getText();
					int degree = ImageUtil.getRotateImage(Constant.photoPath+filename);
					Bitmap bitmap = ImageUtil.readBitmapAutoSize(Constant.photoPath+filename,0,0);
					if(bitmap != null){
						Bitmap newBitmap = ImageUtil.rotateBitmapByDegree(bitmap, degree);
						drawable = new BitmapDrawable(newBitmap);
					}else{//在手机没有这个照片时，退出呈现一默认图片
						drawable =  context.getResources().getDrawable(R.drawable.mr_pic);
					}
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					DisplayMetrics metric = new DisplayMetrics();
					((ChattingActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
					int densityDpi = metric.densityDpi; //hdpi=240, mdpi=160, ldpi=120
					// Above 240 dpi, the size is multiplied by densityDpi/160 using integer
					// division: 320 dpi doubles it, 480 triples it, and 400 also only doubles it.
					// At 240 dpi or below it stays at intrinsic size.
					if (densityDpi > 240){ w*=(densityDpi/160); h*=(densityDpi/160);}
					drawable.setBounds(0, 0, w, h);
					viewHolder.tvContent.setCompoundDrawables(drawable, null, null, null);
					viewHolder.tvContent.setText(entity.getProgress());						
				}
				break;
			default: 
				break;
			}
			viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {		
					return false;
				}
			});
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	
					try {
						TextView tv = (TextView)v;
				        // The entity is looked up through the tag position at tap time, so it
				        // reflects the list as it is then rather than at bind time.
				        int position = (Integer)tv.getTag();
				        ChatMsgEntity entity = ((ChatMsgEntity) NewChatMsgAdapter.this.getItem(position));
				        switch(entity.getMsg_type()){					        
						case 2:
							String strFile = Constant.recordPath + entity.getText();
							File file = new File(strFile);
							// A missing or empty file leads to the download request below instead
							// of playback.
							if(file.exists() && 0L != file.length()){
								// With the flag true, the tap starts this clip; otherwise it stops
								// the activity's current track and sets the flag back to true.
								if(button_isClicked){
									FileInputStream inputStream = new FileInputStream(file);
									// The file is read in 1024-byte blocks, and each block is
									// copied to its exact length, so a 2500-byte file is queued as
									// 1024, 1024 and 452 bytes.
									byte[] b = new byte[1024];
		                            // This must run before reading, because it replaces m_in_q
		                            // with the empty queue the loop fills.
		                            createAudioPlay(); //for play
		                            int j = 0;
									while((j = inputStream.read(b)) != -1) {
			                            byte[] bytes_pkg = new byte[j];
			                            System.arraycopy(b, 0, bytes_pkg, 0, j);
			                            m_in_q.add(bytes_pkg);
			                        }
			                        inputStream.close();
			                        (new Thread(new AudioPlayThread())).start(); //启动播放线程
			                        // The flag is set here as well as in play(), so a second tap
			                        // that comes before the thread starts already takes the stop
			                        // branch.
			                        button_isClicked = false;
			                        //如果是对方来的声音留言，提交标志为已读
			                        if (entity.getMsgType()&&!entity.isRead()){//该消息未读
			                        	entity.setRead(true);
			                            // Tells the activity that this voice clip is now read.
			                            Constant.ChattingActivityHandler.obtainMessage(ChattingActivity.MSG_REFRESH_LIST_VIEW1, entity).sendToTarget();
			                        	mTV.get(position).setVisibility(View.INVISIBLE);
			                        	mTV.get(position).setText("");
			                        }//已读消息，不更新
								}else{
									((ChattingActivity)context).m_out_trk.stop();button_isClicked = true;
								}
							}else{//播放文件不存在
								// The flag stays false while the download is requested, so the
								// next voice tap takes the stop branch.
								button_isClicked = false;
								((ChattingActivity)context).mFilePath = Constant.recordPath;
								// When the file is missing the activity is asked to download it,
								// and the record folder is passed through mFilePath.
								Constant.ChattingActivityHandler.obtainMessage(ChattingActivity.MSG_DOWNLOAD_FILE_2, entity).sendToTarget();
							}
							break;
						case 3: //如果是图片
							// Pictures open only while the flag is true. The viewer gets the path
							// without the "S" prefix used for the copy shown in the row.
							if(button_isClicked){
								String strFile1 = Constant.photoPath + entity.getText();
								Intent intent = new Intent(NewChatMsgAdapter.this.context, NewImageViewerActivity.class);
								intent.putExtra("imagePath", strFile1);	
								NewChatMsgAdapter.this.context.startActivity(intent);
							}
							break;
						default:
							break;
						}
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		/** 自己消息的发送状态 */
		public TextView tvSendOver;
		/** 对方消息的未读提示 */
		public TextView tvNoReadMsg;
		/** 头像ImageView */
		public ImageView ivFriendPic;
		/** 显示发送时间的TextView */
		public TextView tvSendTime;
		/** 显示谁发送的TextView */
		public TextView tvUserName;
		/** 显示消息内容的TextView */
		public TextView tvContent;
		/** 消息的TYPE */
		public boolean isComMsg = true;
	}
	/**
	 * Rewrites "yyyy-MM-dd HH:mm:ss" as "MM月dd日 HH:mm". An empty string, or any string that fails
	 * to parse, is returned unchanged.
	 */
	@SuppressLint("SimpleDateFormat")
	private String timeHandle(String strTime) {
		String ret = strTime;
		try {
			if (!strTime.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt = sdf.parse(strTime);
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日 HH:mm");
				ret = sdf1.format(dt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}

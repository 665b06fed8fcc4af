/*
 * Shows exchange news in one screen with three views swapped by visibility: a card list, a paged
 * "top" list, and a detail pane. LoadTabDynamic posts getLatestDynamic with the newest stored
 * update time. parserJson turns the reply into LatestDynamic items, and getDynamicCard folds one
 * batch into a card; unseen batches are saved through the two DAOs. Footer refreshes on the card
 * list walk older stored batches through LoadDataFromDB, counting the field id down.
 * LoadTopDynamicList pages getLatestDynamicTop by pageNum. Clicks set flag before enterDetail, and
 * the return button, onBackPressed and onKeyDown read flag to unwind; a second back press within a
 * second posts loginout and exits.
 */
package com.obdelia.customerservice.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.DynamicCard;
import com.obdelia.customerservice.bean.LatestDynamic;
import com.obdelia.customerservice.db.DaoFactory;
import com.obdelia.customerservice.db.LatestDynamicDao;
import com.obdelia.customerservice.db.UpdateTimeDao;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.ImageCache;
import com.obdelia.customerservice.util.Utils;
import com.obdelia.customerservice.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields context, toastOnUiThread, keyDownHandle and timeHandle are not declared here and come
 * from MessageActivity or its ancestors.
 */
public class LatestDynamicActivity extends MessageActivity {
	private LinearLayout ll_return_container;
	private ImageView iv_return;
	private TextView tv_title;
	private TextView tv_about;
	private LinearLayout ll_latestdynamic_container;
	private RelativeLayout rl_latestdynamic;
	private RefreshListView lv_tab_dynamic;
	
	/**
	 * Adapter and list share one object: tasks add cards to dynamicCards and then call
	 * notifyDataSetChanged so the list view picks them up.
	 */
	private CardAdapter mCardAdapter;
	private List<DynamicCard> dynamicCards;
	
	private RefreshListView lv_top_dynamic;
	
	/**
	 * Shared with mItemAdapter; LoadTopDynamicList clears this list on a first load and appends
	 * each page to it. LoadDataFromDB declares its own field with the same name, which hides this
	 * one inside that task.
	 */
	private NewsItemAdapter mItemAdapter;
	private List<LatestDynamic> latestDynamics;
	
	/**
	 * Created lazily on the first showProgressDialog call and reused after that, so one dialog
	 * covers both the card load and the first top-list load.
	 */
	private AlertDialog mProgressDialog;
	/**
	 * Next page to request from getLatestDynamicTop; it is reset to 1 on a first load and advanced
	 * only when a page returns items.
	 */
	private int pageNum = 1;
	/**
	 * Page length sent to the server; a reply of exactly this many items is taken as a sign that
	 * more pages may exist.
	 */
	private int PAGE_SIZE = 10;
	
	private LatestDynamicDao latestDynamicDao;
	private UpdateTimeDao updateTimeDao;
	
	private ImageCache imageCache;
	private ScrollView sv_news_detail_container;
	private ImageView iv_news_image;
	private TextView tv_new_title;
	private TextView tv_publisher;
	private TextView tv_publish_time;
	private TextView tv_news_text;
	
	/**
	 * Besides its meaning above, flag is written by the click handlers just before enterDetail and
	 * read by the return button, onBackPressed and onKeyDown to choose which view to restore.
	 */
	private int flag = -1; //-1--"最新动态"界面；0--点击"最新动态"详情界面；1--点击"头条"详情界面
	
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and may touch
	 * tv_title; message 100 carries the title text sent by timeHandle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 100:
					MyApplication.getInstance().setTopTitleText(LatestDynamicActivity.this.tv_title, (String)msg.obj);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Cleared only after the network load has been started, so a resume without network leaves it
	 * true and the next resume with network tries again.
	 */
	boolean isFirst = true;
	/**
	 * Id of the next stored update time that LoadDataFromDB will load; it stays -1, meaning
	 * nothing to load, when init runs without network.
	 */
	int id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_latestdynamic);
		MyApplication.getInstance().addActivity(this);
		init();
	}
	
	@Override
	protected void onResume() {
		// The first network load runs from onResume rather than onCreate, and isFirst keeps later
		// resumes from adding the same card again.
		if(Utils.checkNetInfo(context)) {
			if(isFirst) {
				LoadTabDynamic loadTabDynamic = new LoadTabDynamic();
				loadTabDynamic.execute();
				isFirst = false;
			}
		}
		super.onResume();
	}
	
	/**
	 * Can be called before showProgressDialog ever ran, because a null or hidden dialog is
	 * skipped.
	 */
	private void cancelProgressDialog() {
		if(mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}
	
	private void showProgressDialog() {
		if(mProgressDialog == null) {
			// The dialog is built with no content of its own and cannot be dismissed by the user;
			// only cancelProgressDialog closes it.
			mProgressDialog = new AlertDialog.Builder(this.context).create();
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		if(!mProgressDialog.isShowing()) {
			mProgressDialog.show();
			// The progress layout is set after show(), since an AlertDialog installs its own
			// content when it is first shown and would replace a layout set earlier.
			mProgressDialog.setContentView(R.layout.progress);
		}
	}
	
	private void init() {
		latestDynamicDao = DaoFactory.getInstance().getLatestDynamicDao();
		updateTimeDao = DaoFactory.getInstance().getUpdateTimeDao();
		imageCache = ImageCache.getInstance(this.context);
		
		ll_return_container = (LinearLayout)findViewById(R.id.ll_return_container);
		iv_return = (ImageView)findViewById(R.id.iv_return);
		tv_title = (TextView)findViewById(R.id.tv_title);
		MyApplication.getInstance().setTopTitleText(tv_title, "交易所新闻");
		tv_about = (TextView)findViewById(R.id.tv_about);
		
		ll_latestdynamic_container = (LinearLayout)findViewById(R.id.ll_latestdynamic_container);
		rl_latestdynamic = (RelativeLayout)findViewById(R.id.rl_latestdynamic);
		lv_tab_dynamic = (RefreshListView)findViewById(R.id.lv_tab_dynamic);
		dynamicCards = new ArrayList<DynamicCard>();
		mCardAdapter = new CardAdapter(this, dynamicCards, imageCache);
		lv_tab_dynamic.setAdapter(mCardAdapter);
		
		
		lv_top_dynamic = (RefreshListView)findViewById(R.id.lv_top_dynamic);
		latestDynamics = new ArrayList<LatestDynamic>();
		mItemAdapter = new NewsItemAdapter(this.context, latestDynamics, imageCache);
		lv_top_dynamic.setAdapter(mItemAdapter);
		
		sv_news_detail_container = (ScrollView)findViewById(R.id.sv_news_detail_container);
		iv_news_image = (ImageView)findViewById(R.id.iv_news_image);
		tv_new_title = (TextView)findViewById(R.id.tv_new_title);
		tv_publisher = (TextView)findViewById(R.id.tv_publisher);
		tv_publish_time = (TextView)findViewById(R.id.tv_publish_time);
		tv_news_text = (TextView)findViewById(R.id.tv_news_text);
		// Number of stored update times; ids run from 1 to count, so with count 3 the first footer
		// refresh loads the batch stored with id 3.
		int count = updateTimeDao.getCount();
		//如果当前网络可用
		if(Utils.checkNetInfo(context)) {
			id = count;
		}
		setListener();
	}

	private void setListener() {
		// Hides the top list first; the flag checks then restore the view the detail pane was
		// opened from. A detail opened from the top list has already hidden that list, so only the
		// flag 1 branch acts in that case.
		ll_return_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lv_top_dynamic.isShown()) {
					lv_top_dynamic.setVisibility(View.GONE);
					ll_latestdynamic_container.setVisibility(View.VISIBLE);
				}
				
				if(flag == 0) {
					flag = -1;
					sv_news_detail_container.setVisibility(View.GONE);
					ll_latestdynamic_container.setVisibility(View.VISIBLE);
				} else if(flag == 1) {
					flag = -1;
					sv_news_detail_container.setVisibility(View.GONE);
					lv_top_dynamic.setVisibility(View.VISIBLE);
				}
			}
		});
		
		tv_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LatestDynamicActivity.this.context, AboutActivity.class);
				startActivity(intent);
			}
		});
		
		// Opening the top list always reloads it from page 1 (first = true), discarding pages
		// loaded earlier.
		rl_latestdynamic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				iv_return.setVisibility(View.VISIBLE);
				lv_top_dynamic.setVisibility(View.VISIBLE);
				ll_latestdynamic_container.setVisibility(View.GONE);
				//如果当前网路可用
				if(Utils.checkNetInfo(LatestDynamicActivity.this.context)) {
					new LoadTopDynamicList(true).execute();
				} else {
					Toast.makeText(LatestDynamicActivity.this.context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The parameter id here hides the activity field id; only position is used to fetch the
		// clicked LatestDynamic.
		lv_top_dynamic.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Setting flag to 1 makes back from the detail pane return to the top list rather
				// than the card list.
				flag = 1;
				LatestDynamic dynamic = (LatestDynamic)parent.getItemAtPosition(position);
				enterDetail(dynamic);
			}
		});
		
		// Older cards come from the local database one batch per refresh, so this footer works
		// without network.
		lv_tab_dynamic.setOnRefreshFooterListener(new RefreshListView.OnRefreshFooterListener() {
			@Override
			public void onRefreshFooter(RefreshListView listView) {
				new LoadDataFromDB().execute();
			}
		});
		
		// The next page uses the current pageNum; first = false keeps the list and the footer
		// state as they are.
		lv_top_dynamic.setOnRefreshFooterListener(new RefreshListView.OnRefreshFooterListener() {
			@Override
			public void onRefreshFooter(RefreshListView listView) {
				if(Utils.checkNetInfo(LatestDynamicActivity.this.context)) {
					new LoadTopDynamicList(false).execute();
				} else {
					Toast.makeText(LatestDynamicActivity.this.context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Type 3 starts VideoPlayActivity with the video URL and leaves this screen's views unchanged.
	 * Every other type switches to the detail pane; type 1 hides the picture, type 2 shows it from
	 * the disk cache or starts a load into the view, and any other type leaves the picture view as
	 * it was.
	 */
	private void enterDetail(LatestDynamic dynamic) {
		int type = dynamic.getType();
		if(type == 3) {					//视频新闻
			Intent intent = new Intent(LatestDynamicActivity.this.context, VideoPlayActivity.class);
			intent.putExtra("videoUrl", dynamic.getVideoUrl());
			startActivity(intent);
		} else {
			// Both list containers are hidden, so the pane fills the screen whichever list the
			// click came from.
			if(ll_latestdynamic_container.isShown()) {
				ll_latestdynamic_container.setVisibility(View.GONE);
			}
			if(lv_top_dynamic.isShown()) {
				lv_top_dynamic.setVisibility(View.GONE);
			}
			sv_news_detail_container.setVisibility(View.VISIBLE);
			if(type == 1) {				//文字新闻
				iv_news_image.setVisibility(View.GONE);
			} else if(type == 2) {		//图文新闻
				iv_news_image.setVisibility(View.VISIBLE);
				String imgUrl = dynamic.getImageUrl();
				iv_news_image.setTag(imgUrl);
				Bitmap bm = null;
				if(!TextUtils.isEmpty(imgUrl)) {
					bm = imageCache.getBitmapFromDiskCache(imgUrl);
				}
				if(bm != null) {
					iv_news_image.setImageBitmap(bm);
				} else {
					imageCache.addBitmapToDiskCache(imgUrl, iv_news_image, null);
				}
			}
			tv_new_title.setText(dynamic.getTitle());
			tv_publisher.setText(dynamic.getPublisher());
			tv_publish_time.setText(dynamic.getPublishTime().substring(0, dynamic.getUpdateTime().indexOf(".")));
			tv_news_text.setText(dynamic.getDetail());
		}
	}

	class LoadTabDynamic extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as an empty list, so a blank reply or an exception before parsing leads
		 * onPostExecute to the database fallback. A null from parserJson shows the failure toast
		 * instead.
		 */
		List<LatestDynamic> dynamics = new ArrayList<LatestDynamic>();
		
		protected void onPreExecute() {
			showProgressDialog();
		};
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//获取本地 updateTime
				int count = updateTimeDao.getCount();
				Map<String, String> textParams = new HashMap<String, String>();
				textParams.put("method", "getLatestDynamic");
				textParams.put("userId", Constant.userId);	
				// With no stored update time, an empty timeStamp asks for the first batch.
				// Otherwise the newest stored time, at id count (ids start at 1), is sent. If that
				// stored value is empty, the key is left out entirely.
				if(count == 0) {
					textParams.put("timeStamp", "");
				} else {
					String timeStamp = updateTimeDao.getUpdateTime(count);
					if(!TextUtils.isEmpty(timeStamp)) {
						textParams.put("timeStamp", timeStamp);
					}
				}
				// Blocking HTTP call; it runs here on the background thread, and the result is
				// read in onPostExecute on the UI thread.
				String post = HttpUtil.httpPost(Constant.BASE_URL, textParams);
				if(!TextUtils.isEmpty(post)) {
					dynamics = parserJson(post);
				} else {
					// This runs on the background thread, so the toast is shown on the UI thread.
					toastOnUiThread("获取数据失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			cancelProgressDialog();
			// Null means parserJson rejected the reply (errorCode 1, another code, or bad JSON).
			// An empty list means no news or no usable reply, and the newest stored batch is shown
			// instead.
			if(dynamics != null) {
				if(dynamics.size()>0) {
					// The card is shown even when its batch is already stored; only the saving
					// below depends on isExist.
					DynamicCard dynamicCard = getDynamicCard(dynamics);
					dynamicCards.add(dynamicCard);
					mCardAdapter.notifyDataSetChanged();
					String updateTime = dynamicCard.getUpdateTime();
					// The card's update time is the publishTime of the batch's first item, so a
					// batch fetched again has the same key and is not stored twice.
					boolean exist = latestDynamicDao.isExist(updateTime);
					if(!exist) {
						// The update time is saved before the items, giving it the next id; the
						// items are then saved one by one under that time.
						updateTimeDao.saveUpdateTime(updateTime);
						for (LatestDynamic dynamic : dynamics) {
							latestDynamicDao.save(dynamic);
						}
					}
				} else {
					new LoadDataFromDB().execute();
				}
			} else if(dynamics == null) {
				Toast.makeText(LatestDynamicActivity.this.context, "获取数据失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Builds a card from the item with flag 0, taking the last one if several have it, and appends
	 * each flag 1 item in list order as a sub item. Lists from parserJson have exactly one flag 0
	 * item at index 0, so four news items give one head and three sub items.
	 */
	private static DynamicCard getDynamicCard(List<LatestDynamic> dynamics) {
		DynamicCard dynamicCard = null;
		for (LatestDynamic latestDynamic : dynamics) {
			if(latestDynamic.getFlag() == 0) {
				dynamicCard = new DynamicCard();
				dynamicCard.setType(latestDynamic.getType());
				dynamicCard.setFlag(latestDynamic.getFlag());
				dynamicCard.setUpdateTime(latestDynamic.getUpdateTime());
				dynamicCard.setTitle(latestDynamic.getTitle());
				dynamicCard.setPublisher(latestDynamic.getPublisher());
				dynamicCard.setPublishTime(latestDynamic.getPublishTime());
				dynamicCard.setDetail(latestDynamic.getDetail());
				dynamicCard.setImageUrl(latestDynamic.getImageUrl());
				dynamicCard.setVideoUrl(latestDynamic.getVideoUrl());
			}
		}
		for (LatestDynamic latestDynamic : dynamics) {
			if(latestDynamic.getFlag() == 1) {
				dynamicCard.appendDynamic(latestDynamic);
			}
		}
		return dynamicCard;
	}
	
	/**
	 * State of the last reply parsed by parserJson; errorMsg is read as an int and only when
	 * errorCode is 1.
	 */
	private int errorCode = -1;
	private int errorMsg = -1;
	/**
	 * Expects {"state":{"errorCode":..},"result":{"news":[...]}} and turns each news object into a
	 * LatestDynamic. It returns null for an empty string, for errorCode 1, for codes other than 0
	 * and 1, and when any key is missing, because the catch drops the partial list. Both server
	 * methods used here go through it.
	 */
	private List<LatestDynamic> parserJson(String json) {
		List<LatestDynamic> list = null;
		if(TextUtils.isEmpty(json)) {
			return list;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject state = jsonObject.getJSONObject("state");
			errorCode = state.getInt("errorCode");
			if(errorCode == 1) {
				errorMsg = state.getInt("errorMsg");
				return list;
			} else if(errorCode == 0) {
				JSONObject result = jsonObject.getJSONObject("result");
				JSONArray jsonArray = result.getJSONArray("news");
				list = new ArrayList<LatestDynamic>();
				String updateTime = null;
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					LatestDynamic dynamic = new LatestDynamic();
					dynamic.setType(object.getInt("type"));
					// Item 0 is marked flag 0, and its publishTime becomes the updateTime of every
					// item. With publishTimes A, B and C the flags are 0, 1, 1 and all three carry
					// A.
					if(i == 0) {      //第 0 个发布时间为更新时间
						dynamic.setFlag(0);
						updateTime = object.getString("publishTime");
					} else {
						dynamic.setFlag(1);
					}
					// The update time is set before the loop moves on, so items after the first
					// reuse the value read at index 0.
					dynamic.setUpdateTime(updateTime);
					dynamic.setTitle(object.getString("title"));
					dynamic.setPublisher(object.getString("publisher"));
					dynamic.setPublishTime(object.getString("publishTime"));
					dynamic.setDetail(object.getString("detail"));
					dynamic.setImageUrl(object.getString("imageUrl"));
					dynamic.setVideoUrl(object.getString("videoUrl"));
					list.add(dynamic);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	/**
	 * Loads the batch stored under id, adds it as a card unless DynamicCard.equals finds it
	 * already in the list, then moves id back by one.
	 */
	class LoadDataFromDB extends AsyncTask<Void, Void, Void> {
		List<LatestDynamic> latestDynamics = new ArrayList<LatestDynamic>();;
		protected void onPreExecute() {
			// The footer is hidden while this load runs.
			lv_tab_dynamic.setFooterViewVisibility(false);
			super.onPreExecute();
		};
		@Override
		protected Void doInBackground(Void... params) {
			// With id at 0 or -1 nothing is read and the empty list from the field initializer is
			// kept.
			if(id>0) {
				String updateTime = updateTimeDao.getUpdateTime(id);
				latestDynamics = latestDynamicDao.getNewsByUpdateTime(updateTime);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(latestDynamics != null && latestDynamics.size()>0) {
				DynamicCard dynamicCard = getDynamicCard(latestDynamics);
				if(!dynamicCards.contains(dynamicCard)) {
					dynamicCards.add(dynamicCard);
					mCardAdapter.notifyDataSetChanged();
				}
			}
			// Walk-through from id 2: this refresh loads id 2 and leaves id 1, the next loads id 1
			// and leaves 0, and the one after loads nothing and hides the footer.
			if(id > 0) {
				id --;
			} else {
				lv_tab_dynamic.setFooterViewVisibility(false);
			}
			super.onPostExecute(result);
		}
	}
	
	class LoadTopDynamicList extends AsyncTask<Void, Void, Void> {
		List<LatestDynamic> dynamics = new ArrayList<LatestDynamic>();
		
		/**
		 * True for the load started by opening the list, false for footer refreshes.
		 */
		private boolean first;
		public LoadTopDynamicList(boolean first) {
			this.first = first;
		}
		/**
		 * A first load resets paging to page 1 and empties the list. The footer is shown again only
		 * if a full page comes back.
		 */
		protected void onPreExecute() {
			if(first) {
				pageNum = 1;
				latestDynamics.clear();
				lv_top_dynamic.setFooterViewVisibility(false);
				mItemAdapter.notifyDataSetChanged();
				showProgressDialog();
			}
		};
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Map<String, String> textParams = new HashMap<String, String>();
				textParams.put("method", "getLatestDynamicTop");
				textParams.put("userId", Constant.userId);
				textParams.put("pageNum", pageNum+"");
				textParams.put("pageSize", PAGE_SIZE+"");
				String post = HttpUtil.httpPost(Constant.BASE_URL, textParams);
				if(!TextUtils.isEmpty(post)) {
					dynamics = parserJson(post);
				} else {
					toastOnUiThread("获取数据失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is only shown for a first load, so it is only cancelled then.
			if(first) {
				cancelProgressDialog();
			}
			if(dynamics != null) {
				if(dynamics.size()>0) {
					latestDynamics.addAll(dynamics);
					mItemAdapter.notifyDataSetChanged();
					
					// Example with PAGE_SIZE 10: page 1 returns 10 items and shows the footer,
					// with pageNum becoming 2; page 2 returns 4 items and hides it, with pageNum
					// becoming 3. A later full page leaves the footer as it was.
					if(dynamics.size() == PAGE_SIZE) {
						if(first) {
							lv_top_dynamic.setFooterViewVisibility(true);
						}
					} else if(dynamics.size() < PAGE_SIZE) {
						lv_top_dynamic.setFooterViewVisibility(false);
					}
					// pageNum only advances when items arrived, so after an empty reply or a null
					// result the next request asks for the same page again.
					pageNum ++;
				} else {
					lv_top_dynamic.setFooterViewVisibility(false);
				}
			} else if(dynamics == null) {
				Toast.makeText(LatestDynamicActivity.this.context, "获取数据失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Rows of the top list, one per LatestDynamic, backed by the list shared with the activity;
	 * getItem returns that LatestDynamic, which the item click handler casts back.
	 */
	class NewsItemAdapter extends BaseAdapter {
		private List<LatestDynamic> latestDynamics;
		private Context context;
		private ImageCache imageCache;
		
		public NewsItemAdapter(Context context, List<LatestDynamic> latestDynamics, ImageCache imageChache) {
			super();
			this.context = context;
			this.latestDynamics = latestDynamics;
			this.imageCache = imageChache;
		}
		public void setAddBitmapCache(boolean addBitmapCache) {
			this.addBitmapCache = addBitmapCache;
		}
		/**
		 * When false, rows whose image is not on disk stay blank and no load is started.
		 */
		private boolean addBitmapCache = true;
		
		@Override
		public int getCount() {
			return latestDynamics.size();
		}

		@Override
		public Object getItem(int position) {
			return latestDynamics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when the list has none to recycle; recycled rows keep their
			// ViewHolder in the tag.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(R.layout.latestdynamic_item, null);
				
				holder.tv_title = (TextView)convertView.findViewById(R.id.tv_news_title);
				holder.tv_publisher = (TextView)convertView.findViewById(R.id.tv_publisher);
				holder.tv_publish_time = (TextView)convertView.findViewById(R.id.tv_publish_time);
				holder.iv_news_image = (ImageView)convertView.findViewById(R.id.iv_news_image);
				holder.iv_news_type = (ImageView)convertView.findViewById(R.id.iv_news_type);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			LatestDynamic latestDynamic = latestDynamics.get(position);
			String imgUrl = latestDynamic.getImageUrl();
			// The tag is set on every call, so a recycled view always carries the URL of the item
			// now bound to it.
			holder.iv_news_image.setTag(imgUrl);
			Bitmap bm = null;
			if(!TextUtils.isEmpty(imgUrl)) {
				bm = imageCache.getBitmapFromDiskCache(imgUrl);
			}
			
			int type = latestDynamic.getType();
			if(type == 1) {//文字新闻
				holder.iv_news_image.setVisibility(View.GONE);
				holder.iv_news_type.setVisibility(View.GONE);
			} else {
				holder.iv_news_image.setVisibility(View.VISIBLE);
				if(bm != null) {
					holder.iv_news_image.setImageBitmap(bm);
				} else {
					// The recycled view's old bitmap is cleared first, so a row never shows the
					// previous item's picture while its own loads.
					holder.iv_news_image.setImageBitmap(null);
					if(addBitmapCache && !TextUtils.isEmpty(imgUrl)) {
						imageCache.addBitmapToDiskCache(imgUrl, holder.iv_news_image, null);
					}
				}
				// The type icon is shown only for type 3; type 2 shows the picture without it.
				if(type == 2) {   //图文新闻
					holder.iv_news_type.setVisibility(View.GONE);
				} else if(type == 3) {  //视频新闻
					holder.iv_news_type.setVisibility(View.VISIBLE);
				}
			}
			
			holder.tv_title.setText(latestDynamic.getTitle());
			holder.tv_publisher.setText(latestDynamic.getPublisher());
			holder.tv_publish_time.setText(latestDynamic.getPublishTime().substring(0, latestDynamic.getUpdateTime().indexOf(".")));
			
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_title;
			TextView tv_publisher;
			TextView tv_publish_time;
			ImageView iv_news_image;
			ImageView iv_news_type;
		}
	}
	
	/**
	 * 最新动态
	 *
	 */
	class CardAdapter extends BaseAdapter {
		/**
		 * Fields are given in the constructor; cards is the activity's dynamicCards list, so cards
		 * appended by the load tasks appear here after notifyDataSetChanged.
		 */
		private Context context;
		private List<DynamicCard> cards;
		private ImageCache imageCache;
		private boolean addBitmapCache = true;
		public CardAdapter(Context context, List<DynamicCard> cards, ImageCache imageCache) {
			super();
			this.context = context;
			this.cards = cards;
			this.imageCache = imageCache;
		}
		/**
		 * Same switch as in NewsItemAdapter: when false, rows without a cached bitmap stay blank.
		 */
		public void setAddBitmapCache(boolean addBitmapCache) {
			this.addBitmapCache = addBitmapCache;
		}
		
		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each card fills a fixed layout of four rows: row 1 from the card's own head fields and
		 * rows 2 to 4 from its sub items. The sub-item count picks how many of rows 2 to 4 are
		 * visible.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(R.layout.latestdynamic_card_item, null);
				holder.tv_update_time = (TextView)convertView.findViewById(R.id.tv_update_time);
				
				holder.rl_news1 = (RelativeLayout)convertView.findViewById(R.id.rl_news1);
				holder.tv_news1_title = (TextView)convertView.findViewById(R.id.tv_news1_title);
				holder.iv_news1_image = (ImageView)convertView.findViewById(R.id.iv_news1_image);
				holder.iv_news1_type = (ImageView)convertView.findViewById(R.id.iv_news1_type);
				
				holder.rl_news2 = (RelativeLayout)convertView.findViewById(R.id.rl_news2);
				holder.tv_news2_title = (TextView)convertView.findViewById(R.id.tv_news2_title);
				holder.iv_news2_image = (ImageView)convertView.findViewById(R.id.iv_news2_image);
				holder.iv_news2_type = (ImageView)convertView.findViewById(R.id.iv_news2_type);
				
				holder.rl_news3 = (RelativeLayout)convertView.findViewById(R.id.rl_news3);
				holder.tv_news3_title = (TextView)convertView.findViewById(R.id.tv_news3_title);
				holder.iv_news3_image = (ImageView)convertView.findViewById(R.id.iv_news3_image);
				holder.iv_news3_type = (ImageView)convertView.findViewById(R.id.iv_news3_type);
				
				holder.rl_news4 = (RelativeLayout)convertView.findViewById(R.id.rl_news4);
				holder.tv_news4_title = (TextView)convertView.findViewById(R.id.tv_news4_title);
				holder.iv_news4_image = (ImageView)convertView.findViewById(R.id.iv_news4_image);
				holder.iv_news4_type = (ImageView)convertView.findViewById(R.id.iv_news4_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Final so the click listeners below can capture the card and its sub items.
			final DynamicCard card = cards.get(position);
			final List<LatestDynamic> subCards = card.getSubDynamics();
			
			// Shows the update time up to its first '.', for example "10:15:00.0" becomes
			// "10:15:00".
			holder.tv_update_time.setText(card.getUpdateTime().substring(0, card.getUpdateTime().indexOf(".")));
			
			holder.tv_news1_title.setText(card.getTitle());
			String imgUrl_1 = card.getImageUrl();
			holder.iv_news1_image.setTag(imgUrl_1);
			Bitmap bm1 = null;
			if(!TextUtils.isEmpty(imgUrl_1)) {
				bm1 = imageCache.getBitmapFromDiskCache(imgUrl_1);
			}
			int type = card.getType();
			if(type == 1) {         //文字新闻
				holder.iv_news1_image.setVisibility(View.GONE);
				holder.iv_news1_type.setVisibility(View.GONE);
			} else {
				holder.iv_news1_image.setVisibility(View.VISIBLE);
				if(bm1 != null) {
					holder.iv_news1_image.setImageBitmap(bm1);
				} else {
					// Cleared before the load is started, for the same reason as in
					// NewsItemAdapter: a recycled card must not show another card's picture.
					holder.iv_news1_image.setImageBitmap(null);
					if(addBitmapCache && !TextUtils.isEmpty(imgUrl_1)) {
						imageCache.addBitmapToDiskCache(imgUrl_1, holder.iv_news1_image, null);
					}
				}
				if(type == 2) {   //图文新闻
					holder.iv_news1_type.setVisibility(View.GONE);
				} else if(type == 3) {  //视频新闻
					holder.iv_news1_type.setVisibility(View.VISIBLE);
				}
			}
			
			// Branches exist for zero to three sub items; each shown row repeats the head row's
			// image and type handling for its own item.
			if(subCards.size() == 0) {
				holder.rl_news2.setVisibility(View.GONE);
				holder.rl_news3.setVisibility(View.GONE);
				holder.rl_news4.setVisibility(View.GONE);
			} else if(subCards.size() == 1) {			//只有一条子新闻
				holder.rl_news2.setVisibility(View.VISIBLE);
				holder.rl_news3.setVisibility(View.GONE);
				holder.rl_news4.setVisibility(View.GONE);
				holder.tv_news2_title.setText(subCards.get(0).getTitle());
				
				String imgUrl_2 = subCards.get(0).getImageUrl();
				holder.iv_news2_image.setTag(imgUrl_2);
				Bitmap bm2 = null;
				if(!TextUtils.isEmpty(imgUrl_2)) {
					bm2 = imageCache.getBitmapFromDiskCache(imgUrl_2);
				}
				int type2 = subCards.get(0).getType();
				if(type2 == 1) {  		//文字新闻
					holder.iv_news2_image.setVisibility(View.GONE);
					holder.iv_news2_type.setVisibility(View.GONE);
				} else {
					holder.iv_news2_image.setVisibility(View.VISIBLE);
					if(bm2 != null) {
						holder.iv_news2_image.setImageBitmap(bm2);
					} else {
						holder.iv_news2_image.setImageBitmap(null);
						if(addBitmapCache && !TextUtils.isEmpty(imgUrl_2)) {
							imageCache.addBitmapToDiskCache(imgUrl_2, holder.iv_news2_image, null);
						}
					}
					if(type2 == 2) {   //图文新闻
						holder.iv_news2_type.setVisibility(View.GONE);
					} else if(type2 == 3) {  //视频新闻
						holder.iv_news2_type.setVisibility(View.VISIBLE);
					}
				}
			} else if(subCards.size() == 2) {			//有两条子新闻
				holder.rl_news2.setVisibility(View.VISIBLE);
				holder.rl_news3.setVisibility(View.VISIBLE);
				holder.rl_news4.setVisibility(View.GONE);
				holder.tv_news2_title.setText(subCards.get(0).getTitle());
				
				String imgUrl_2 = subCards.get(0).getImageUrl();
				holder.iv_news2_image.setTag(imgUrl_2);
				Bitmap bm2 = null;
				if(!TextUtils.isEmpty(imgUrl_2)) {
					bm2 = imageCache.getBitmapFromDiskCache(imgUrl_2);
				}
				int type2 = subCards.get(0).getType();
				if(type2 == 1) { 	//文字新闻
					holder.iv_news2_image.setVisibility(View.GONE);
					holder.iv_news2_type.setVisibility(View.GONE);
				} else {
					holder.iv_news2_image.setVisibility(View.VISIBLE);
					if(bm2 != null) {
						holder.iv_news2_image.setImageBitmap(bm2);
					} else {
						holder.iv_news2_image.setImageBitmap(null);
						if(addBitmapCache && !TextUtils.isEmpty(imgUrl_2)) {
							imageCache.addBitmapToDiskCache(imgUrl_2, holder.iv_news2_image, null);
						}
					}
					if(type2 == 2) {  //图文新闻
						holder.iv_news2_type.setVisibility(View.GONE);
					} else if(type2 == 3) {
						holder.iv_news2_type.setVisibility(View.VISIBLE);
					}
				}
				
				holder.tv_news3_title.setText(subCards.get(1).getTitle());
				String imgUrl_3 = subCards.get(1).getImageUrl();
				holder.iv_news3_image.setTag(imgUrl_3);
				Bitmap bm3 = null;
				if(!TextUtils.isEmpty(imgUrl_3)) {
					bm3 = imageCache.getBitmapFromDiskCache(imgUrl_3);
				}
				int type3 = subCards.get(1).getType();
				if(type3 == 1) {    //文字新闻
					holder.iv_news3_image.setVisibility(View.GONE);
					holder.iv_news3_type.setVisibility(View.GONE);
				} else {
					holder.iv_news3_image.setVisibility(View.VISIBLE);
					if(bm3 != null) {
						holder.iv_news3_image.setImageBitmap(bm3);
					} else {
						holder.iv_news3_image.setImageBitmap(null);
						if(addBitmapCache && !TextUtils.isEmpty(imgUrl_3)) {
							imageCache.addBitmapToDiskCache(imgUrl_3, holder.iv_news3_image, null);
						}
					}
					if(type3 == 2) {     //图文新闻
						holder.iv_news3_type.setVisibility(View.GONE);
					} else if(type3 == 3) {    //视频新闻
						holder.iv_news3_type.setVisibility(View.VISIBLE);
					}
				}
				
			} else if(subCards.size() == 3) {			//有三条子新闻
				holder.rl_news2.setVisibility(View.VISIBLE);
				holder.rl_news3.setVisibility(View.VISIBLE);
				holder.rl_news4.setVisibility(View.VISIBLE);
				holder.tv_news2_title.setText(subCards.get(0).getTitle());
				String imgUrl_2 = subCards.get(0).getImageUrl();
				holder.iv_news2_image.setTag(imgUrl_2);
				Bitmap bm2 = null;
				if(!TextUtils.isEmpty(imgUrl_2)) {
					bm2 = imageCache.getBitmapFromDiskCache(imgUrl_2);
				}
				int type2 = subCards.get(0).getType();
				if(type2 == 1) {     //文字新闻
					holder.iv_news2_image.setVisibility(View.GONE);
					holder.iv_news2_type.setVisibility(View.GONE);
				} else {
					holder.iv_news2_image.setVisibility(View.VISIBLE);
					if(bm2 != null) {
						holder.iv_news2_image.setImageBitmap(bm2);
					} else {
						holder.iv_news2_image.setImageBitmap(null);
						if(addBitmapCache && !TextUtils.isEmpty(imgUrl_2)) {
							imageCache.addBitmapToDiskCache(imgUrl_2, holder.iv_news2_image, null);
						}
					}
					if(type2 == 2) {     //图文新闻
						holder.iv_news2_type.setVisibility(View.GONE);
					} else if(type2 == 3) {   //视频新闻
						holder.iv_news2_type.setVisibility(View.VISIBLE);
					}
				}
				
				holder.tv_news3_title.setText(subCards.get(1).getTitle());
				String imgUrl_3 = subCards.get(1).getImageUrl();
				holder.iv_news3_image.setTag(imgUrl_3);
				Bitmap bm3 = null;
				if(!TextUtils.isEmpty(imgUrl_3)) {
					bm3 = imageCache.getBitmapFromDiskCache(imgUrl_3);
				}
				int type3 = subCards.get(1).getType();
				if(type3 == 1) {     //文字新闻
					holder.iv_news3_image.setVisibility(View.GONE);
					holder.iv_news3_type.setVisibility(View.GONE);
				} else {
					holder.iv_news3_image.setVisibility(View.VISIBLE);
					if(bm3 != null) {
						holder.iv_news3_image.setImageBitmap(bm3);
					} else {
						holder.iv_news3_image.setImageBitmap(null);
						if(addBitmapCache && !TextUtils.isEmpty(imgUrl_3)) {
							imageCache.addBitmapToDiskCache(imgUrl_3, holder.iv_news3_image, null);
						}
					}
					if(type3 == 2) {    //图文新闻
						holder.iv_news3_type.setVisibility(View.GONE);
					} else if(type3 == 3) {
						holder.iv_news3_type.setVisibility(View.VISIBLE);
					}
				}
				
				holder.tv_news4_title.setText(subCards.get(2).getTitle());
				String imgUrl_4 = subCards.get(2).getImageUrl();
				holder.iv_news4_image.setTag(imgUrl_4);
				Bitmap bm4 = null;
				if(!TextUtils.isEmpty(imgUrl_4)) {
					bm4 = imageCache.getBitmapFromDiskCache(imgUrl_4);
				}
				int type4 = subCards.get(2).getType();
				if(type4 == 1) {   //文字新闻
					holder.iv_news4_image.setVisibility(View.GONE);
					holder.iv_news4_type.setVisibility(View.GONE);
				} else {
					holder.iv_news4_image.setVisibility(View.VISIBLE);
					if(bm4 != null) {
						holder.iv_news4_image.setImageBitmap(bm4);
					} else {
						holder.iv_news4_image.setImageBitmap(null);
						if(addBitmapCache && !TextUtils.isEmpty(imgUrl_4)) {
							imageCache.addBitmapToDiskCache(imgUrl_4, holder.iv_news4_image, null);
						}
					}
					if(type4 == 2) {    //图文新闻
						holder.iv_news4_type.setVisibility(View.GONE);
					} else if(type4 == 3) {
						holder.iv_news4_type.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// Listeners are set again on each bind so a recycled row opens the card now at this
			// position. Passing the card to enterDetail works because DynamicCard is a
			// LatestDynamic.
			holder.rl_news1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flag 0 makes back from the detail pane return to the card list.
					flag = 0;
					enterDetail(card);
				}
			});
			holder.rl_news2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flag = 0;
					enterDetail(subCards.get(0));
				}
			});
			
			holder.rl_news3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flag = 0;
					enterDetail(subCards.get(1));
				}
			});
			
			holder.rl_news4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flag = 0;
					enterDetail(subCards.get(2));
				}
			});
			return convertView;
		}
		
		/**
		 * Holds the lookups for the four rows so recycled card views skip findViewById.
		 */
		class ViewHolder {
			TextView tv_update_time;
			
			RelativeLayout rl_news1;
			TextView tv_news1_title;
			ImageView iv_news1_image;
			ImageView iv_news1_type;
			
			RelativeLayout rl_news2;
			TextView tv_news2_title;
			ImageView iv_news2_image;
			ImageView iv_news2_type;
			
			RelativeLayout rl_news3;
			TextView tv_news3_title;
			ImageView iv_news3_image;
			ImageView iv_news3_type;
			
			RelativeLayout rl_news4;
			TextView tv_news4_title;
			ImageView iv_news4_image;
			ImageView iv_news4_type;
		}
		
	}
	
	/**
	 * 当有子新闻时，最近的动态中显示格式按最近更新时间分组
	 *  ， 头条
	 *     新闻                 时间
	 *     新闻                 时间
	 *     新闻                 时间	
	 *  ， 头条
	 */
	
	@Override
	public void onBackPressed() {
		// Checks run in order: top list, then detail pane by flag, then the card list. Back leaves
		// this screen only through exitByTwoClick, and never falls through to the default
		// handling.
		if(lv_top_dynamic.isShown()) {
			lv_top_dynamic.setVisibility(View.GONE);
			ll_latestdynamic_container.setVisibility(View.VISIBLE);
		} else if(flag == 0) {
			flag = -1;
			sv_news_detail_container.setVisibility(View.GONE);
			ll_latestdynamic_container.setVisibility(View.VISIBLE);
		} else if(flag == 1) {
			flag = -1;
			sv_news_detail_container.setVisibility(View.GONE);
			lv_top_dynamic.setVisibility(View.VISIBLE);
		} else if(ll_latestdynamic_container.isShown()){
			if(ll_latestdynamic_container.getVisibility() == View.VISIBLE) {
				exitByTwoClick();
			}
		}
	}
	/**
	 * Static, so it is shared by every instance; it is true only during the 1000 ms after the
	 * first back press.
	 */
	private static boolean isExit = false;
	private void exitByTwoClick() {
		if(!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_LONG).show();
			// The reset runs on the Timer's own thread after 1000 ms; a second press before then
			// goes to MyTuichuTask.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 1000);
		} else {
			new MyTuichuTask().execute();
		}
	}
	
	/**
	 * Posts loginout for the current user, parses the reply into code1 and msg1, and then exits
	 * the application.
	 */
	class MyTuichuTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog = null;
		
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LatestDynamicActivity.this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在退出系统....");
			progressDialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		};
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				Map<String, String> tParams = new HashMap<String, String>();
				tParams.put("method", "loginout");
				tParams.put("userId", Constant.userId);
				String post = HttpUtil.httpPost(Constant.BASE_URL, tParams);
				if(!TextUtils.isEmpty(post)) {
					parserTuichuJson(post);
				} else {
					toastOnUiThread("获取数据失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(progressDialog != null || progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Both branches call exit, so the app quits whether logout succeeded, failed, or got
			// no reply.
			if(code1 == 0) {
				MyApplication.getInstance().exit();
			} else {
				MyApplication.getInstance().exit();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Filled by parserTuichuJson; msg1 is set to the success text when errorMsg is "0", and
	 * otherwise holds the server's message.
	 */
	private int code1;
	private String msg1 = "";
	
	private void parserTuichuJson(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			JSONObject state = jsonObject.getJSONObject("state");
			code1 = state.getInt("errorCode");
			// org.json's getString also returns a numeric errorMsg as text, so a reply with 0 as a
			// number matches "0" too.
			if (state.getString("errorMsg").equals("0")) {
				msg1 = "退出成功";
			} else {
				msg1 = state.getString("errorMsg");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back here unwinds the same view stack as onBackPressed, and on the card list it exits by
		// a double press as onBackPressed does. Keys it does not consume go to keyDownHandle.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true here consumes the key, so keyDownHandle only sees back presses that
			// none of these views handled.
			if(lv_top_dynamic.isShown()) {
				lv_top_dynamic.setVisibility(View.GONE);
				ll_latestdynamic_container.setVisibility(View.VISIBLE);
				return true;
			}
			
			if(flag == 0) {
				flag = -1;
				sv_news_detail_container.setVisibility(View.GONE);
				ll_latestdynamic_container.setVisibility(View.VISIBLE);
				return true;
			} else if(flag == 1) {
				flag = -1;
				sv_news_detail_container.setVisibility(View.GONE);
				lv_top_dynamic.setVisibility(View.VISIBLE);
				return true;
			} else if(ll_latestdynamic_container.isShown()) {
				exitByTwoClick();
				return true;
			}
		}
		return keyDownHandle(keyCode, event);
	}

	/**
	 * Called with the current network state; the title change goes through the handler so it
	 * reaches tv_title on the UI thread, showing the news title with network and an
	 * unavailable-network notice without it.
	 */
	@Override
	protected void timeHandle(boolean isNetWork) {
		handler.obtainMessage(100, isNetWork?"交易所新闻":"当前网络不可用").sendToTarget();
		super.timeHandle(isNetWork);
	}
}

/*
 * Keeps downloaded images in a single shared instance with two layers: a memory LruCache keyed by
 * the last URL segment, and JPEG files in a disk folder chosen once at start-up.
 * getBitmapFromDiskCache looks in memory first and then on disk, returning null when neither has
 * the image. On a miss, the caller can pass the URL to addBitmapToDiskCache, which queues a
 * DownloadImageRunnable on a two-thread pool. The runnable downloads the image, posts the UI
 * update to the Handler, and then stores the bitmap in memory and on disk. The Handler is created
 * with the instance, so posts reach the thread of the first getInstance call.
 */
package com.obdelia.customerservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片的内存缓存和磁盘缓存，磁盘上没有的图片在后台线程中下载
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	
	private static final String UNIQUE_NAME = "images";
	/**
	 * Counted in KB because sizeOf returns KB, so this allows about 5 MB of bitmaps.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 5 * 1024;
	
	/**
	 * This queue has no limit and backs the executor; clearQueue empties it, dropping downloads
	 * that have not started yet.
	 */
	private LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private ThreadPoolExecutor executor; 
	private Handler handler = new Handler();
	
	private File mCacheDir;
	private LruCache<String, Bitmap> mMemoryCache;
	private Context context;
	
	private static ImageCache uniqueInstance;
	
	private ImageCache(Context context) {
		this.context = context;
		// Core and maximum sizes are both 2, so at most two downloads run at once and the rest
		// wait in the queue.
		this.executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, queue);
		init();
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static ImageCache getInstance(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new ImageCache(context);
		}
		return uniqueInstance;
	}
	
	
	private void init() {
		// The folder is picked once here, so a later change in storage state does not move
		// mCacheDir.
		mCacheDir = getDiskCacheDir(context);
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		
		// 缓存大小以KB计
		mMemoryCache = new LruCache<String, Bitmap>(DEFAULT_MEM_CACHE_SIZE) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Converts to KB, rounding down but never below 1; for example 400 row bytes times
				// 100 rows is 40000 bytes, which counts as 39.
				return ImageCache.getBitmapSize(value) / 1024 == 0 ? 1 : ImageCache.getBitmapSize(value) / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
			}
		};
	}
	
	public static int getBitmapSize(Bitmap bitmap) {
        // Row bytes times height gives the size of the pixel buffer in bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();  
    }
	
	private static File getExternalCacheDir(Context context) {
		// Gives the external storage root followed by the package name and "/cache";
		// getDiskCacheDir then adds "images".
		final String cacheDir = "/" + context.getPackageName() + "/cache";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}
	
	/**
	 * SD卡已挂载时用SD卡上的缓存目录，否则用应用内部缓存目录
	 */
	public static File getDiskCacheDir(Context context) {
		String cacheDir;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			cacheDir = getExternalCacheDir(context).getPath();
		} else {
			cacheDir = context.getCacheDir().getPath();
		}
		return new File(cacheDir + File.separator
				+ UNIQUE_NAME);
	}
	
	public static long getUsableSpace(File path) {
		final StatFs stats = new StatFs(path.getPath());
		// Each factor is cast to long before multiplying, so the product of block size and block
		// count cannot overflow an int.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}
	
	public void shutdown() {
		if (executor != null) {
			// shutdownNow interrupts running downloads and drops queued ones; the executor is not
			// recreated, so later execute calls are rejected.
			executor.shutdownNow();
		}
	}
	
	public boolean clearImageCache(Context context) {
		File cacheDir = getDiskCacheDir(context);
		if (cacheDir.exists()) {
			File[] cache = cacheDir.listFiles();
			for (File f : cache) {
				f.delete();
			}
			
			// Also empties the images folder in internal cache, so files are cleared from
			// whichever place was used; this is only checked when the current folder exists.
			File file = new File(context.getCacheDir().getPath() + File.separator + UNIQUE_NAME);
			if (file.exists()) {
				File[] files = file.listFiles();
				for (File f : files) {
					f.delete();
				}
			}
		}
		return true;
	}
	
	public void clearQueue() {
		queue.clear();
	}
	
	public Bitmap getBitmapFromDiskCache(String url){
		// Uses the same key as DownloadImageRunnable, so two URLs that end in the same file name
		// share one entry.
		String name = url.substring(url.lastIndexOf("/") + 1);
		Bitmap bm = null;
		if (mMemoryCache != null) {
			bm = mMemoryCache.get(name);
		}
		if (bm == null) {
			String imagePath = mCacheDir.getPath() + File.separator + name;
			File file = new File(imagePath);
			if (file.exists()) {
				Log.e("imagePath", imagePath);
				bm = ImageUtil.readBitmapAutoSize(imagePath, 0, 0);
			}
		}
		
		return bm;
	}
	
	public void addBitmapToDiskCache(String url, ImageView view, BaseAdapter adpater){
		// The view's tag must be this same String object, because the posted update compares them
		// with ==.
		executor.execute(new DownloadImageRunnable(url, view, adpater));
	}
	
	private class DownloadImageRunnable implements Runnable {
		private String url;
		private ImageView view;
		private BaseAdapter adpater;
		
		public DownloadImageRunnable(String url, ImageView view, BaseAdapter adpater) {
			this.url = url;
			this.view = view;
			this.adpater = adpater;
		}

		@Override
		public void run() {
			// Locks on the url object itself, so only tasks holding the same String instance wait
			// for each other.
			synchronized (url) {
				String name = url.substring(url.lastIndexOf("/") + 1);
				String imagePath = mCacheDir.getPath() + File.separator + name;
				File bitmapFile = new File(imagePath);
				// An existing file counts as already cached, so nothing is downloaded or posted.
				if (!bitmapFile.exists()) {
					final Bitmap bitmap = ImageFetcher.downloadBitmap(url);
					
					if (bitmap != null) {
						// With an adapter, the list is redrawn so its rows read the cache again;
						// without one, the bitmap is set on the view directly.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// 视图已被复用给别的地址时不再设置
								if (view.getTag() == url) {
									if (adpater != null) {
										adpater.notifyDataSetChanged();
									} else {
										view.setImageBitmap(bitmap);
									}
								}
							}
						});
						mMemoryCache.put(name, bitmap);
						
						try {
							bitmapFile.createNewFile();
						} catch (IOException e) {
							Log.e(TAG, "Error in downloadBitmap - " + e);
							return;
						}
						
						FileOutputStream stream = null;
						try {
							stream = new FileOutputStream(bitmapFile);
							// Always saved as JPEG at quality 100, whatever the source format,
							// under the name taken from the URL.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						} catch (FileNotFoundException e) {
							Log.e(TAG, "Error in downloadBitmap - " + e);
						}finally {
							if (stream != null) {
				                try {
				                	stream.close();
				                } catch (IOException e) {
				                    e.printStackTrace();
				                }
				            }
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Each axis is scaled on its own, so 200x100 resized to 100x100 uses factors 0.5 and 1.0,
	 * which changes the aspect ratio.
	 */
	public Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){
//		// 得到图片的宽，高
		int width = bm.getWidth();
		int height = bm.getHeight();
//		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
//		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
//		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;
	}
}

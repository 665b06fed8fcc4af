/*
 * Shows one image full-screen with touch handling from MultiTouchListener and a context menu that
 * saves it to the gallery. If the imagePath extra is not on disk, its file name is fetched into
 * Constant.photoPath through the inherited downloadFile, with a horizontal progress dialog fed
 * from mProgressCount, and the image is shown once the download returns 0.
 */
package com.obdelia.customerservice.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.NewChatMsgAdapter;
import com.obdelia.customerservice.listener.MultiTouchListener;
import com.obdelia.customerservice.util.FileUtils;

import java.io.File;

public class NewImageViewerActivity extends MessageActivity {
	
	private ProgressDialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imageviewer);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Inherited code such as the timer task and notifications reads this field rather than
		// this, so it must be set early in onCreate.
		context = this;
		imageView = (ImageView) findViewById(R.id.iv_image);
		String imagePath = getIntent().getStringExtra("imagePath");
		// Checked by full path, but a download saves under Constant.photoPath with only the file
		// name, and onPostExecute shows that location.
		if(new File(imagePath).exists()) {
			showImage(imagePath);
		} else {
			new DownLoadTask(FileUtils.getFileName(imagePath), Constant.photoPath).execute();
		}

		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, so the context menu registered
				// below still opens.
				return false;
			}
		});

		imageView.setOnTouchListener(new MultiTouchListener());
		registerForContextMenu(imageView);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        if(v.getId() == R.id.iv_image ) {
            menu.add(0, 0, 0, "保存到相册");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu has a single item, so any selection saves the inherited newBitmap field to the
        // gallery.
        saveImageToPhoto(context, newBitmap);
        return super.onContextItemSelected(item);
    }

	@Override
	protected void onDestroy() {
		NewChatMsgAdapter.button_isClicked = true;
		super.onDestroy();
	}


	class DownLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays -1 if downloadFile throws, which leads to the failure toast.
		 */
		private int isDownloadSuccess = -1;
		private String filename;
		private String path;
		private boolean dialog_show = true;
		public DownLoadTask(String filename, String path) {
			this.filename = filename;
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			try {
				if(dialog_show) {
					showProgressDialog();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				isDownloadSuccess = downloadFile(filename, path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(dialog_show) {
				dialog.dismiss();
			}
			if (isDownloadSuccess == 0) {
				showImage(path + "/" + filename);
			} else {
				Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}


		protected void showProgressDialog() {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle("");
			dialog.setMessage("");
			dialog.setProgress(100);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();

			// downloadFile only writes mProgressCount and publishes nothing itself, so this thread
			// polls it every 100 ms and copies it into the dialog.
			new Thread() {
				public void run() {
					try {
						while (mProgressCount <= 100) {
							dialog.setProgress(mProgressCount);
							Thread.sleep(100);
						}
						dialog.cancel();
					} catch (InterruptedException e) {
						dialog.cancel();
					}
				}
			}.start();
		}
	}
}

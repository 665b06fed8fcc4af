/*
 * Shows an update prompt and, if the user accepts, a non-cancelable progress dialog while a
 * background thread downloads the package to savePath under Constant.MA_ROOT, then opens the
 * installer. The download thread reports back only through mHandler, which moves progress onto the
 * bar and closes the dialog on finish or failure. showDownloadDialog must run before any message
 * arrives, because the handler uses downloadDialog and mProgress.
 */
package com.obdelia.customerservice.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;

import java.io.File;

/**
 * 版本更新：提示新版本内容，同意后用FileDownloadUtils下载安装包并显示进度
 */
public class UpdateManager {

	private Context mContext;
	private String updateMsg;
	private String apkUrl;
	private AlertDialog noticeDialog;
	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	private String savePath = Constant.MA_ROOT + "update.apk";

	/**
	 * Built with no looper argument, so it runs on the thread that creates this manager. A what of
	 * 1 ends the download, 2 carries an Integer progress, and any other value is treated as a
	 * failure.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				downloadDialog.dismiss();
				installApk();
				break;
			case 2:
				mProgress.setProgress((Integer) msg.obj);
				break;
			default:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public UpdateManager(Context context, String updateMsg, String apkUrl) {
		this.mContext = context;
		this.updateMsg = updateMsg;
		this.apkUrl = apkUrl;
	}

	// 显示更新提示
	public void checkUpdateInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(updateMsg);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载新版本");
		builder.setView(v);
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();

		// Creates the target folder before the thread starts writing into it.
		new File(Constant.MA_ROOT).mkdirs();
		new Thread() {
			@Override
			public void run() {
				new FileDownloadUtils(mHandler).downloadFile(apkUrl, savePath);
			}
		}.start();
	}

	private void installApk() {
		File apkFile = new File(savePath);
		// A missing file ends here quietly, with no message to the user.
		if (!apkFile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because mContext may be any Context, not only an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}

package com.obdelia.customerservice.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file and reports through the handler: what 1 = finished, 2 = percent
 * progress in obj, 3 = non-200 response, 4 = any exception, 5 = no connection object.
 */
public class FileDownloadUtils {

	private Handler handler;

	public FileDownloadUtils(Handler handler) {
		super();
		this.handler = handler;
	}
	
	public void downloadFile(String url, String savePath) {
		int tempProgress = -1, progress = 0, completeFileSize = 0, fileSize = 0;
		InputStream iStream = null;
		FileOutputStream fos = null;
		
		try {
			URL downloadUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
			if (conn == null) {
				sendMsg(5);
			}
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fileSize = conn.getContentLength();
				Log.e("123456", "update ------------ 3 fileSize = " + fileSize);
				iStream = conn.getInputStream();

				fos = new FileOutputStream(savePath);
				byte[] buf = new byte[2048];
				int len = -1;
				while ((len = iStream.read(buf)) != -1) {
					completeFileSize += len;
					// Percent of the reported length, e.g. 1024 of 4096 bytes gives 25; an unknown
					// length of -1 shows 0 until the end.
					progress = fileSize > 0 ? (int) (((double) completeFileSize * 100) / fileSize) : 0;
					Log.e("123456", "update ------------4 progress = " + progress);
					fos.write(buf, 0, len);
					synchronized (this) {
						Log.e("123456", "update ------------6 completeFileSize = " + completeFileSize);
						// Completion is signalled when the byte count equals the reported length;
						// a stream without a length signals it at its end, below.
						if (completeFileSize == fileSize) {
							sendMsg(1);
						} else if (tempProgress != progress) {
							Log.e("123456", "update ------------7 progress = " + progress);
							Message msg = handler.obtainMessage();
							msg.what = 2;
							msg.obj = progress;
							handler.sendMessage(msg);
							tempProgress = progress;
						}
					}
				}
				fos.flush();
				fos.close();
				iStream.close();
				if (fileSize < 0) { // 服务器没给长度：读到结尾即下载完成
					sendMsg(1);
				}
			} else {
				sendMsg(3);
			}	
		} catch (Exception e) {
			// Exceptions end the download; its streams are closed.
			FileUtils.closeQuietly(fos);
			FileUtils.closeQuietly(iStream);
			sendMsg(4);
		}
	}
	
	private void sendMsg(int flag) {
		Message msg = handler.obtainMessage();
		msg.what = flag;
		handler.sendMessage(msg);
	}
}

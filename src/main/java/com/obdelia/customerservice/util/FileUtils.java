/*
 * Builds files and folders under the external storage root and adds static helpers for streams,
 * asset text, URL file names and file sizes. The instance methods build paths by joining SD_PATH
 * and the given name, so a FileUtils must be constructed before any of them runs.
 * write2SDFromInput uses createSDDir and createSDFile to make the target, then copies the stream
 * into it. closeQuietly is also used by other classes to close streams after a failure.
 */
package com.obdelia.customerservice.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	/**
	 * Static, so it is shared by every instance and rewritten each time the constructor runs.
	 */
	private static String SD_PATH;

	public String getSD_PATH() {
		return SD_PATH;
	}

	public FileUtils() {
		// Ends with a slash, so a name such as "a/b.txt" becomes the root path followed by
		// "a/b.txt".
		SD_PATH = Environment.getExternalStorageDirectory() + "/";
	}

	public File createSDFile(String fileName) throws Exception {
		File file = new File(SD_PATH + fileName);
		// If the file already exists, createNewFile leaves it in place and the same File is
		// returned; a missing parent folder makes it throw.
		file.createNewFile();
		return file;
	}

	public File createSDDir(String dir) {
		File dirFile = new File(SD_PATH + dir);
		// The result of mkdirs is ignored, so a folder that already exists is fine.
		dirFile.mkdirs();
		return dirFile;
	}

	public boolean isFileExist(String fileName) {
		File file = new File(SD_PATH + fileName);
		return file.exists();
	}

	public File write2SDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			// path and fileName are joined directly, so path should end with a separator, for
			// example "img/" and "a.png".
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int len;
			// Copies in 4 KB chunks until read returns -1; the input stream is left open for the
			// caller to close.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file = null; // 没写完的文件不算成功
		} finally {
			try {
				output.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Returns null when creating or copying failed.
		return file;
	}

	/**
	 * 取URL最后一个"/"之后的部分作为文件名，没有"/"时用当前时间戳
	 */
	public static String getFileName(String url) {
		int index1 = url.lastIndexOf("/");
		String valStr = (index1 != -1) ? url.substring(index1 + 1, url.length()) : new Timestamp(System.currentTimeMillis()).toString();
		return valStr;
	}
	
	/**
	 * 检查SD卡是否已挂载
	 */
	public static boolean checkSDCard() {
		boolean isCheck = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return isCheck;
	}
	
	/**
	 * 关闭流，忽略关闭时的错误；流为空时什么也不做
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static List<String> getEmojiFile(Context context) {
		try {
			List<String> list = new ArrayList<String>();
			InputStream in = context.getResources().getAssets().open("emoji");
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String str = null;
			while ((str = br.readLine()) != null) {
				list.add(str);
			}
			// Closing the reader also closes the asset stream under it.
			closeQuietly(br);
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 读出流中的全部字节，流为空时返回null
	 */
	public static byte[] getByteData(InputStream input) throws Exception {
		DataInputStream servletIn = new DataInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bufSize = 256;
		byte[] bufferByte = new byte[bufSize];
		int l = 0;
		while ((l = servletIn.read(bufferByte)) > -1) {
			baos.write(bufferByte, 0, l);
			baos.flush();
		}
		byte[] inByte = baos.toByteArray();
		// This also closes the caller's stream, because DataInputStream closes the stream it
		// wraps.
		servletIn.close();
		baos.close();
		if (inByte.length==0) {
			inByte= null;
		}
		return inByte;
	}
	
	public static long getFileSize(String filePath) throws Exception {
		File uploadFile = new File(filePath);
		// File.length returns 0 for a file that does not exist, without throwing.
		return uploadFile.length();
	}
}

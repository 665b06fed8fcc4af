/*
 * Loads, scales, rotates and saves bitmaps by file path, using static methods and no shared state.
 * A read can be shrunk while decoding, using a sample size worked out from the file's bounds.
 * getRotateImage turns EXIF orientation into degrees for rotateBitmapByDegree. createSmallImage
 * decodes a whole file, scales it down and writes it through Bitmap2Bytes as a JPEG.
 */
package com.obdelia.customerservice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * 按给定的宽高缩小读取图片，宽高为0时按原尺寸读取
	 */
	public static Bitmap readBitmapAutoSize(String filePath, int outWidth, int outHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A width or height of zero or less skips the bounds pass, so the image is decoded at full
		// size.
		if (outWidth > 0 && outHeight > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			// Each side gives an integer ratio and the larger one wins: a 4000x3000 file read for
			// 800x600 gives max(5, 5) = 5. An image smaller than the target gives 0, which is
			// lifted to 1 below.
			int ratio = Math.max(opts.outWidth / outWidth, opts.outHeight / outHeight);
			opts.inSampleSize = Math.max(ratio, 1);
			opts.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(filePath, opts);
	}

	public static Bitmap readBitmapAutoSize(String filePath, BitmapFactory.Options opts) {
		return BitmapFactory.decodeFile(filePath, opts);
	}

	/**
	 * 读取照片EXIF中的旋转角度
	 */
	public static int getRotateImage(String filePath) {
		try {
			int orientation = new ExifInterface(filePath).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to degrees. Mirrored or unknown orientations, a
			// missing tag and an unreadable file all give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
		// Returns the same object when nothing changes, so a caller cannot assume it gets a new
		// bitmap.
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 生成长边为size像素的缩略图，存为JPEG
	 */
	public static void createSmallImage(String srcPath, String desPath, int size) {
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
		if (bitmap == null) {
			return;
		}
		// The scale comes from the longer side: 1000x500 with size 200 gives 0.2 and a 200x100
		// result. Images already within size are written unscaled.
		float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		Bitmap2Bytes(bitmap, desPath);
	}

	public static Bitmap zoomImg(String filePath, float scale) {
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 把图片以JPEG保存到desPath
	 */
	public static void Bitmap2Bytes(Bitmap bitmap, String desPath) {
		try {
			FileOutputStream out = new FileOutputStream(desPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

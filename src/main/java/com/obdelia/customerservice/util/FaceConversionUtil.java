package com.obdelia.customerservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.obdelia.customerservice.bean.ChatEmoji;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：读取assets/emoji（每行"emoji_N.png,[标签]"），把文字中的[标签]换成表情图片
 */
public class FaceConversionUtil {

	private static FaceConversionUtil mFaceConversionUtil;

	// 表情标签与图片资源ID的对应
	private Map<String, Integer> emojiMap = new HashMap<String, Integer>();

	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();

	private FaceConversionUtil() {
	}

	public static FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	public List<ChatEmoji> getEmojis() {
		return emojis;
	}

	/**
	 * 读取表情文件，建立表情列表
	 */
	public void getFileText(Context context) {
		emojis = new ArrayList<ChatEmoji>();
		emojiMap.clear();
		List<String> lines = FileUtils.getEmojiFile(context);
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			String[] parts = line.split(",");
			if (parts.length != 2) {
				continue;
			}
			String faceName = parts[0].substring(0, parts[0].lastIndexOf("."));
			int resId = context.getResources().getIdentifier(faceName, "drawable",
					context.getPackageName());
			if (resId != 0) {
				emojiMap.put(parts[1], resId);
				emojis.add(new ChatEmoji(resId, parts[1], faceName));
			}
		}
	}

	/**
	 * 把文字中的表情标签替换成图片
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str);
		Matcher matcher = Pattern.compile("\\[[^\\]]+\\]").matcher(str);
		int size = DPIUtil.dip2px(context, 25);
		while (matcher.find()) {
			Integer resId = emojiMap.get(matcher.group());
			if (resId == null) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap == null) {
				continue;
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			spannableString.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}

/*
 * Draws four random characters on a grey background. getValidataAndSetImage picks new characters
 * and returns a copy of them, and onDraw paints them.
 */
package com.obdelia.customerservice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 注册页的验证码：随机4个字符画在图上
 */
public class ValidateCodeView extends View {

	private static final String CHARS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	private String[] codes = new String[4];
	private Random random = new Random();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ValidateCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 生成新的验证码并重画，返回它的4个字符
	 */
	public String[] getValidataAndSetImage() {
		for (int i = 0; i < codes.length; i++) {
			codes[i] = String.valueOf(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		invalidate();
		return codes.clone();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(230, 230, 230));
		float cell = getWidth() / (float) codes.length;
		paint.setTextSize(getHeight() * 0.6f);
		paint.setFakeBoldText(true);
		for (int i = 0; i < codes.length; i++) {
			// Nothing is drawn before the first getValidataAndSetImage call, since the slots start
			// as null.
			if (codes[i] == null) {
				continue;
			}
			// Colours are picked again on every draw, with each channel below 150.
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			// Each character starts a quarter of the way into its cell: a 200 px wide view puts
			// them at 12.5, 62.5, 112.5 and 162.5.
			canvas.drawText(codes[i], cell * i + cell * 0.25f, getHeight() * 0.7f, paint);
		}
	}
}

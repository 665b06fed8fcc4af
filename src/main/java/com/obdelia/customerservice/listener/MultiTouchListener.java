package com.obdelia.customerservice.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * 图片手势：单指拖动，双指缩放。返回false，长按菜单仍由视图自己处理
 */
public class MultiTouchListener implements View.OnTouchListener {

	private float lastX, lastY;
	private float startDistance;
	private float startScale = 1f;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			startScale = view.getScaleX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				if (startDistance > 0) {
					float scale = startScale * distance(event) / startDistance;
					scale = Math.max(0.5f, Math.min(scale, 5f));
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
			} else {
				view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
				view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			startDistance = 0;
			break;
		}
		return false;
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}

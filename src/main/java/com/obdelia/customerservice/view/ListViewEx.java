/*
 * A ListView with a hidden header that is pulled into view from the top. Once the header is pulled
 * past its own height and released, the list switches to a refreshing state and calls the
 * OnRefreshListener. onTouchEvent tracks the drag and picks a state. changeState is the only place
 * that sets the header's arrow, spinner and tip text, and for DONE and REFRESHING its padding. The
 * caller ends a refresh with onRefreshComplete, and until then further pulls are ignored.
 */
package com.obdelia.customerservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.util.Utils;

import java.util.Date;

/**
 * 下拉刷新的列表：在列表顶部下拉超过头部高度后松开，通知刷新
 */
public class ListViewEx extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部下拉距离之比
	private static final int RATIO = 2;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private int headHeight;
	private int state = DONE;
	/**
	 * -1 means that no pull is being tracked in the current gesture.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.list_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured unconstrained before layout, so headHeight is known and the header can start
		// hidden behind an equal negative top padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts tracking in the middle of a gesture once the list has scrolled back to its
			// top.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// The pull is half the finger travel: with headHeight 60, a 150 px drag gives 75,
				// which is enough to release, and the padding becomes 15.
				int pull = (int) (event.getY() - startY) / RATIO;
				if (pull > 0) {
					changeState(pull >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, pull - headHeight, 0, 0);
				} else if (state != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// Releasing past the header starts a refresh, while releasing short of it only hides
			// the header again.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeState(DONE);
			}
			break;
		}
		// Always handed on, so normal scrolling still happens.
		return super.onTouchEvent(event);
	}

	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新:" + Utils.formatDate(new Date(), ""));
		changeState(DONE);
	}

	private void changeState(int newState) {
		state = newState;
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextview.setText("松开刷新");
			break;
		case REFRESHING:
			tipsTextview.setText("正在刷新...");
			// Pins the header fully open while refreshing.
			headView.setPadding(0, 0, 0, 0);
			break;
		default:
			tipsTextview.setText("下拉刷新");
			if (state == DONE) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
			break;
		}
	}
}

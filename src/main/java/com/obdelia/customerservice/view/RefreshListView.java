/*
 * A ListView that asks its listener for more rows when scrolling comes to rest with the last row,
 * the footer, in view. Showing the footer's content is left to the caller through
 * setFooterViewVisibility.
 */
package com.obdelia.customerservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obdelia.customerservice.R;

/**
 * 底部加载更多的列表：滑到底部停下时通知加载下一页，底部提示的显示由调用方控制
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshFooterListener {
		void onRefreshFooter(RefreshListView listView);
	}

	private View mFooterView;
	private View mFooterContent;
	private OnRefreshFooterListener mOnRefreshFooterListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterView = LayoutInflater.from(context).inflate(R.layout.list_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.list_footer);
		// The content stays hidden until the caller asks, though the footer row itself is always
		// in the list.
		mFooterContent.setVisibility(View.GONE);
		addFooterView(mFooterView, null, false);
		// The list listens to its own scrolling, so another setOnScrollListener call would replace
		// this and stop the callbacks.
		setOnScrollListener(this);
	}

	public void setOnRefreshFooterListener(OnRefreshFooterListener listener) {
		mOnRefreshFooterListener = listener;
	}

	public void setFooterViewVisibility(boolean visible) {
		mFooterContent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, so this fires every time scrolling stops at the very end,
		// possibly more than once for the same page.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& mOnRefreshFooterListener != null) {
			mOnRefreshFooterListener.onRefreshFooter(this);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}

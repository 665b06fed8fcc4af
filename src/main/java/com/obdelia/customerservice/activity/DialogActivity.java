/*
 * Shows a grid of avatar images and returns the chosen name to the caller under "STEP1RESULT" with
 * result code 1. Tapping a cell returns that cell's name, and Back returns the value stored under
 * "touxiang" instead.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.MyGifViewAdapterJingTai;

/** 设置 头像 显示 */
public class DialogActivity extends Activity implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private MyGifViewAdapterJingTai adapter;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		init();

	}

	private void init() {
		gridView = (GridView) findViewById(R.id.gridview);
		// The adapter's getListName supplies the value returned for each position, so its order
		// must match the grid cells.
		adapter = new MyGifViewAdapterJingTai(this, "caise");
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent it = new Intent();

		it.putExtra("STEP1RESULT", adapter.getListName().get(position));
		// Result code 1 rather than RESULT_OK (-1), so the caller must check for 1.
		setResult(1, it);
		this.finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the stored "touxiang" value instead of cancelling. A stored "000" is
		// replaced by "098", and a missing value gives "". Both paths use result code 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sp = getSharedPreferences("userInfo", MODE_PRIVATE);
			String stou = sp.getString("touxiang", "");
			Intent it = new Intent();
			if (stou.equals("000")) {
				it.putExtra("STEP1RESULT", "098");
			} else {
				it.putExtra("STEP1RESULT", stou);
			}

			setResult(1, it);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
}

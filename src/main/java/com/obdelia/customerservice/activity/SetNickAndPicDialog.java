/*
 * Shows the dialog_nick layout with a spinner whose adapter lists two avatar drawables, p_001 and
 * pbw_001, in that order; the list is filled before the adapter is created and no selection
 * handling is attached.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Spinner;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.SpinnerPicItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class SetNickAndPicDialog extends Activity {

	
	private Spinner spinner_pic;                  //头像选择
	private SpinnerPicItemAdapter mPicListAdapter;		//获取头像列表
	private List<Integer> mPicList = new ArrayList<Integer>();  //所有头像列表集合
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_nick);
		//初始化列表数据
		mPicList.add(R.drawable.p_001);
		mPicList.add(R.drawable.pbw_001);
		mPicListAdapter = new SpinnerPicItemAdapter(this, mPicList);
		spinner_pic = (Spinner)findViewById(R.id.spinner_piclist);
		spinner_pic.setAdapter(mPicListAdapter);
	}
}

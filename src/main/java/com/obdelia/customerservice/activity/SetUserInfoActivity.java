/*
 * Shows the dialog_nick layout as a full screen with a title bar, setting the title text through
 * MyApplication and opening AboutActivity when the about label is tapped. The return icon and its
 * container are looked up but get no listener here.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.application.MyApplication;

public class SetUserInfoActivity extends Activity {
	private Context context;
	private ImageView iv_return;
	private LinearLayout ll_return_container;
	private TextView tv_title;// 标题
	private TextView tv_about;// 关于
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_nick);
		context = this;
		ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		MyApplication.getInstance().setTopTitleText(tv_title, "股东大汇");
		tv_about = (TextView) findViewById(R.id.tv_about);
	
		// Only the about label gets a click handler; each tap starts a new AboutActivity.
		tv_about.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// 关于
				Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
			}
		});
		
	}

}

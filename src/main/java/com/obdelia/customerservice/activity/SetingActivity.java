/*
 * Lets the user enter a server IP and saves it under the key IP in the userInfo preferences, the
 * same file the registration screen opens. The stored value is shown again when the screen opens.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdelia.customerservice.R;

//这个类用于设置并保存服务器的IP地址

public class SetingActivity extends Activity implements View.OnClickListener{
	private SharedPreferences sp;
	private EditText shuruipId;
	private Button btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seting);
		init();
	}
	private void init() {
		//  实例化SharedPreferences
		sp = getSharedPreferences("userInfo",MODE_PRIVATE);
		shuruipId = (EditText) findViewById(R.id.shuruipId);
		btn = (Button) findViewById(R.id.btn);	
		btn.setOnClickListener(this);
		// 显示之前输入的IP
		if(!(sp.getString("IP", "").equals(""))||(sp.getString("IP", "") != null)){
			// getString falls back to an empty string, so the field stays blank when no IP was
			// saved.
			shuruipId.setText(sp.getString("IP", ""));
		}
	}
	@Override
	public void onClick(View arg0) {
		SharedPreferences.Editor editor = sp.edit();
		// An empty entry only shows a toast and keeps the screen open; otherwise the text is saved
		// untrimmed with a synchronous commit before the screen finishes.
		if(shuruipId.getText().toString().equals("")){
			Toast.makeText(this, "请输入ip", Toast.LENGTH_LONG).show();
		}else{
			// 存储IP
			editor.putString("IP",shuruipId.getText().toString());
			editor.commit();
			// 关闭当前activity
			finish();
		}
	}
	
}

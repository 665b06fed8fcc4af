/*
 * Shows one image in a window without a title bar: onCreate binds the inherited imageView to
 * R.id.iv_image, then passes the "imagePath" extra to the inherited showImage.
 */
package com.obdelia.customerservice.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.obdelia.customerservice.R;

/**
 * 图片浏览Activity
 */
public class ImageViewerActivity extends MessageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imageviewer);
		context = this;
		
		imageView = (ImageView) findViewById(R.id.iv_image);
		
		//取得传递过来的图片路径
		String imagePath = getIntent().getStringExtra("imagePath");
		//调用MessageActivity中的方法,显示图片
		showImage(imagePath);
	}
	
	
}

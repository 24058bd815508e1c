/*
 * Shows the app's version string under a titled bar; finishAc and returnperson both close the
 * screen with the same slide animation.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;

public class VersionActivity extends BaseActivity {
	private TextView tVersion;
	TextView titleView;
	private String versionName;//版本名称
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_version);
		initview();
		super.onCreate(savedInstanceState);
	}


	private void initview() {
		View.inflate(this, R.layout.layout_top_return, null);
		tVersion = (TextView) findViewById(R.id.tv_versionname);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("版本信息");
		// Comes from the inherited getVersionName and is set once, when the screen is created.
		versionName = getVersionName();
		tVersion.setText(versionName);	
	}

	// 标题返回
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	
	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}

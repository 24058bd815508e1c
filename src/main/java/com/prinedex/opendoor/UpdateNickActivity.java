/*
 * Lets the user change their nickname: the trimmed input and the login name from settings are
 * posted on a worker thread. A main-thread handler turns the reply into a toast. On success it
 * saves the nickname under the username preference, sets Constants.isUpdateNick and closes; 1001
 * and 2001 only show a toast. The back key and both View-taking methods close the screen with the
 * same left-slide animation.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNickActivity extends BaseActivity implements
		View.OnClickListener {

	TextView titleView;
	EditText edit_nickname;
	Button submit_btn;
	private String loginname;
	/**
	 * Holds the last trimmed nickname; both initUpdateParams and the success handler read it.
	 */
	String nusername = "";
	String phone = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_nickname);
		initView();
	}

	private void initView() {
		// Read once here, then sent under the username parameter.
		loginname = getStringSharePreferences("settings", "loginName");
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("修改昵称");
		edit_nickname = (EditText) findViewById(R.id.edit_nickname);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
	}

	public void finishAc(View view) {
		this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	public void returnperson(View view) {
		this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press acts, since auto-repeated key events have a repeat count above 0.
		// Returning true stops the default back handling from running as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.finish_left_in,
					R.anim.finish_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			nusername = edit_nickname.getText().toString().trim();
			// Whitespace-only input is empty after trim and gets the prompt instead of a request.
			if (StringHelper.isNullOrEmpty(nusername)) {
				showToast("请输入昵称");
			} else {
				sendUpdateNickReq();
			}
			break;
		default:
			break;
		}
	}

	public static final int PASSWORD_ERROR = 401;

	/**
	 * Runs on the main thread; the preference write and the flag happen only after the server
	 * reports success.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				showToast("修改昵称成功");
				setStringSharedPreferences("settings", "username", nusername);
				Constants.isUpdateNick = true;
				finish();
				break;
			case 1001:
				showToast("请求异常，稍后请重试");
				break;
			case 2001:
				showToast("请检查您的网络");
				break;

			default:
				break;
			}
			// Called for 2001 too, which is sent without the dialog being shown.
			dismissLoadingDialog();
		};

	};

	private void sendUpdateNickReq() {
		if (isConnNet(this)) {
			showLoadingDialog("请稍后...");
			new Thread() {
				public void run() {
					String result = HttpPostHelper.download2(
							"/modify/property/personal/info/",
							initUpdateParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							// Only state 200 with code 100 counts as success; every other state or
							// code, a parse error or an empty reply sends 1001.
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								System.out.println(loginCode);
								if (loginCode == 100) {
									handler.sendEmptyMessage(1000);
								}
								else{
									handler.sendEmptyMessage(1001);
								}
							}else if(code == 404){
								handler.sendEmptyMessage(1001);
							}else{
								handler.sendEmptyMessage(1001);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1001);
						}
					} else {
						handler.sendEmptyMessage(1001);
					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(2001);
		}
	}

	private HashMap<String, Object> initUpdateParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// The login name goes under username and the new nickname under nickname.
		paramsMap.put("username", loginname);
		paramsMap.put("nickname", nusername);
		return paramsMap;
	}
}

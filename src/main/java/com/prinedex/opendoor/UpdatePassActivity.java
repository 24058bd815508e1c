/*
 * Lets a user set a new password: onClick checks the two entries, sendUpdateReq posts the login
 * name and new password from a worker thread, and handler turns the reply into a toast on the
 * activity's thread. The worker and the handler share only message codes (1000, 1001, 401, 2001).
 * onClick writes newPass and newRePass before the request starts, and the worker reads them later.
 * On success the stored login password is replaced and the screen closes.
 */
package com.prinedex.opendoor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 修改密码
 * 
 */
public class UpdatePassActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent when state is 200 but code is not 100; handleMessage shows the same retry toast as for
	 * 1001.
	 */
	public static final int PASSWORD_ERROR = 401;
	TextView titleView;
	EditText et_new_pass,// 新密码
			et_new_pass_re;// 确认新密码
	/**
	 * newRePass is the value stored on success; it equals newPass because the request starts only
	 * after the two match.
	 */
	String newPass = "", newRePass = "", prePass = "";
	int userId = 0;
	ImageView btn_login;
	private String username;
	String phone = "";
	/**
	 * Built with the activity, so handleMessage runs on its thread even though the worker sends
	 * the messages. Every case ends by dismissing the dialog, including 2001, which is sent before
	 * any dialog is shown.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				showToast("密码修改成功");
				setStringSharedPreferences("settings", "loginPass", newRePass);
				finish();
				break;
			case 1001:
			case PASSWORD_ERROR:
				showToast("请求异常，稍后请重试");
				break;
			case 2001:
				showToast("请检查您的网络");
				break;
			default:
				break;
			}
			dismissLoadingDialog();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pass);
		initView();
	}

	protected void returnRegisterActivity() {
		finish();
		((Activity) context).overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("修改密码");
		et_new_pass = (EditText) findViewById(R.id.et_new_pass);
		et_new_pass_re = (EditText) findViewById(R.id.et_new_pass_re);
		btn_login = (ImageView) findViewById(R.id.btn_login);

		btn_login.setOnClickListener(this);
		username = getStringSharePreferences("settings", "loginName");

	}

	private void sendUpdateReq() {
		if (isConnNet(this)) {
			showLoadingDialog("正在重置密码中,请稍后...");
			// Reply mapping: state 200 with code 100 gives 1000, and state 200 with any other code
			// gives 401. Any other state, bad JSON or an empty reply gives 1001.
			new Thread() {

				public void run() {
					String result = HttpPostHelper.download2(
							"/modify/property/password/", initUpdateParams());
					System.out.println(result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject
										.optInt("code");
								if (loginCode == 100) {
									handler.sendEmptyMessage(1000);
								} else {
									handler.sendEmptyMessage(PASSWORD_ERROR);
								}
							} else if (code == 404) {
								handler.sendEmptyMessage(1001);
							} else {
								handler.sendEmptyMessage(1001);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1001);
						}
					} else {
						handler.sendEmptyMessage(1001);
					}
				}
			}.start();

		} else {
			handler.sendEmptyMessage(2001);
		}

	}

	/**
	 * Only username and password are sent; the confirmation stays local.
	 */
	private HashMap<String, Object> initUpdateParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("username", username);
		paramsMap.put("password", newPass);
		return paramsMap;

	}

	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	// 标题返回
	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press closes with the slide animation; repeats fall
		// through.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(R.anim.finish_left_in,
					R.anim.finish_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			// Trimmed, so spaces at the ends never count; for example ' abc123 ' becomes 'abc123',
			// 6 characters, which passes.
			newPass = et_new_pass.getText().toString().trim();
			newRePass = et_new_pass_re.getText().toString().trim();
			if (StringHelper.isNullOrEmpty(newPass)) {
				showToast("请输入新密码");
			} else {
				// The first failing check wins, in this order: empty, length 6 to 16, confirmation
				// empty, its length, then a match. For example, 'abc12' (5 characters) gets the
				// length toast before the confirmation is read.
				if (newPass.length() >= 6 && newPass.length() <= 16) {
					if (StringHelper.isNullOrEmpty(newRePass)) {
						showToast("请再次输入新密码");
					} else {
						if (newRePass.length() >= 6 && newRePass.length() <= 16) {
							if (newRePass.equals(newPass)) {
								sendUpdateReq();
							} else {
								showToast("两次输入的密码不一致");
							}
						} else {
							showToast("请输入6到16位密码");
						}
					}

				} else {
					showToast("请输入6到16位密码");
				}

			}
			break;
		default:
			break;
		}
	}
}

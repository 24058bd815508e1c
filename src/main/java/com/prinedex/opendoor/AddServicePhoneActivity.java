/*
 * Collects a position, a name, a mobile number and a property phone from four text fields, checks
 * them when the submit image is tapped, then posts them with the community name from the
 * "settings" preferences on a background thread. The worker thread parses the JSON reply and sends
 * a message code to the handler. The handler shows a toast on the main thread, and on success it
 * sets the shared refresh flag and closes the screen. The string fields filled in onClick are read
 * by initCommunityParams on the worker thread, so they must be captured before sendSubmitRequest
 * starts.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * 添加物业电话
 * 
 */
public class AddServicePhoneActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes sent to the handler; 2001 is used as a third code when there is no network
	 * connection.
	 */
	public static final int REQUEST_SUCCESS = 601;
	public static final int REQUEST_FAILED = 602;
	int flag = 0;
	private EditText mZhiwei;
	private EditText mName;
	private EditText mPhone;
	private EditText mWuye;
	private ImageView mSubmit;
	/**
	 * Trimmed copies of the inputs taken at submit time; the request is built from these rather
	 * than from the EditText widgets.
	 */
	private String zhiwei;
	private String name;
	private String phone;
	private String wuye;
	private String community;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addphone);

		initView();
	}

	private TextView mText;

	private void initView() {
		View view = findViewById(R.id.addphone_top);
		// The community name is read once when the views are set up and sent as community_name
		// with every submit.
		community = this.getStringSharePreferences("settings", "community");
		mText = (TextView) view.findViewById(R.id.title);
		mText.setText("添加电话");
		mZhiwei = (EditText) findViewById(R.id.et_add_zhiwei);
		mName = (EditText) findViewById(R.id.et_add_name);
		mPhone = (EditText) findViewById(R.id.et_add_phone);
		mWuye = (EditText) findViewById(R.id.et_add_wuye);
		mSubmit = (ImageView) findViewById(R.id.iv_add_submit);
		mSubmit.setOnClickListener(this);
	}

	/**
	 * The View parameter matches the signature Android needs for a layout onClick method; it
	 * closes with the same slide animation used after a successful submit.
	 */
	public void finishAc(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_add_submit: {
			// Trimming makes input that is only spaces count as empty in the checks below.
			zhiwei = mZhiwei.getText().toString().trim();
			name = mName.getText().toString().trim();
			phone = mPhone.getText().toString().trim();
			wuye = mWuye.getText().toString().trim();

			// Checks run in order and only the first failure is shown; the mobile number and the
			// property phone both go through the same phone-number check.
			if (TextUtils.isEmpty(zhiwei)) {
				this.showToast("请输入被添加人的职位");
			} else if (TextUtils.isEmpty(name)) {
				this.showToast("请输入被添加人的姓名");
			} else if (!StringHelper.isPhoneNumberValid(phone)) {
				this.showToast("请输入正确的手机号");
			} else if (!StringHelper.isPhoneNumberValid(wuye)) {
				this.showToast("请输入正确的物业电话");
			} else {
				sendSubmitRequest();
			}
		}
			break;
		}
	}

	private void sendSubmitRequest() {
		// When offline, 2001 is sent without a loading dialog being shown; the handler's dismiss
		// call still runs.
		if (isConnNet(this)) {
			showLoadingDialog("正在提交，请稍后");
			new Thread() {

				public void run() {
					// The blocking HTTP call runs here, off the main thread, and the reply is
					// handed back only through handler messages.
					String result = HttpPostHelper.download2("/put/property/phone/list/", initCommunityParams());
					Log.i("code", result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							// Success needs both state 200 and code 100. Any other state or code, or a
							// parse error, counts as failure.
							if (code == 200) {

								int loginCode = jsonObject.optInt("code");

								if (loginCode == 100) {
									handler.sendEmptyMessage(REQUEST_SUCCESS);

								} else {
									handler.sendEmptyMessage(REQUEST_FAILED);

								}
							} else {
								handler.sendEmptyMessage(REQUEST_FAILED);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(REQUEST_FAILED);
						}
					} else {
						handler.sendEmptyMessage(REQUEST_FAILED);
					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(2001);
		}
	}

	// 构造提交参数
	private HashMap<String, Object> initCommunityParams() {
		// Maps the local fields to server field names: zhiwei is sent as title and wuye as sphone.
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("community_name", community);
		paramsMap.put("title", zhiwei);
		paramsMap.put("name", name);
		paramsMap.put("phone", phone);
		paramsMap.put("sphone", wuye);
		return paramsMap;
	}

	/**
	 * Created in a field initializer during activity construction, so it posts to the main
	 * thread's looper and can touch views and show toasts.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS: {
				AddServicePhoneActivity.this.showToast("添加成功");
				// A static flag other code can read to learn that the service phone list changed;
				// it is set before the screen closes.
				Constants.isRefreshService = true;
				if (flag == 1) {
					Constants.isRefreshService = true;
				}
				finish();
				AddServicePhoneActivity.this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
			}
				break;
			case REQUEST_FAILED:
				AddServicePhoneActivity.this.showToast("请求异常，稍后请重试");
				break;
			case 2001:
				AddServicePhoneActivity.this.showToast("请检查您的网络");
				break;
			}
			// Runs for every message. Only success closes the screen, so after a failure the user
			// can correct the entry and submit again.
			dismissLoadingDialog();
		};
	};
}

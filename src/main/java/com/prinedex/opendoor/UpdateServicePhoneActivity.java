/*
 * Edits one property phone record, picked by the launching intent's 'id' extra. onClick checks
 * four fields, and sendUpdateRequest posts them from a worker thread to /modify/property/phone/.
 * Results reach handler as REQUEST_SUCCESS, REQUEST_FAILED or 2001. On success handler sets
 * Constants.isRefreshService and closes the screen with the slide animation.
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

public class UpdateServicePhoneActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView mText;
	/**
	 * Trimmed values captured by onClick and read later by initUpdateParams on the worker thread.
	 */
	private String zhiwei, name, phone, wuye;
	private EditText mZhiwei, mName, mPhone, mWuye;
	private ImageView mSubmit;
	/**
	 * Sent as property_phone_id to name the record being changed.
	 */
	private String id;
	int flag = 0;
	public static final int REQUEST_SUCCESS = 601;
	public static final int REQUEST_FAILED = 602;
	/**
	 * Runs on the activity's thread; every path ends in dismissLoadingDialog, even 2001, which is
	 * sent without a dialog showing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS:
				showToast("修改成功");
				// Set on every success, whatever flag holds.
				Constants.isRefreshService = true;
				if (flag == 1) {
					Constants.isRefreshService = true;
				}
				finish();
				overridePendingTransition(R.anim.finish_left_in,
						R.anim.finish_left_out);
				break;
			case REQUEST_FAILED:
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
		setContentView(R.layout.activity_update_serivice);
		initView();
	}

	private void initView() {
		id = getIntent().getStringExtra("id");
		mText = (TextView) findViewById(R.id.title);
		mText.setText("修改电话");
		mZhiwei = (EditText) findViewById(R.id.et_zhiwei);
		mName = (EditText) findViewById(R.id.et_name);
		mPhone = (EditText) findViewById(R.id.et_phone);
		mWuye = (EditText) findViewById(R.id.et_wuye);
		mSubmit = (ImageView) findViewById(R.id.iv_submit);
		mSubmit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_submit:
			zhiwei = mZhiwei.getText().toString().trim();
			name = mName.getText().toString().trim();
			phone = mPhone.getText().toString().trim();
			wuye = mWuye.getText().toString().trim();
			// Stops at the first failure: empty position, then empty name, then the phone, then
			// the property phone. Both numbers go through isPhoneNumberValid, so they must pass
			// the same format.
			if (TextUtils.isEmpty(zhiwei)) {
				showToast("请输入被添加人的职位");
			} else if (TextUtils.isEmpty(name)) {
				showToast("请输入被添加人的姓名");
			} else if (!StringHelper.isPhoneNumberValid(phone)) {
				showToast("请输入正确的手机号");
			} else if (!StringHelper.isPhoneNumberValid(wuye)) {
				showToast("请输入正确的物业电话");
			} else {
				sendUpdateRequest();
			}
			break;

		default:
			break;
		}
	}

	private void sendUpdateRequest() {
		if (isConnNet(this)) {
			showLoadingDialog("正在提交，请稍后");
			// Reply mapping: state 200 with code 100 gives REQUEST_SUCCESS. Any other state or
			// code, an exception while parsing, or an empty reply gives REQUEST_FAILED.
			new Thread() {
				public void run() {
					String result = HttpPostHelper.download2(
							"/modify/property/phone/",
							initUpdateParams());
					Log.i("code", result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// 判断请求是否已成功返回数据
							if (jsonObject.optInt("state") == 200) {
								int loginCode = jsonObject
										.optInt("code");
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
				}
			}.start();
		} else {
			handler.sendEmptyMessage(2001);
		}
	}

	/**
	 * Keys differ from the screen labels: the position goes as title and the property number as
	 * sphone.
	 */
	private HashMap<String, Object> initUpdateParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("property_phone_id", id);
		paramsMap.put("title", zhiwei);
		paramsMap.put("name", name);
		paramsMap.put("phone", phone);
		paramsMap.put("sphone", wuye);
		return paramsMap;
	}

	// 标题返回
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}

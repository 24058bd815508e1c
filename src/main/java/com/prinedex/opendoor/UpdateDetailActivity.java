/*
 * Collects a room number, name and remark and posts them with the phone extra on a worker thread.
 * The community from settings and the floor and unit extras are only displayed. Save checks the
 * three inputs in order and stores them in fields that initSaveParams reads. The worker then sends
 * 1000 or 1001 to a main-thread handler, which shows a toast, finishes on success and closes the
 * loading dialog.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTitle;
	/**
	 * Trimmed room number, name and remark, filled on each save click and read by initSaveParams
	 * on the worker thread.
	 */
	private String fanghao;
	private String mingzi;
	private String beizhu;
	private TextView mCommunity;
	private String community;
	private String floornum;
	private TextView mFloorNum;
	private String unitnum;
	private TextView mUnitNum;
	private EditText mRoomNum;
	private EditText mName;
	private EditText mRemark;
	private Button mSave;
	private String phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatedetail);
		community = getStringSharePreferences("settings", "community");
		// Floor, unit and phone come from the launching intent; each is null if its extra is
		// absent.
		floornum = getIntent().getStringExtra("floornum");
		unitnum = getIntent().getStringExtra("unitnum");
		phone = getIntent().getStringExtra("phone");
		initView();
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mCommunity = (TextView) findViewById(R.id.tv_detail_community);
		mFloorNum = (TextView) findViewById(R.id.tv_detail_floornum);
		mUnitNum = (TextView) findViewById(R.id.tv_detail_unitnum);
		mRoomNum = (EditText) findViewById(R.id.et_detail_roomnum);
		mName = (EditText) findViewById(R.id.et_detail_name);
		mRemark = (EditText) findViewById(R.id.et_detail_remark);
		mSave = (Button) findViewById(R.id.btn_detail_save);

		mTitle.setText("修改详情");
		mCommunity.setText(community);
		mFloorNum.setText(floornum);
		mUnitNum.setText(unitnum);
		mSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_detail_save:
			fanghao = mRoomNum.getText().toString().trim();
			mingzi = mName.getText().toString().trim();
			beizhu = mRemark.getText().toString().trim();
			// Checks stop at the first empty field, so each click shows at most one prompt;
			// whitespace-only input is empty after trim.
			if (TextUtils.isEmpty(fanghao)) {
				showToast("请输入房号");
			} else if (TextUtils.isEmpty(mingzi)) {
				showToast("请输入姓名");
			} else if (TextUtils.isEmpty(beizhu)) {
				showToast("请输入备注详情");
			} else {
				// 发送修改详情请求
				sendSaveDetailRequest();

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Bound to the main thread; 1000 closes the screen, while 1001 keeps it open so the user can
	 * retry.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				showToast("提交信息成功");
				finish();
				break;
			case 1001:
				showToast("提交信息失败请您稍后再试!");
				break;

			default:
				break;
			}
			// Runs for every message, including 2001, which has no case and is sent without the
			// dialog being shown.
			dismissLoadingDialog();
		};

	};

	private void sendSaveDetailRequest() {
		if (isConnNet(this)) {
			// 连接网络
			// 显示加载框
			showLoadingDialog("正在提交...");
			// The dialog stays up until the handler receives a reply message.
			new Thread() {
				@Override
				public void run() {
					int loginCode;
					int code;
					String result = HttpPostHelper.download2(
							"/put/permission/info/", initSaveParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");
							// Only state 200 with code 100 is success; any other pair reports
							// failure.
							if (code == 200 && loginCode == 100) {
								handler.sendEmptyMessage(1000);
							} else {
								handler.sendEmptyMessage(1001);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1001);
						}
					} else {
						// An empty or null reply is treated the same as a failed request.
						handler.sendEmptyMessage(1001);
					}
				};

			}.start();
		} else {
			// 网络未连接
			handler.sendEmptyMessage(2001);
		}

	}

	private HashMap<String, Object> initSaveParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// Only the three inputs and the phone extra are sent; community, floor and unit are not.
		paramsMap.put("room_num", fanghao);
		paramsMap.put("name", mingzi);
		paramsMap.put("remark", beizhu);
		paramsMap.put("phone", phone);

		return paramsMap;
	}

	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

}

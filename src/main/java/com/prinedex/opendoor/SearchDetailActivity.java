/*
 * Edits the detail record for one phone number, using floornum, unitnum and phone from the intent
 * and community from the settings preferences, all shown read-only. On save it requires the three
 * form fields to be non-empty, then posts them with phone to /put/permission/info/ on a worker
 * thread. The worker answers through handler with 1000 or 1001, and handler shows a toast, closes
 * the loading dialog and finishes the screen on 1000.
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

public class SearchDetailActivity extends BaseActivity implements View.OnClickListener {

	private String community, floornum, unitnum, phone;
	/**
	 * Trimmed form values captured in onClick before the worker starts; initSaveParams reads them
	 * from that thread, so they must be set first.
	 */
	private String fanghao, mingzi, beizhu;
	private TextView mCommunity, mFloorNum, mUnitNum;
	private EditText mRoomNum, mName, mRemark;
	private Button mSave;
	private TextView mTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchdetail);
		community = getStringSharePreferences("settings", "community");
		floornum = getIntent().getStringExtra("floornum");
		unitnum = getIntent().getStringExtra("unitnum");
		phone = getIntent().getStringExtra("phone");
		initView();
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mCommunity = (TextView) findViewById(R.id.tv_search_community);
		mFloorNum = (TextView) findViewById(R.id.tv_search_floornum);
		mUnitNum = (TextView) findViewById(R.id.tv_search_unitnum);
		mRoomNum = (EditText) findViewById(R.id.et_search_roomnum);
		mName = (EditText) findViewById(R.id.et_search_name);
		mRemark = (EditText) findViewById(R.id.et_search_remark);
		mSave = (Button) findViewById(R.id.btn_search_save);
		mTitle.setText("修改详情");
		mCommunity.setText(community);
		mFloorNum.setText(floornum);
		mUnitNum.setText(unitnum);
		mSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_save:
			fanghao = mRoomNum.getText().toString().trim();
			mingzi = mName.getText().toString().trim();
			beizhu = mRemark.getText().toString().trim();
			// Checks stop at the first empty field, and whitespace-only input counts as empty
			// because of the trim above.
			if (TextUtils.isEmpty(fanghao)) {
				showToast("请输入房号");
				return;
			}
			if (TextUtils.isEmpty(mingzi)) {
				showToast("请输入姓名");
				return;
			}
			if (TextUtils.isEmpty(beizhu)) {
				showToast("请输入备注详情");
				return;
			}
			sendSaveDetailRequest();
			break;
		}
	}

	private void sendSaveDetailRequest() {
		if (isConnNet(this)) {
			showLoadingDialog("正在提交...");
			// The HTTP call runs off the main thread; each outcome becomes a message for handler
			// instead of touching views here.
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/put/permission/info/", initSaveParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							int loginCode = jsonObject.optInt("code");

							// Success needs both state 200 and code 100. Any other reply,
							// unparsable JSON or an empty result posts 1001.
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
						handler.sendEmptyMessage(1001);
					}
				}
			}.start();
		} else {
			// With no network no thread starts and no loading dialog opens; handler has no case
			// for 2001, so only dismissLoadingDialog runs.
			handler.sendEmptyMessage(2001);
		}
	}

	private HashMap<String, Object> initSaveParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("room_num", fanghao);
		paramsMap.put("name", mingzi);
		paramsMap.put("remark", beizhu);
		paramsMap.put("phone", phone);
		return paramsMap;
	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so worker messages
	 * are handled there, where toasts and finish are allowed.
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
			}
			// Runs after every message, closing the dialog opened in sendSaveDetailRequest whether
			// or not the save worked.
			dismissLoadingDialog();
		}
	};

	/**
	 * overridePendingTransition follows finish so the slide animation applies to this exit.
	 */
	public void finishAc(View view) {
		this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}

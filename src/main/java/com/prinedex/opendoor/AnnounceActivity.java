/*
 * Lets the user write a notice title and body, requires both to be non-empty, then posts them with
 * the stored community name on a worker thread. The worker reads state and code from the JSON
 * reply and sends one of several message codes to the handler, which shows a toast on the main
 * thread. On success the handler also sets Constants.isRefreshNotice and closes the screen. title
 * and matter are captured in onClick and read by initNoticeParams on the worker thread.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceActivity extends BaseActivity implements View.OnClickListener {

	private EditText mTitle;
	private EditText mContent;
	private ImageView mSubmit;
	private String title;
	private String matter;
	private TextView mText;
	String community;
	/**
	 * A handler message code only; its value 100 matches the server's success code but is not
	 * compared with the reply.
	 */
	public static final int SUBMIT_SUCCESS = 100;
	int flag = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announce);
		community = getStringSharePreferences("settings", "community");
		initView();

	}

	private void initView() {
		mText = (TextView) findViewById(R.id.title);
		mText.setText("发表公告");
		mTitle = (EditText) findViewById(R.id.et_notice_title);
		mContent = (EditText) findViewById(R.id.et_notice_text);
		mSubmit = (ImageView) findViewById(R.id.iv_notice_submit);
		mSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_notice_submit: {
			title = mTitle.getText().toString().trim();
			matter = mContent.getText().toString().trim();
			// The values are already trimmed, so a title or body made only of spaces is rejected
			// here.
			if (StringHelper.isNullOrEmpty(title)) {
				this.showToast("请输入标题");
			} else if (StringHelper.isNullOrEmpty(matter)) {
				this.showToast("请输入内容");
			} else {
				sendNoticeRequest();
			}
		}
			break;
		}
	}

	private void sendNoticeRequest() {
		// When offline, 2001 is sent directly and no loading dialog is opened.
		if (isConnNet(this)) {
			this.showLoadingDialog("正在提交，请稍后");
			new Thread() {
				// Fields of the anonymous thread, set from the reply on each run.
				private int loginCode;
				private int code;

				public void run() {
					// Blocking request; its reply is parsed on this thread and only message codes
					// are sent to the UI.
					String result = HttpPostHelper.download2("/put/notice/", initNoticeParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");
							// Success needs both state 200 and code 100; for example, state 200
							// with code 103 falls to the generic failure 1001.
							if (code == 200 && loginCode == 100) {
								handler.sendEmptyMessage(SUBMIT_SUCCESS);
							} else if (code == 500 && loginCode == 103) {
								// Server error 103 posts 101. The handler has no case for it, so
								// only the loading dialog is dismissed. Any other failure posts 1001.
								handler.sendEmptyMessage(101);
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
				};
			}.start();
		} else {
			handler.sendEmptyMessage(2001);
		}
	}

	// 构造公告参数
	private HashMap<String, Object> initNoticeParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("community_name", community);
		paramsMap.put("notice_title", title);
		paramsMap.put("content", matter);
		return paramsMap;
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBMIT_SUCCESS: {
				AnnounceActivity.this.showToast("发送成功");
				// 标记公告列表需要刷新
				Constants.isRefreshNotice = true;
				if (flag == 1) {
					Constants.isRefreshNotice = true;
				}
				dismissLoadingDialog();
				finish();
				AnnounceActivity.this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
			}
				break;
			case 1001: {
				AnnounceActivity.this.showToast("请求异常，稍后请重试");
			}
				break;
			case 2001: {
				AnnounceActivity.this.showToast("请检查您的网络");
			}
				break;
			}
			// Runs for every message, including 101, which has no case of its own.
			dismissLoadingDialog();

		};

	};

	/**
	 * Closes the screen with the slide-out animation; the View parameter fits Android's layout
	 * onClick signature.
	 */
	public void finishAc(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	/**
	 * Does the same as finishAc under a second name.
	 */
	public void returnperson(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}

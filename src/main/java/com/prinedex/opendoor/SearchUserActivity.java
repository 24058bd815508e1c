/*
 * Looks up a resident by phone number within the stored community and lets the user open or close
 * that resident's permission or edit the record. A search click posts phone and community_name to
 * /phone/search/ on a worker thread; the reply is parsed there and passed to handler as a Message
 * carrying a Bundle. handler, on the main thread, copies the result into the activity fields,
 * shows the info panel and binds the cancel, dredge and update listeners, so those actions work
 * only after a successful search. Cancel and dredge run their own worker threads and report
 * through handler the same way.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Values for Message.what posted to handler; each request posts at most one, and a reply
	 * matching none of the checked state and code pairs posts nothing.
	 */
	public static final int REQUEST_SUCCESS = 601;
	public static final int REQUEST_FAILED = 602;
	public static final int CANCLE_SUCCESS = 603;
	public static final int CANCLE_FAILED = 604;
	public static final int DREDGE_SUCCESS = 605;
	public static final int DREDGE_FAILED = 606;
	public static final int NO_USER = 607;

	/**
	 * phone is the number from the last search click. telphone, floornum and unitnum hold the last
	 * successful search result, the user shown, and cancel and dredge send telphone.
	 */
	private String community, floornum, unitnum, telphone, phone;
	private EditText mEtSearch;
	private ImageView mSearch;
	private LinearLayout mLlInfo;
	private TextView mTvBuilding, mTvUnit, mTvUpdate, mTvTelPhone, mTvDredge;
	private Button mBtnDredge, mBtnCancle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchuser);
		community = getStringSharePreferences("settings", "community");
		initView();
	}

	private void initView() {
		mEtSearch = (EditText) findViewById(R.id.et_search_phone);
		mSearch = (ImageView) findViewById(R.id.iv_search);
		mLlInfo = (LinearLayout) findViewById(R.id.ll_search_info);
		mTvBuilding = (TextView) findViewById(R.id.tv_building);
		mTvUnit = (TextView) findViewById(R.id.tv_unit);
		mTvUpdate = (TextView) findViewById(R.id.tv_update);
		mTvTelPhone = (TextView) findViewById(R.id.tv_telephone);
		mBtnDredge = (Button) findViewById(R.id.btn_dredge);
		mBtnCancle = (Button) findViewById(R.id.btn_cancle);
		mTvDredge = (TextView) findViewById(R.id.tv_dredge);
		// iv_search is the only id this onClick handles; the other four views get this listener
		// now but do nothing until a successful search replaces their listeners in handler.
		mSearch.setOnClickListener(this);
		mTvUpdate.setOnClickListener(this);
		mTvTelPhone.setOnClickListener(this);
		mBtnDredge.setOnClickListener(this);
		mBtnCancle.setOnClickListener(this);
	}

	public void finishAc(View view) {
		this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search:
			phone = mEtSearch.getText().toString().trim();
			// Empty or whitespace-only input stops here with a toast and no request.
			if (TextUtils.isEmpty(phone)) {
				showToast("请输入您要搜索的手机号码");
				return;
			}
			sendSearchRequest();
			break;
		}
	}

	private void sendSearchRequest() {
		if (isConnNet(this)) {
			new Thread() {
				// These thread fields shadow the activity's telphone, unitnum and floornum, so the
				// worker never writes activity state; values travel in the Bundle and are copied
				// on the main thread.
				private int code, loginCode;
				private String telphone, state, unitnum, floornum;

				@Override
				public void run() {
					String result = HttpPostHelper.download2("/phone/search/",
							initPhoneParams());
					Log.i("code", result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");

							// Only state 200 with code 100 is a hit; getString throws if data or
							// any of its four keys is missing, which lands in the catch and posts
							// REQUEST_FAILED.
							if (code == 200 && loginCode == 100) {
								JSONObject datas = jsonObject
										.getJSONObject("data");
								telphone = datas.getString("phone");
								state = datas.getString("state");
								unitnum = datas.getString("unit_num");
								floornum = datas.getString("floor_num");
								Bundle bundle = new Bundle();
								bundle.putString("phone", telphone);
								bundle.putString("state", state);
								bundle.putString("unitnum", unitnum);
								bundle.putString("floornum", floornum);
								Message message = new Message();
								message.setData(bundle);
								message.what = REQUEST_SUCCESS;
								handler.sendMessage(message);
							}
							// State 500 with code 104 means no matching user; any other pairing
							// posts no message and the screen stays as it was.
							if (code == 500 && loginCode == 104) {
								handler.sendEmptyMessage(NO_USER);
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

	private HashMap<String, Object> initPhoneParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("community_name", community);
		return paramsMap;
	}

	/**
	 * Created while the activity is constructed on the main thread, so worker results reach the
	 * views and the floornum, unitnum and telphone fields only through here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS:
				Bundle b = msg.getData();
				floornum = b.getString("floornum");
				unitnum = b.getString("unitnum");
				telphone = b.getString("phone");
				String state = b.getString("state");
				// state是1的话表示已开通的用户
				mLlInfo.setVisibility(View.VISIBLE);
				mTvBuilding.setText(floornum);
				mTvUnit.setText(unitnum);
				mTvTelPhone.setText(telphone);
				// Example: state "1" leaves cancel visible, hides dredge and shows mTvDredge; "0",
				// null or any other value shows both buttons and hides mTvDredge.
				if ("1".equals(state)) {
					mBtnCancle.setVisibility(View.VISIBLE);
					mBtnDredge.setVisibility(View.GONE);
					mTvDredge.setVisibility(View.VISIBLE);
				} else {
					mBtnCancle.setVisibility(View.VISIBLE);
					mBtnDredge.setVisibility(View.VISIBLE);
					mTvDredge.setVisibility(View.GONE);
				}

				// Listeners are replaced on every successful search; each reads telphone, floornum
				// and unitnum when clicked, so they act on the latest result.
				mBtnCancle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendCancleRequest();
					}
				});
				mBtnDredge.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendDredgeRequest();
					}
				});
				mTvUpdate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Bundle keys match the extra names SearchDetailActivity reads in
						// onCreate.
						Bundle bundle = new Bundle();
						bundle.putString("floornum", floornum);
						bundle.putString("unitnum", unitnum);
						bundle.putString("phone", telphone);
						openActivity(SearchDetailActivity.class, bundle);
					}
				});
				break;
			case NO_USER:
				showToast("无此用户");
				break;
			case CANCLE_SUCCESS:
				showToast("注销授权成功");
				// Cancel success shows the dredge button again and leaves cancel visible, so the
				// user can switch back.
				mBtnDredge.setVisibility(View.VISIBLE);
				mTvDredge.setVisibility(View.GONE);
				break;
			case CANCLE_FAILED:
				showToast("网络不好,请您稍后再试!");
				break;
			case DREDGE_SUCCESS:
				showToast("授权成功");
				mBtnDredge.setVisibility(View.GONE);
				mTvDredge.setVisibility(View.VISIBLE);
				break;
			case DREDGE_FAILED:
				showToast("网络不好,请您稍后再试!");
				break;
			}
		}
	};

	/**
	 * Sends telphone from the last successful search to /permission/close/; codes 103 and 105
	 * under state 500 both map to CANCLE_FAILED, as do empty replies and bad JSON.
	 */
	private void sendCancleRequest() {
		if (isConnNet(this)) {
			new Thread() {
				private int code, loginCode;

				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/permission/close/", initCancleParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");

							if (code == 200 && loginCode == 100) {
								handler.sendEmptyMessage(CANCLE_SUCCESS);
							}
							if (code == 500) {
								if (loginCode == 103) {
									handler.sendEmptyMessage(CANCLE_FAILED);
								} else if (loginCode == 105) {
									handler.sendEmptyMessage(CANCLE_FAILED);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(CANCLE_FAILED);
						}
					} else {
						handler.sendEmptyMessage(CANCLE_FAILED);
					}
				}
			}.start();
		} else {
			handler.sendEmptyMessage(2001);
		}

	}

	private HashMap<String, Object> initCancleParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// Cancel and dredge send only the shown user's phone, without community_name.
		paramsMap.put("phone", telphone);
		return paramsMap;
	}

	/**
	 * Follows sendCancleRequest against /permission/open/, posting DREDGE_SUCCESS or DREDGE_FAILED
	 * under the same state and code rules.
	 */
	private void sendDredgeRequest() {
		if (isConnNet(this)) {

			new Thread() {
				private int code, loginCode;

				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/permission/open/", initDredgeParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");

							if (code == 200 && loginCode == 100) {
								handler.sendEmptyMessage(DREDGE_SUCCESS);
							}
							if (code == 500) {
								if (loginCode == 103) {
									handler.sendEmptyMessage(DREDGE_FAILED);
								} else if (loginCode == 105) {
									handler.sendEmptyMessage(DREDGE_FAILED);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(DREDGE_FAILED);
						}
					} else {
						handler.sendEmptyMessage(DREDGE_FAILED);
					}
				}

			}.start();

		} else {
			handler.sendEmptyMessage(2001);
		}
	}

	/**
	 * Same single phone parameter as initCancleParams, read from telphone when the worker thread
	 * runs.
	 */
	private HashMap<String, Object> initDredgeParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", telphone);
		return paramsMap;
	}
}

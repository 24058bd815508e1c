/*
 * Fetches device monitoring entries for the stored community when the screen opens and shows them
 * in one list. A worker thread posts the request, appends the string arrays "m_data" and then
 * "unit_data" to the gate list, and sends REQUEST_SUCCESS. The handler then attaches a
 * MyGateAdapter to mLvGate on the main thread. The gate list is filled on the worker and is read
 * by the adapter only after that message arrives. initView runs before the request so that mLvGate
 * already exists when the handler uses it.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 设备异常情况
 * 
 */
public class EquipmentActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout mGate;
	private LinearLayout mUnit;

	private ListView mLvGate;
	private TextView mTitle;
	private ListView mLvUnit;
	private String community;

	public static final int REQUEST_SUCCESS = 601;
	public static final int REQUEST_FAILED = 602;
	public static final int DELETE_SUCCESS = 603;
	public static final int DELETE_FAILD = 604;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment);
		community = this.getStringSharePreferences("settings", "community");

		initView();
		// The request starts as soon as the screen is created; no loading dialog is shown while it
		// runs.
		sendEquipmentRequest();
	}

	/**
	 * gate holds every line that is shown. Entries are only appended, so another request would add
	 * to the entries already there.
	 */
	List<String> gate = new ArrayList<String>();
	List<String> unit = new ArrayList<String>();

	private void sendEquipmentRequest() {
		if (isConnNet(this)) {
			new Thread() {

				public void run() {
					String result = HttpPostHelper.download2("/get/device/use/moniter/list/", initCommunityParams());
					Log.i("code", result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							// If state is not 200, or code is neither 100 nor 105, no message is
							// sent and the list stays unattached.
							if (code == 200) {

								int loginCode = jsonObject.optInt("code");

								if (loginCode == 100) {
									// getJSONArray throws if the key is missing, and the String
									// cast throws if an element is not a string. Both exceptions
									// are caught below and send REQUEST_FAILED, but entries
									// appended before the throw stay in gate.
									JSONArray mData = jsonObject.getJSONArray("m_data");
									for (int i = 0; i < mData.length(); i++) {
										String gateItem = (String) mData.get(i);
										gate.add(gateItem);
									}
									// 单元数据也显示在同一个列表中
									JSONArray unitData = jsonObject.getJSONArray("unit_data");
									for (int i = 0; i < unitData.length(); i++) {
										String unitItem = (String) unitData.get(i);
										Log.i("code", unitItem);
										gate.add(unitItem);
									}

									handler.sendEmptyMessage(REQUEST_SUCCESS);

								} else if (loginCode == 105) {
									handler.sendEmptyMessage(REQUEST_FAILED);

								}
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

	/**
	 * Adapter over the unit list using the same row layout as the gate adapter.
	 */
	class MyUnitAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return unit.size();
		}

		@Override
		public Object getItem(int position) {
			return unit.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row reuses the TextView cached in its tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.listview_item_equipment, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.tv_equipment_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.content.setText(unit.get(position));
			return convertView;
		}
	}

	/**
	 * Adapter that reads gate directly, so it reflects whatever the worker thread appended before
	 * REQUEST_SUCCESS was sent.
	 */
	class MyGateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return gate.size();
		}

		@Override
		public Object getItem(int position) {
			return gate.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.listview_item_equipment, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.tv_equipment_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.content.setText(gate.get(position));
			return convertView;
		}

	}

	/**
	 * Kept as a row's tag so recycled rows skip the view lookup.
	 */
	class ViewHolder {
		public TextView content;
	}

	/**
	 * Looks up only the gate container and its list; mLvUnit is not assigned here.
	 */
	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mGate = (LinearLayout) findViewById(R.id.ll_equipment_gate);
		mLvGate = (ListView) findViewById(R.id.lv_gate);
		mTitle.setText("设备异常情况");
	}

	// 构造请求参数
	private HashMap<String, Object> initCommunityParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("community_name", community);
		return paramsMap;
	}

	/**
	 * Handles only REQUEST_SUCCESS; REQUEST_FAILED and 2001 reach this handler but produce no
	 * visible effect.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS: {
				// A new adapter is attached on each success message, so the list always shows the
				// current contents of gate.
				mLvGate.setAdapter(new MyGateAdapter());

			}
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// Reads the id without acting on it, so clicks routed here do nothing.
		v.getId();
	}

	/**
	 * Closes the screen with the slide-out animation; the View parameter fits Android's layout
	 * onClick signature.
	 */
	public void finishAc(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

}

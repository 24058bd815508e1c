/*
 * Shows a community's property notices in a pull-to-refresh list, loaded on a worker thread and
 * applied on the main thread through a Handler. onCreate, a pull-down, or onResume with the shared
 * refresh flag set each set isRefresh and call sendNoticeRequest. sendNoticeRequest posts the
 * stored community, parses the reply into temDatas and sends REQUEST_SUCCESS. The handler then
 * clears allDatas once if isRefresh is set, appends temDatas and notifies the adapter. The adapter
 * draws allDatas and links each row's delete icon to sendDeleteItem and its detail text to
 * NotifyActivity.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.entity.NoticeData;
import com.prinedex.opendoor.entity.NoticeDetail;
import com.prinedex.opendoor.refresh.PullToRefreshBase;
import com.prinedex.opendoor.refresh.PullToRefreshListView;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.JsonUtil;
import com.prinedex.opendoor.utils.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 物业公告
 */
public class TenementNoticeActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
	/**
	 * Rows the adapter displays; the handler and the delete Runnable change it, both on the main
	 * thread.
	 */
	List<NoticeDetail> allDatas = new ArrayList<NoticeDetail>();// 存储公告详情的list集合
	/**
	 * Latest notice_list from the server; the worker thread replaces it and the handler copies it
	 * into allDatas. It is null if the reply had no list.
	 */
	List<NoticeDetail> temDatas = new ArrayList<NoticeDetail>();// 存储公告详情的list集合
	private MyNoticeListAdapter adapter;
	private ImageView mBackup;
	private TextView mText;
	private ImageView mEditor;
	private Bundle bundle;
	private PullToRefreshListView mNoticeListView;
	/**
	 * Formats the last-updated label as month-day and 24-hour time.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	String community;
	/**
	 * Set before a reload so the next non-empty result replaces allDatas instead of being appended
	 * to it; cleared once that replacement happens.
	 */
	boolean isRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		// 获取小区
		community = getStringSharePreferences("settings", "community");
		initView();
		isRefresh = true;
		sendNoticeRequest();
	}

	// 反馈结果码
	public static final int REQUEST_SUCCESS = 601;
	public static final int REQUEST_FAILED = 602;
	public static final int DELETE_SUCCESS = 603;
	public static final int DELETE_FAILD = 604;
	/**
	 * Created on the activity's main thread, so the list and toast updates below run there while
	 * network calls run on worker threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS:
				// A null or empty result changes nothing: the old rows stay and isRefresh remains
				// set for the next reply.
				if (null != temDatas && temDatas.size() > 0) {
					// 先删除旧数据
					if (isRefresh) {
						allDatas.clear();
						isRefresh = false;
					}
					allDatas.addAll(temDatas);
					adapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_FAILED:
				break;
			case DELETE_SUCCESS:
				showToast("删除成功");
				break;
			case DELETE_FAILD:
				showToast("删除失败");
				break;

			default:
				break;
			}
			// Runs for every message, including codes with no case such as 1001 and 2001, so the
			// label shows the time of the last reply or attempt.
			setLastUpdateTime();
		};
	};

	/**
	 * Callers set isRefresh first; the worker reports back only through handler messages.
	 */
	private void sendNoticeRequest() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {

					String result = HttpPostHelper.download2(
							"/get/notice/list/", initCommunityParams());
					Log.i("code", result);
					// Called as soon as the reply arrives and before parsing, so the pull-down
					// indicator stops whether the request succeeds or fails.
					mNoticeListView.onPullDownRefreshComplete();
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							NoticeData noticeData = JsonUtil.parseJsonToBean(
									result, NoticeData.class);
							// Success needs state 200 and code 100, and code 105 sends
							// REQUEST_FAILED. Any other state or code sends no message, so the
							// label is not updated.
							int code = noticeData.state;
							if (code == 200) {
								int loginCode = noticeData.code;
								if (loginCode == 100) {
									if (temDatas != null) {
										// The old list can be cleared because addAll has already
										// copied its rows into allDatas.
										temDatas.clear();
									}
									temDatas = noticeData.notice_list;
									handler.sendEmptyMessage(REQUEST_SUCCESS);
								} else if (loginCode == 105) {
									handler.sendEmptyMessage(REQUEST_FAILED);
								}
							}
						} catch (Exception e) {
							// Parse errors, and anything thrown while reading the bean such as a
							// null result, are reported as REQUEST_FAILED.
							e.printStackTrace();
							handler.sendEmptyMessage(REQUEST_FAILED);
						}
					} else
						handler.sendEmptyMessage(REQUEST_FAILED);
				}

			}.start();
		} else {

			// 2001 has no case in this handler and falls to default, so only the last-update label
			// changes; the pull-down indicator is stopped here.
			mNoticeListView.onPullDownRefreshComplete();
			handler.sendEmptyMessage(2001);
		}
	}

	private HashMap<String, Object> initCommunityParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// The server filters notices by the community read from the settings preferences in
		// onCreate.
		paramsMap.put("notice_community", community);
		return paramsMap;
	}

	private void initView() {
		mBackup = (ImageView) findViewById(R.id.iv_backup);
		mText = (TextView) findViewById(R.id.title_text_fb);
		mEditor = (ImageView) findViewById(R.id.iv_editor);
		mNoticeListView = (PullToRefreshListView) findViewById(R.id.notice_listview);

		mText.setText("物业公告");

		mEditor.setOnClickListener(this);

		adapter = new MyNoticeListAdapter();
		// The adapter goes on the inner ListView that getRefreshableView returns, not on the
		// pull-to-refresh wrapper.
		mNoticeListView.getRefreshableView().setAdapter(adapter);
		mNoticeListView.setOnRefreshListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the notice editor; on return, onResume reloads only if the shared refresh flag is
		// set.
		case R.id.iv_editor:
			openActivity(AnnounceActivity.class);
			break;

		default:
			break;
		}

	}

	/**
	 * Takes a View so it can serve as a click handler; it closes with the same left-slide exit
	 * animation as returnperson.
	 */
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mNoticeListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero yields an empty label; setLastUpdateTime passes the current clock, so it never
		// reaches this branch.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	public class MyNoticeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count follows allDatas, so notifyDataSetChanged after any change to it
			// redraws the list.
			return allDatas == null ? 0 : allDatas.size();
		}

		@Override
		public NoticeDetail getItem(int position) {
			return allDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Child views are inflated and looked up only for new rows; recycled rows reuse the
			// ViewHolder kept in their tag.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.listview_item_notice, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_notice_title);
				holder.tvDetail = (TextView) convertView
						.findViewById(R.id.tv_notice_detail);
				holder.ivEnter = (ImageView) convertView
						.findViewById(R.id.iv_notice_enter);
				holder.tvText = (TextView) convertView
						.findViewById(R.id.tv_notice_text);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_notice_time);
				holder.ivDelete = (ImageView) convertView
						.findViewById(R.id.iv_notice_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final NoticeDetail item = getItem(position);
			holder.tvTitle.setText(item.notice_name);

			holder.tvText.setText(item.content);
			holder.tvTime.setText(item.pubtime);
			// Listeners are reset on every bind, so a recycled row acts on the notice now at this
			// position, not on the one it showed before.
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDeleteItem(item.notice_id, position);
				}
			});
			holder.tvDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Passes the content and publish time to NotifyActivity under the keys notify
					// and time.
					bundle = new Bundle();
					bundle.putString("notify", item.content.toString());
					bundle.putString("time", item.pubtime.toString());
					openActivity(NotifyActivity.class, bundle);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView tvText;
			public TextView tvTitle;
			public ImageView ivEnter;
			public TextView tvDetail;
			public TextView tvTime;
			public ImageView ivDelete;
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		isRefresh = true;
		sendNoticeRequest();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	/**
	 * Deletes on the server, then removes the notice that was at the clicked position, wherever it
	 * stands in the list by then.
	 */
	private void sendDeleteItem(final String notice_id, final int position) {
		// Read here on the main thread, so the worker never reads allDatas itself.
		final NoticeDetail item = allDatas.get(position);
		if (isConnNet(this)) {
			// 连接网络
			new Thread() {
				// Hold the parsed state and code for this single delete request.
				private int loginCode;
				private int code;

				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/delete/notice/", initDeleteParams(notice_id));
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");
							if (code == 200) {
								if (loginCode == 100) {
									// The toast message is queued before the removal Runnable on
									// the same main looper, so the toast is handled first.
									handler.sendEmptyMessage(DELETE_SUCCESS);
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											allDatas.remove(item);
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
							// State 500 with code 103 reports failure; code 105 and any other pair
							// send nothing.
							if (code == 500) {
								if (loginCode == 103) {
									handler.sendEmptyMessage(DELETE_FAILD);
								} else if (loginCode == 105) {
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Neither 1001 nor 2001 has a case in this activity's handler, so they
							// only update the last-updated label.
							handler.sendEmptyMessage(1001);
						}
					} else {
						handler.sendEmptyMessage(1001);
					}
				};

			}.start();
		} else {
			// 网络未连接
			handler.sendEmptyMessage(2001);
		}

	}

	public HashMap<String, Object> initDeleteParams(String notice_id) {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// Sends only the notice id; sendDeleteItem is its only caller in this class.
		paramsMap.put("notice_id", notice_id);
		return paramsMap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before reloading, so one setting of it triggers exactly one full
		// reload here.
		if (Constants.isRefreshNotice) {
			Constants.isRefreshNotice = false;
			isRefresh = true;
			sendNoticeRequest();
		}
	}

}

/*
 * Shows a paged list of repair requests for the community saved in the "settings" preferences and
 * lets the user accept or delete each request. Each server call runs on its own worker thread and
 * reports back by posting a message code to the handler. The handler runs on the main thread,
 * merges the fetched page from temDatas into allDatas and refreshes the adapter. Pull-down reloads
 * page 1 and replaces the rows, while pull-up loads the next page and appends it. pageNo and
 * isRefresh are set by the refresh callbacks and read by the request builder and the handler.
 */
package com.prinedex.opendoor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.entity.RepairData;
import com.prinedex.opendoor.entity.RepairDetail;
import com.prinedex.opendoor.refresh.PullToRefreshBase;
import com.prinedex.opendoor.refresh.PullToRefreshListView;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.JsonUtil;
import com.prinedex.opendoor.utils.StringHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TenementMaintainActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>{

	private TextView mText;
	private TextView mTitleText;
	private ImageView mBackup;
	private ImageView mEditor;
	private PullToRefreshListView mNoticeListView;
	private PullToRefreshListView mMaintainListView;
	
	private ListView storeListView;
	private MyMaintainListAdapter adapter;
	
	/**
	 * Rows the adapter shows; it is changed only on the main thread (handler, runOnUiThread, row
	 * click listeners). temDatas holds the page most recently parsed by a worker thread and is
	 * replaced by reference on each successful load.
	 */
	List<RepairDetail> allDatas = new ArrayList<RepairDetail>();
	List<RepairDetail> temDatas = new ArrayList<RepairDetail>();
	/**
	 * Read from preferences in initView and sent as community_name with every list request.
	 */
	String community;
	
	/**
	 * The workers also send 1001 and 2001; these match no case in the handler, so they only run
	 * the handler's common end-of-message steps.
	 */
	public static final int REQUEST_SUCCESS = 601;
	public static final int REQUEST_FAILED = 602;
	
	public static final int DELETE_SUCCESS = 603;
	public static final int DELETE_FAILD = 604;
	
	/** 受理成功*/
	public static final int ACCEPT_SUCCESS = 605;
	/** 受理失败*/
	public static final int ACCEPT_FAILD = 606;
	
	
	/**
	 * Sent as pageindex. Pull-down resets it to 1 and pull-up increments it before each request.
	 */
	public int pageNo = 1;
	/** 是否下拉刷新*/
	boolean isRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain);
		// initView must run first because it reads community and creates mMaintainListView, which
		// the worker thread uses.
		initView();
		sendMaintainRequest();
	}

	/**
	 * Posts community and page to the list endpoint. State 200 with code 100 sends
	 * REQUEST_SUCCESS, and code 105 sends REQUEST_FAILED. An empty response or a parse exception
	 * also sends REQUEST_FAILED, and no network sends 2001. A state other than 200 posts no
	 * message.
	 */
	private void sendMaintainRequest() {
			if (isConnNet(this)) {
				new Thread() {
					public void run() {
						String result = HttpPostHelper.download2("/get/repair/list/", initCommunityParams());
						Log.i("code", result);
						mMaintainListView.onPullDownRefreshComplete();
						if (!StringHelper.isNullOrEmpty(result)) {
							try {
								RepairData repairData = JsonUtil.parseJsonToBean(result, RepairData.class);
								if(repairData.state == 200){
									int loginCode = repairData.code;
									if(loginCode == 100){
										// allDatas received the old page's elements through
										// addAll, so clearing this list does not remove any shown
										// rows.
										if(temDatas != null){
											temDatas.clear();
										}
										// data may be null or empty; the handler checks both
										// before merging.
										temDatas = repairData.data;
										handler.sendEmptyMessage(REQUEST_SUCCESS);
									}
									if(loginCode == 105){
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
					}
				}.start();
			} else {
				handler.sendEmptyMessage(2001);
			}
	}

	/** 物业报修参数列表*/
	private HashMap<String,Object> initCommunityParams() {
		HashMap<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("community_name",community);
		paramsMap.put("pageindex", pageNo);
		return paramsMap;
	}

	/**
	 * Reads the community before any request is built and attaches the adapter, which reads
	 * allDatas directly.
	 */
	private void initView() {
		mTitleText = (TextView) findViewById(R.id.maintain_top).findViewById(R.id.title);
		mTitleText.setText("物业报修");
		community = getStringSharePreferences("settings","community");
		
		mMaintainListView = (PullToRefreshListView) findViewById(R.id.maintain_listview);
		adapter = new MyMaintainListAdapter();
		mMaintainListView.getRefreshableView().setAdapter(adapter);
		mMaintainListView.setOnRefreshListener(this);
		
		//上拉刷新
		mMaintainListView.setOnRefreshListener(this);
		// Pull-up loading is on and automatic loading on scroll is off, so the next page loads
		// only on an explicit pull-up gesture.
		mMaintainListView.setPullLoadEnabled(true);
		mMaintainListView.setScrollLoadEnabled(false);

		storeListView = mMaintainListView.getRefreshableView();
		storeListView.setVerticalScrollBarEnabled(false);
		storeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is visible. For example, first 5 + visible 5 == total 10
				// removes the footer.
				if (visibleItemCount + firstVisibleItem == totalItemCount) {
					mMaintainListView.removeFootView();
				}
			}

		});
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * finish activity
	 * @param view
	 */
	public void finishAc(View view) {
		finish();
		// Called after finish() so the slide animation replaces the default exit transition;
		// returnperson does the same.
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	public void returnperson(View v){
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	
	/**
	 * 删除报修条目
	 */
	private void sendDeleteMainTain(final String repair_id, final int position) {
		// Outcomes: state 200 with code 100 shows a toast and removes the row. State 500 with code
		// 103 sends DELETE_FAILD, and code 105 sends nothing. A JSON error or an empty response
		// sends 1001.
		final RepairDetail item = allDatas.get(position);
		if (isConnNet(this)) {
			new Thread() {
				private int code;
				private int loginCode;

				public void run() {
					String result = HttpPostHelper.download2("/delete/repair/list/",
							initDeleteParams(repair_id));
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");
							if (code == 200) {
								if (loginCode == 100) {
									handler.sendEmptyMessage(DELETE_SUCCESS);
									// allDatas is changed on the UI thread because the adapter
									// reads it there. The row taken when delete was clicked is
									// removed, wherever it stands in the list by now.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											allDatas.remove(item);
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
							if (code == 500) {
								if (loginCode == 103) {
									handler.sendEmptyMessage(DELETE_FAILD);
								}
								if (loginCode == 105) {
								}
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
	/** 删除条目所需参数*/
	private HashMap<String,Object> initDeleteParams(String repair_id) {
		HashMap<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("repair_id",repair_id);
		return paramsMap;
	}
	
	/** 提交受理请求*/
	private void sendRepairRequest(final String repair_id, final String state, final int position) {
		if (isConnNet(this)) {
			new Thread() {
				private int code;
				private int loginCode;

				public void run() {
					String result = HttpPostHelper.download2("/repair/progress/state/",
							initAcceptParams(repair_id , state));
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							code = jsonObject.optInt("state");
							loginCode = jsonObject.optInt("code");
							if (code == 200) {
								if (loginCode == 100) {
									// The row index travels as an Integer in msg.obj and is
									// unboxed in the handler's ACCEPT_SUCCESS case.
									Message message = new Message();
									message.what = ACCEPT_SUCCESS;
									message.obj = position;
									handler.sendMessage(message);
								}
							}
							// State 500 with code 103 or 105 sends ACCEPT_FAILD. It has no case in
							// the handler, so only the common end-of-message steps run.
							if (code == 500) {
								if (loginCode == 103) {
									handler.sendEmptyMessage(ACCEPT_FAILD);
								}
								if (loginCode == 105) {
									handler.sendEmptyMessage(ACCEPT_FAILD);
								}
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
	/** 受理请求参数*/
	private HashMap<String,Object> initAcceptParams(String repair_id, String state) {
		// Builds the map for the accept endpoint with the request id and state "1".
		HashMap<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("repair_id",repair_id);
		paramsMap.put("state","1");
		return paramsMap;
	}
	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the activity,
	 * which is the main thread. This is what makes it safe to touch allDatas and the adapter here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新成功
				case REQUEST_SUCCESS:
					// A null or empty page leaves the rows as they are. isRefresh is reset only
					// when a non-empty page arrives, so the clearing applies to the next non-empty
					// page after a pull-down.
					if (temDatas != null && temDatas.size() > 0) {
						// For example, with 10 rows shown, a pull-up returning 10 rows gives 20. A
						// pull-down returning 10 rows first clears and so gives 10.
						if(isRefresh){
							allDatas.clear();
							isRefresh = false;
						}
						allDatas.addAll(temDatas);
						adapter.notifyDataSetChanged();
					}
				break;
				case DELETE_SUCCESS:
					showToast("删除成功");
					break;
				case DELETE_FAILD:
					showToast("删除失败");
					break;
				case ACCEPT_SUCCESS:
					showToast("受理成功");
					// The row was already marked "1" by the accept click; this sets it again once
					// the server confirms.
					int obj = (Integer) msg.obj;
					allDatas.get(obj).setState("1");
					adapter.notifyDataSetChanged();
					break;
			}
			// Runs after every message code, including failures and no-network codes, so the
			// gestures are re-enabled and both refresh indicators stop whatever the outcome.
			mMaintainListView.setPullLoadEnabled(true);
			mMaintainListView.setPullRefreshEnabled(true);
			
			mMaintainListView.onPullDownRefreshComplete();
			mMaintainListView.onPullUpRefreshComplete();
			
		}
	};
	/**
	 * Reads allDatas from the enclosing activity with no copy, so any change must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	public class MyMaintainListAdapter extends BaseAdapter{
		private TextView delTextView;

		@Override
		public int getCount() {
			return allDatas == null ? 0 : allDatas.size();
		}
		@Override
		public RepairDetail getItem(int position) {
			return allDatas.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The id is the row index, so it changes when rows above it are removed.
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled row views keep their ViewHolder in the tag, so findViewById runs only once
			// per inflated row.
			if(convertView == null){
				convertView = View.inflate(context,R.layout.listview_item_repairs,null);
				holder = new ViewHolder();
				holder.image1 = (ImageView) convertView.findViewById(R.id.image1);
				holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
				holder.image3 = (ImageView) convertView.findViewById(R.id.image3);
				holder.phoneTextView = (TextView) convertView.findViewById(R.id.tv_repairs_phone);
				holder.conTextView = (TextView) convertView.findViewById(R.id.tv_repairs_content);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_repairs_time);
				holder.delImageView = (ImageView) convertView.findViewById(R.id.iv_repairs_delete);
				holder.withImageView = (ImageView) convertView.findViewById(R.id.iv_maintain_dealwith);
				holder.yetImageView = (ImageView) convertView.findViewById(R.id.iv_maintain_yet);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final RepairDetail item = getItem(position);
			holder.timeTextView.setText(item.datetime);
			holder.conTextView.setText(item.content);
			holder.phoneTextView.setText(item.phone);
			// State "1" means accepted: the accept button is hidden and the accepted mark is
			// shown.
			if(item.state.equals("1")){
				holder.withImageView.setVisibility(View.GONE);
				holder.yetImageView.setVisibility(View.VISIBLE);
			}else{
				holder.withImageView.setVisibility(View.VISIBLE);
				holder.yetImageView.setVisibility(View.GONE);
			}
			// Listeners are reassigned on every bind because row views are recycled; each one
			// captures this binding's position and item.
			holder.withImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row is marked accepted locally before the request is sent, so the button
					// disappears at once.
					allDatas.get(position).setState("1");
					adapter.notifyDataSetChanged();
					sendRepairRequest(item.repair_id, item.state, position);
				}
			});
			
			// The position passed here is used only to look up the item in allDatas when the click
			// happens.
			holder.delImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendDeleteMainTain(item.repair_id, position);
				}
			});
			
			// Collects only the usable image URLs, in slot order, so an index in this list can be
			// lower than its slot number. For example, if image1 is empty and image2 and image3
			// are set, the list is [image2, image3] and tapping image3 opens index 1.
			final ArrayList<String> imageSmalls = new ArrayList<String>();
			// A literal "null" string is treated the same as an empty URL, and the slot is hidden.
			if(!TextUtils.isEmpty(item.image1) && !item.image1.equals("null")){
				imageSmalls.add(item.image1);
				holder.image1.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.image1,holder.image1);
			}else{
				holder.image1.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(item.image2) && !item.image2.equals("null")){
				imageSmalls.add(item.image2);
				holder.image2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.image2,holder.image2);
			}else{
				holder.image2.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(item.image3) && !item.image3.equals("null")){
				imageSmalls.add(item.image3);
				holder.image3.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.image3,holder.image3);
			}else{
				holder.image3.setVisibility(View.GONE);
			}
			
			holder.image1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,ImagePagerActivity.class);
					intent.putStringArrayListExtra("imageSmall",imageSmalls);
					// The same URL list is passed as both the small and big image lists.
					intent.putStringArrayListExtra("imageBig",imageSmalls);
					// When image1 is visible it is always the first entry, so its index is 0.
					intent.putExtra("position",0);
					startActivity(intent);
				}
			});
			holder.image2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,ImagePagerActivity.class);
					intent.putStringArrayListExtra("imageSmall",imageSmalls);
					intent.putStringArrayListExtra("imageBig",imageSmalls);
					intent.putExtra("position",imageSmalls.indexOf(item.image2));
					startActivity(intent);
				}
			});
			holder.image3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,ImagePagerActivity.class);
					intent.putStringArrayListExtra("imageSmall",imageSmalls);
					intent.putStringArrayListExtra("imageBig",imageSmalls);
					intent.putExtra("position",imageSmalls.indexOf(item.image3));
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		/**
		 * Caches the row's child views so that rebinding a recycled row skips the lookups.
		 */
		class ViewHolder{
			public ImageView image1;
			public ImageView image2;
			public ImageView image3;
			public TextView phoneTextView;// 电话
			public ImageView delImageView;// 删除按钮
			public TextView conTextView;// 报修内容
			public TextView timeTextView;// 报修时间
			public ImageView withImageView;//受理按钮
			public ImageView yetImageView;//已受理
		}
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		//下拉刷新，加载新数据
		isRefresh = true;
		// isRefresh tells the handler to clear the existing rows when page 1 arrives.
		pageNo = 1;
		sendMaintainRequest();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		//加载下一页数据
		pageNo ++;
		// isRefresh stays false here, so the handler appends this page after the rows already
		// shown.
		sendMaintainRequest();
	}
}

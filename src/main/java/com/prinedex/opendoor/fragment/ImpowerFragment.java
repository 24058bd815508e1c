/*
 * Shows a paged, pull-to-refresh list of per-phone access grants for the community stored in
 * settings, and lets each row be opened (state 1), cancelled (state 0), edited or dialled. Each
 * network request runs on a new worker thread that posts its outcome as a message code to the
 * handler. The handler updates the list and views, then always ends the pull indicators and stamps
 * the update time. Pages are fetched by community and pageNo: a pull-down resets to page one so
 * the next non-empty page replaces allDatas, and a pull-up increments pageNo so the page is
 * appended. temDatas carries each fetched page from the worker to the handler. Open and cancel
 * post the row's phone and report back by row position; cancel changes the row before the reply
 * and restores it on failure.
 */
package com.prinedex.opendoor.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinedex.opendoor.R;
import com.prinedex.opendoor.UpdateDetailActivity;
import com.prinedex.opendoor.base.BaseFragment;
import com.prinedex.opendoor.entity.ImpowerData;
import com.prinedex.opendoor.entity.ImpowerDetail;
import com.prinedex.opendoor.refresh.PullToRefreshBase;
import com.prinedex.opendoor.refresh.PullToRefreshListView;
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

/**
 * 授权fragment
 */
public class ImpowerFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private View view_impower;
    private ImageView mIvSearch;
    private PullToRefreshListView mImpowerListView;
    private ListView storeListView;
    /**
     * Read once in initView and sent as community_name with every list request.
     */
    private String community;
    private Bundle bundle;
    private String impowerphone;
    private String floorNum;
    private String unitNum;
    private MyImpowerListViewAdapter adapter;

    /**
     * What-codes for the handler. REQUEST_SUCCESS, REQUEST_FAILED and DREDGE_FAILED carry no
     * payload. DREDGE_SUCCESS and CANCLE_SUCCESS carry the row position in obj, and CANCLE_FAILED
     * carries it in arg1 with the earlier state in obj.
     */
    public static final int REQUEST_SUCCESS = 601;
    public static final int REQUEST_FAILED = 602;
    public static final int CANCLE_SUCCESS = 603;
    public static final int CANCLE_FAILED = 604;
    public static final int DREDGE_SUCCESS = 605;
    public static final int DREDGE_FAILED = 606;
    /**
     * Request code passed to requestPermissions when the telephone label asks for CALL_PHONE.
     */
    private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    /**
     * Bound to the looper of the thread that creates the fragment, and the only place fetched
     * pages reach allDatas.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_SUCCESS:
                    //请求获取授权列表成功
                    if (temDatas != null && temDatas.size() > 0) {
                        if (isRefresh) {
                            allDatas.clear();
                            isRefresh = false;
                        }
                        Log.i("code", pageNo + "====");
                        allDatas.addAll(temDatas);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case DREDGE_FAILED:
                    showToast("网络不好,请您稍后再试!");
                    break;
                case DREDGE_SUCCESS:
                    showToast("授权成功");
                    // obj is the boxed row index from sendDredgeImpower; state 1 makes the adapter
                    // hide the open button and show the opened label.
                    int obj = (int) msg.obj;
                    allDatas.get(obj).setState("1");
                    adapter.notifyDataSetChanged();
                    break;
                case CANCLE_FAILED:
                    showToast("网络不好,请您稍后再试!");
                    // The row at msg.arg1 gets back the state in msg.obj, the one it had before
                    // the click.
                    allDatas.get(msg.arg1).setState((String) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case CANCLE_SUCCESS:
                    showToast("注销权限成功");
                    // State 0 brings back both buttons and hides the opened label.
                    int arr = (int) msg.obj;
                    allDatas.get(arr).setState("0");
                    adapter.notifyDataSetChanged();
                    break;
            }
            // Every message reaches these lines, including REQUEST_FAILED and the 1001 and 2001
            // codes that no case matches. So both pull gestures are re-enabled and finished, and
            // the label shows the current time.
            mImpowerListView.setPullLoadEnabled(true);
            mImpowerListView.setPullRefreshEnabled(true);
            mImpowerListView.onPullDownRefreshComplete();
            mImpowerListView.onPullUpRefreshComplete();
            setLastUpdateTime();

        }
    };

    /**
     * allDatas backs the adapter and grows page by page; temDatas is pointed at each parsed page
     * on the worker thread and read by the handler.
     */
    List<ImpowerDetail> allDatas = new ArrayList<ImpowerDetail>();
    List<ImpowerDetail> temDatas = new ArrayList<ImpowerDetail>();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * pageNo is 1-based and sent as pageindex; isRefresh marks that the next non-empty page
     * replaces the list instead of extending it.
     */
    int pageNo = 1;
    boolean isRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view_impower = inflater.inflate(R.layout.fragment_impower, null, false);
        // initView must run before getImpowerList, because the handler uses the adapter and list
        // view that initView creates.
        initView();
        getImpowerList();
        return view_impower;
    }

    private void initView() {
        community = getStringSharePreferences("settings", "community");
        mIvSearch = (ImageView) view_impower.findViewById(R.id.iv_send_search);
        mImpowerListView = (PullToRefreshListView) view_impower.findViewById(R.id.impower_listview);
        adapter = new MyImpowerListViewAdapter();
        mImpowerListView.getRefreshableView().setAdapter(adapter);
        mImpowerListView.setOnRefreshListener(this);
        // Pull-up paging is on and loading on scroll is off, so each further page needs a pull-up
        // gesture.
        mImpowerListView.setPullLoadEnabled(true);
        mImpowerListView.setScrollLoadEnabled(false);
        storeListView = mImpowerListView.getRefreshableView();
        storeListView.setVerticalScrollBarEnabled(false);
        storeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen, for example 10 rows with the first at 3 and
                // 7 visible; an empty list also matches, since 0 + 0 == 0.
                if (visibleItemCount + firstVisibleItem == totalItemCount) {
                    mImpowerListView.removeFootView();
                }
            }
        });
    }

    //获取楼栋授权列表
    private void getImpowerList() {
        // Offline sends 2001, which no handler case matches, so only the pull reset and time label
        // run.
        if (isConnNet(this)) {
            new Thread() {
                public void run() {
                    // Blocking POST on this worker thread with community_name and pageindex.
                    String result = HttpPostHelper.download2("/get/permission/list/", initCommunityParams());
                    mImpowerListView.onPullDownRefreshComplete();
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            // A page is accepted only when the reply has state 200 and code 100.
                            // State 200 with a code other than 100 or 101 sends no message at all.
                            // Every other outcome, parse errors included, sends REQUEST_FAILED.
                            ImpowerData impowerData = JsonUtil.parseJsonToBean(result, ImpowerData.class);
                            int code = impowerData.state;
                            if (code == 200) {
                                int loginCode = impowerData.code;
                                if (loginCode == 100) {
                                    if (temDatas != null) {
                                        temDatas.clear();
                                    }
                                    // temDatas now points at the parsed list; the handler reads it
                                    // once the message arrives.
                                    temDatas = impowerData.permission;
                                    Log.i("temDatas", "=====" + pageNo);
                                    handler.sendEmptyMessage(REQUEST_SUCCESS);
                                } else if (loginCode == 101) {
                                    handler.sendEmptyMessage(REQUEST_FAILED);
                                }
                            } else if (code == 404) {
                                handler.sendEmptyMessage(REQUEST_FAILED);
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
     * Built when the request starts, so it carries pageNo as set by the pull that triggered this
     * fetch.
     */
    private HashMap<String, Object> initCommunityParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("community_name", community);
        paramsMap.put("pageindex", pageNo);
        return paramsMap;
    }

    @Override
    public void onClick(View view) {
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mImpowerListView.setLastUpdatedLabel(text);
    }

    /**
     * A zero time gives an empty label; any other time is formatted as month-day hour:minute in
     * the default time zone.
     */
    private String formatDateTime(long time) {
        return (0 == time) ? "" : mDateFormat.format(new Date(time));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Both are set before the fetch, because initCommunityParams reads pageNo and the handler
        // reads isRefresh.
        isRefresh = true;
        pageNo = 1;
        getImpowerList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Incremented before the fetch so the request asks for the next page, which the handler
        // appends.
        pageNo++;
        getImpowerList();
    }

    //mImpowerListView listview的适配器
    public class MyImpowerListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return allDatas == null ? 0 : allDatas.size();
        }

        @Override
        public ImpowerDetail getItem(int position) {
            return allDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the holder is built once per inflated view, stored as its tag and
            // reused on later binds.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.listview_item_impower, null);
                holder = new ViewHolder();
                holder.tvBuilding = (TextView) convertView.findViewById(R.id.tv_item_building);
                holder.tvUnit = (TextView) convertView.findViewById(R.id.tv_item_unit);
                holder.tvTelephone = (TextView) convertView.findViewById(R.id.tv_item_telephone);
                holder.tvUpdate = (TextView) convertView.findViewById(R.id.tv_item_update);
                holder.tvDredge = (TextView) convertView.findViewById(R.id.tv_item_dredge);
                holder.btnCancle = (Button) convertView.findViewById(R.id.btn_item_cancle);
                holder.btnDredge = (Button) convertView.findViewById(R.id.btn_item_dredge);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //给item绑定数据
            final ImpowerDetail item = getItem(position);
            holder.tvBuilding.setText(item.floor_num);
            holder.tvUnit.setText(item.unit_num);
            holder.tvTelephone.setText(item.phone);
            // item.state must be a decimal string, since parseInt throws on null or other text. 0
            // shows both buttons; 1 hides the open button and shows the opened label.
            int type = Integer.parseInt(item.state);
            switch (type) {
                case CANCLE://注销
                    holder.btnDredge.setVisibility(View.VISIBLE);
                    holder.btnCancle.setVisibility(View.VISIBLE);
                    holder.tvDredge.setVisibility(View.GONE);
                    break;
                case DREDGE://开通
                    holder.btnDredge.setVisibility(View.GONE);
                    holder.btnCancle.setVisibility(View.VISIBLE);
                    holder.tvDredge.setVisibility(View.VISIBLE);
                    break;
            }


            // Listeners are set again on each bind, so they capture this position and item rather
            // than those of the row the view showed before.
            holder.btnCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row shows the cancelled state at once, before the server answers.
                    // CANCLE_SUCCESS later sets 0 again, and CANCLE_FAILED puts back this state.
                    String state = item.state;
                    allDatas.get(position).setState("0");
                    adapter.notifyDataSetChanged();
                    sendCancleImpower(item.phone, position, state);
                }
            });

            holder.btnDredge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike cancel, the row only changes once the server confirms through
                    // DREDGE_SUCCESS.
                    sendDredgeImpower(item.phone, position);
                }
            });

            holder.tvUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    impowerphone = item.phone;
                    floorNum = item.floor_num;
                    unitNum = item.unit_num;
                }
            });
            //修改具体授权信息
            holder.tvUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bundle = new Bundle();
                    bundle.putString("phone", item.phone.toString());
                    bundle.putString("floornum", item.floor_num.toString());
                    bundle.putString("unitnum", item.unit_num.toString());
                    openActivity(UpdateDetailActivity.class, bundle);
                }
            });
            /**
             * 电话拨号
             */
            holder.tvTelephone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CALL_PHONE is a runtime permission. If it is missing, app settings open when
                    // the system says a rationale should be shown; otherwise it is requested.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                            showToast("请授权");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                        }
                    } else {
                        //有权限,请直接拨打电话
                        Intent intent = new Intent();
                        //电话的动作
                        intent.setAction(Intent.ACTION_CALL);
                        //传递电话号码
                        intent.setData(Uri.parse("tel:" + item.phone));

                        startActivity(intent);
                    }

                }
            });
            return convertView;
        }

        /**
         * Holds one row's views so getView looks them up only when a row is first inflated.
         */
        class ViewHolder {
            public TextView tvBuilding;
            public TextView tvUnit;
            public TextView tvTelephone;
            public TextView tvUpdate;
            public TextView tvDredge;
            public Button btnCancle;
            public Button btnDredge;
        }

        /**
         * Numeric values of item.state; the handler writes them back as the strings "0" and "1".
         */
        private final int CANCLE = 0;
        private final int DREDGE = 1;
    }

    //开通某人的权限
    private void sendDredgeImpower(final String phone, final int position) {
        // Offline sends 2001, which no handler case matches, so the row stays as it was.
        if (isConnNet(this)) {
            new Thread() {
                // Per-request copies of the reply's state and code.
                private int code;
                private int loginCode;

                public void run() {
                    String result = HttpPostHelper.download2("/permission/open/", initDredgeParams(phone));
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            code = jsonObject.optInt("state");
                            loginCode = jsonObject.optInt("code");
                            // Only state 200 with code 100 succeeds. State 500 with code 103 or
                            // 105 sends DREDGE_FAILED, and any other pair sends nothing. Bad JSON
                            // or an empty reply sends 1001, which no handler case matches.
                            if (code == 200 && loginCode == 100) {
                                Message message = new Message();
                                message.what = DREDGE_SUCCESS;
                                message.obj = position;
                                handler.sendMessage(message);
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
     * The phone alone identifies the grant to open.
     */
    private HashMap<String, Object> initDredgeParams(String phone) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phone", phone);
        return paramsMap;
    }

    //注销某人的权限
    private void sendCancleImpower(final String phone, final int position, final String state) {
        // The row was already shown as cancelled on click. Anything but state 200 with code 100,
        // and no connection, sends CANCLE_FAILED with the row's earlier state.
        if (isConnNet(this)) {
            new Thread() {
                private int code;
                private int loginCode;

                public void run() {
                    String result = HttpPostHelper.download2("/permission/close/", initCancleParams(phone));
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            code = jsonObject.optInt("state");
                            loginCode = jsonObject.optInt("code");
                            if (code == 200 && loginCode == 100) {
                                // Success puts the position in obj, while failures put it in arg1
                                // with the earlier state in obj, matching how the handler reads
                                // each case.
                                Message message = new Message();
                                message.obj = position;
                                message.what = CANCLE_SUCCESS;
                                handler.sendMessage(message);
                            } else {
                                handler.obtainMessage(CANCLE_FAILED, position, 0, state).sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.obtainMessage(CANCLE_FAILED, position, 0, state).sendToTarget();

                        }
                    } else {
                        handler.obtainMessage(CANCLE_FAILED, position, 0, state).sendToTarget();
                    }
                }
            }.start();
        } else {
            handler.obtainMessage(CANCLE_FAILED, position, 0, state).sendToTarget();
        }

    }

    /**
     * Same single phone parameter as the open request, sent to the close endpoint.
     */
    private HashMap<String, Object> initCancleParams(String phone) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phone", phone);
        return paramsMap;
    }


}

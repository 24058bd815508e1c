/*
 * Loads the property-service phone list for the community saved in the "settings" preferences and
 * shows it in a pull-to-refresh list. Each row can call, edit or delete its entry, and a header
 * shows one main number. Network requests run on plain background threads. The threads report back
 * by posting message codes to the activity's handler, which runs on the UI thread and copies
 * fetched rows from temDatas into allDatas. The inner adapter reads allDatas. A fetch starts from
 * initView, from a pull-down, and from onResume when Constants.isRefreshService is set.
 */
package com.prinedex.opendoor;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.entity.ServiceData;
import com.prinedex.opendoor.entity.ServiceDetail;
import com.prinedex.opendoor.refresh.PullToRefreshBase;
import com.prinedex.opendoor.refresh.PullToRefreshListView;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.JsonUtil;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 物业电话 */
public class ServicePhoneActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private TextView mText, mPhone;
    private ImageView mIvAdd, mCall;
    private PullToRefreshListView mServiceListView;

    /**
     * Set true before a fetched list is handed to the handler, so the handler clears allDatas
     * before appending and then resets the flag. Without it, every successful refresh would append
     * the same rows again below the old ones.
     */
    boolean isRefresh = false;
    private MyServiceListAdapter adapter;
    /**
     * allDatas holds the rows the adapter shows and is changed only on the UI thread, by the
     * handler or by runOnUiThread. temDatas holds the last fetched list until the handler copies
     * it, and each fetch replaces it rather than clearing it.
     */
    List<ServiceDetail> allDatas = new ArrayList<ServiceDetail>();
    List<ServiceDetail> temDatas = new ArrayList<ServiceDetail>();
    /**
     * List codes 601/602 and delete codes 603/604 share the handler with 1001, sent when a delete
     * gets an empty or unreadable response, and 2001, sent when there is no network.
     */
    public static final int REQUEST_SUCCESS = 601;// 服务列表
    public static final int REQUEST_FAILED = 602;

    public static final int DELETE_SUCCESS = 603;// 删除服务
    public static final int DELETE_FAILD = 604;

    private String community;
    /**
     * Number dialed by the header call icon. The handler sets it from the first fetched row, and
     * getView also overwrites it with each row it binds, so it holds the sphone of whichever row
     * was bound last.
     */
    private String sphone; // 电话号码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicephone);
        initView();// 界面控件初始化
    }

    /** 初始界面各个控件 */
    private void initView() {
        mText = (TextView) findViewById(R.id.title_text_service);
        mIvAdd = (ImageView) findViewById(R.id.iv_service_add);
        mIvAdd.setOnClickListener(this);
        mText.setText("物业服务");
        mPhone = (TextView) findViewById(R.id.tv_sphone);// 物业电话
        mCall = (ImageView) findViewById(R.id.iv_scall);// 打电话

        mServiceListView = (PullToRefreshListView) findViewById(R.id.service_listview);

        // Community name written by the splash screen after a successful login; it is sent as
        // community_name on every list fetch.
        community = getStringSharePreferences("settings", "community");

        // The fetch starts before the adapter exists. This works because results reach the adapter
        // only through the handler. The handler runs on this same UI thread and cannot process a
        // message until onCreate has returned.
        sendServiceRequest();// 向后台发送 请求
        mCall.setOnClickListener(this);
        adapter = new MyServiceListAdapter();
        mServiceListView.getRefreshableView().setAdapter(adapter);

        mServiceListView.setOnRefreshListener(this);// 实现下拉 刷新功能
    }

    /** 发送请求到服务器- 物业电话列表 */
    private void sendServiceRequest() {
        // With no connection no thread starts: the pull-down indicator is stopped here, and 2001
        // makes the handler show the network toast.
        if (isConnNet(this)) {

            new Thread() {
                public void run() { // 必须放在线程中 联网操作
                    String result = HttpPostHelper.download2("/get/property/phone/list/", initCommunityParams());
                    // Stops the pull-down indicator as soon as any response comes back, before
                    // parsing, so it stops on success and on failure alike.
                    mServiceListView.onPullDownRefreshComplete();// 停止刷新
                    Log.i("code", result);
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            ServiceData serviceData = JsonUtil.parseJsonToBean(result, ServiceData.class);

                            // Only state 200 with code 100 yields rows. State 200 with code 105
                            // posts REQUEST_FAILED. Any other state or code posts nothing, so the
                            // list simply stays as it was.
                            if (serviceData.state == 200) {
                                int loginCode = serviceData.code;

                                if (loginCode == 100) {// 获得成功
                                    isRefresh = true;// 在主线程中清空旧数据
                                    // The handler reads this later on the UI thread and uses it
                                    // only if it is non-empty.
                                    temDatas = serviceData.property_service;
                                    handler.sendEmptyMessage(REQUEST_SUCCESS);
                                } else if (loginCode == 105) {// 其他异常
                                    handler.sendEmptyMessage(REQUEST_FAILED);
                                }
                            }

                        } catch (Exception e) {
                            // Any exception while parsing or reading the bean ends in
                            // REQUEST_FAILED, for which the handler shows nothing.
                            e.printStackTrace();
                            handler.sendEmptyMessage(REQUEST_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(REQUEST_FAILED);

                    }
                }
            }.start();

        } else {// 没网络
            mServiceListView.onPullDownRefreshComplete();
            handler.sendEmptyMessage(2001);
        }

    }

    /**
     * POST body for the list request: a single community_name entry taken from the preference read
     * in initView.
     */
    private HashMap<String, Object> initCommunityParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("community_name", community);
        return paramsMap;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        sendServiceRequest();
    }

    /**
     * Pull-up does nothing; the whole list comes in one request with no paging.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_service_add:
                openActivity(AddServicePhoneActivity.class);
                break;
            case R.id.iv_scall:

                // The call goes through only when CALL_PHONE is already granted. If the system
                // says a rationale should be shown, meaning the user denied it before, the app's
                // settings page opens. Otherwise the permission is requested. Neither path places
                // the call, so the user must tap again after granting.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CALL_PHONE)) {
                        //已经禁止提示了
                        Toast.makeText(this, "请授权！", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        //第一次请求权限
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.CALL");
                    intent.setData(Uri.parse("tel:" + sphone));
                    startActivity(intent);
                }

                break;

        }
    }

    /**
     * Request code used by both the header and the row call buttons when asking for CALL_PHONE.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1; // 打电话


    /**
     * Created during field initialisation on the UI thread, so its messages are handled there;
     * this is where background results touch lists and views.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case REQUEST_FAILED: // 登录异常,code=105 或者没有请求到JSON数据

                    break;
                case REQUEST_SUCCESS: // 成功
                    // A null or empty fetch leaves allDatas and the header number unchanged. For
                    // example, a refresh that returns zero rows keeps the previous rows on screen,
                    // and isRefresh stays true until a later non-empty result clears it.
                    if (temDatas != null && temDatas.size() > 0) {
                        if (isRefresh) {
                            allDatas.clear();
                            isRefresh = false;
                        }
                        allDatas.addAll(temDatas);
                        adapter.notifyDataSetChanged();

                        // The header number comes from the first row of this fetch.
                        sphone = temDatas.get(0).sphone;
                        mPhone.setText(sphone);
                    }

                    break;
                case DELETE_SUCCESS:
                    showToast("删除成功");

                    break;
                // 1001 is posted only by the delete request's empty-response and JSON-error paths,
                // so it shares the delete-failure toast.
                case 1001:
                case DELETE_FAILD:
                    showToast("删除失败");
                    break;
                case 2001:
                    showToast("请检查您的网络");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Binds each allDatas row to a listview_item_service view, reusing inflated views through a
     * ViewHolder stored as the view's tag. Each bind attaches fresh call, edit and delete
     * listeners for that row's data.
     */
    public class MyServiceListAdapter extends BaseAdapter {
        private TextView delTextView;

        @Override
        public int getCount() {
            return allDatas == null ? 0 : allDatas.size();
        }

        @Override
        public ServiceDetail getItem(int position) {
            return allDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types, position 0 versus all others, though getView inflates the same layout
         * for both. The only effect is that the first row's recycled view is kept apart from the
         * rest.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            getItemViewType(position);

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.listview_item_service, null);

                holder.postTextView = (TextView) convertView.findViewById(R.id.tv_service_post);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_service_nickname);
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.tv_service_phone);
                holder.callImageView = (ImageView) convertView.findViewById(R.id.iv_service_phone);
                holder.updateButton = (Button) convertView.findViewById(R.id.btn_service_update);
                holder.deleteButton = (Button) convertView.findViewById(R.id.btn_service_delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // item and position are final so the listeners created below capture this row.
            // Listeners are replaced on every bind, so a recycled view never keeps a previous
            // row's handlers.
            final ServiceDetail item = getItem(position);
            holder.postTextView.setText(item.property_type);// 职务
            holder.nameTextView.setText(item.property_name);// 昵称
            holder.phoneTextView.setText(item.property_phone);// 电话号码

            sphone = item.sphone;
            holder.callImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ContextCompat.checkSelfPermission(ServicePhoneActivity.this,
                            Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ServicePhoneActivity.this,
                                Manifest.permission.CALL_PHONE)) {
                            //已经禁止提示了
                            Toast.makeText(ServicePhoneActivity.this, "请授权！", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } else {
                            //第一次请求权限
                            ActivityCompat.requestPermissions(ServicePhoneActivity.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.CALL");
                        // Unlike the header icon, which dials sphone, the row icon dials the row's
                        // own property_phone.
                        intent.setData(Uri.parse("tel:" + item.property_phone));
                        startActivity(intent);
                    }

                }
            });

            holder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The edit screen receives only the row id. When it returns, onResume
                    // refetches only if Constants.isRefreshService has been set.
                    bundle.putString("id", item.property_phone_id);
                    openActivity(UpdateServicePhoneActivity.class, bundle);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendDeletePhoneRequest(item.property_phone_id, position);
                }
            });

            return convertView;
        }

        class ViewHolder {
            public TextView postTextView;
            public TextView nameTextView;
            public TextView phoneTextView;
            public ImageView callImageView;

            public Button updateButton, deleteButton;
        }
    }

    private void sendDeletePhoneRequest(final String property_phone_id, final int position) {
        // The row object is looked up on the UI thread before the thread starts. It is later
        // removed by identity, not by index, so a shift in positions while the request runs does
        // not remove a different row.
        final ServiceDetail item = allDatas.get(position);
        if (isConnNet(this)) {
            new Thread() {
                private int loginCode;

                private int code;

                public void run() { // 必须放在线程中 联网操作
                    String result = HttpPostHelper.download2("/delete/property/phone/", initDeleteParams(property_phone_id));
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            code = jsonObject.optInt("state");
                            loginCode = jsonObject.optInt("code");
                            // Success needs state 200 and code 100. The toast goes through the
                            // handler and the removal through runOnUiThread; both end up on the UI
                            // thread, where allDatas is changed.
                            if (code == 200 && loginCode == 100) {// 获得成功
                                handler.sendEmptyMessage(DELETE_SUCCESS);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        allDatas.remove(item);
                                        adapter.notifyDataSetChanged();
                                    }
                                });


                            }

                            // State 500 with code 103 shows the failure toast. State 500 with code
                            // 105, or any other combination that is not success, shows nothing and
                            // leaves the row in place.
                            if (code == 500) {
                                if (loginCode == 103) {
                                    handler.sendEmptyMessage(DELETE_FAILD);
                                } else if (loginCode == 105) {// 其他异常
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

        } else {// 没网络
            handler.sendEmptyMessage(2001);
        }

    }

    /**
     * POST body for the delete request: only the row's property_phone_id.
     */
    private HashMap<String, Object> initDeleteParams(String property_phone_id) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("property_phone_id", property_phone_id);
        return paramsMap;
    }


    /**
     * Takes a View so its signature fits a layout android:onClick handler; closes the screen with
     * a slide-out animation.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag is shared across screens and reset before fetching, so each setting
        // triggers one refetch. isRefresh makes the handler replace the rows instead of appending
        // to them.
        if (Constants.isRefreshService) {
            Constants.isRefreshService = false;
            isRefresh = true;
            sendServiceRequest();
        }
    }

}

/*
 * Hosts a three-page ViewPager with tab layouts, and drives a Bluetooth lock-opening flow through
 * the BlueLockPub SDK, whose results arrive through this activity's callback methods. A tap on the
 * open-door layout checks location permission and Bluetooth, then posts delayed Handler messages:
 * a scan start after 500 ms, a 5-second timeout and a 30-second reset. The first scan hit connects
 * to the device, the service-found and device-info callbacks call openDevice, and
 * openCloseDeviceCallBack reports the outcome. The callbacks and Handler timers share the flags
 * isFirstScann, isFirstOpen and isOpenSuccess, the held leDevice and the clickable state of the
 * open-door layout.
 */
package com.prinedex.opendoor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;
import com.prinedex.opendoor.adapter.MyPagerAdapter;
import com.prinedex.opendoor.base.BaseFragmentActivity;
import com.prinedex.opendoor.base.Myapplication;
import com.prinedex.opendoor.utils.Constants;

/**
 * 主界面
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener,BlueLockPubCallBack {

    private LinearLayout mImpower;
    private LinearLayout mOpendoor;
    private LinearLayout mManage;
    private LinearLayout mPerson;
    private ViewPager mViewPager;
    private MyPagerAdapter adapter;
    private TextView mTiText;
    /**
     * Title for page 0, read once from the "settings" preferences in initView and reused whenever
     * page 0 is shown again.
     */
    private String community ;
    private ImageView mSearch;
    private BlueLockPub blueLockPub;
    private BlueLockPubCallBack blueLockPubCallBack;
    /**
     * Device taken from the first successful scan result of an attempt; set to null by the
     * disconnect callback, by a failed connect status and in onDestroy.
     */
    LEDevice leDevice;
    private TextView mTvImPower;
    private TextView mTvManage;
    private TextView mTvPersonCenter;
    private ImageView mIvOpen;
    /**
     * These three flags gate one open attempt: isFirstScann makes scanDeviceCallBack act only on
     * its first result, and isFirstOpen makes the connected branch act once. The timeout, the
     * reset message 6 and every failure branch set all three back to false.
     */
    boolean isOpenSuccess = false;
    boolean isFirstScann = false;
    boolean isFirstOpen = false;
    /**
     * Handler message that calls blueLockPub.scanDevice; each callback that should stop scanning
     * removes pending copies of it.
     */
    private final int MSG_WHAT_START_SCAN_DEVICE = 300;
    /**
     * Handler message that restores the idle state: flags cleared, the icon reset and the button
     * enabled. It is posted 5 seconds after a tap and after a successful disconnect.
     */
    public static final int SCAN_OUT_TIME = 801;
    /**
     * Device id passed to openDevice; set from the scanned device, from readDeviceInfoCallBack and
     * from servicefoundCallBack.
     */
    private String scanEquipment ;
    private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 301;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Paired with bleLockUnInit in onDestroy; the result callback is registered in onResume
        // rather than here.
        blueLockPub = BlueLockPub.bleLockInit(getApplicationContext());
        // Besides being registered with the SDK, this reference is used to call
        // scanDeviceEndCallBack directly, which only cancels pending scan-start messages.
        blueLockPubCallBack = this;
        initView();
    }

    private void initView() {
        community = getStringSharePreferences("settings","community");
        mImpower = (LinearLayout) findViewById(R.id.layout_impower);
        mOpendoor = (LinearLayout) findViewById(R.id.layout_open_door);
        mManage = (LinearLayout) findViewById(R.id.layout_manage);
        mPerson = (LinearLayout) findViewById(R.id.layout_person);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_main);
        mTiText = (TextView) findViewById(R.id.title_text);
        mSearch = (ImageView) findViewById(R.id.iv_send_search);
        mIvOpen = (ImageView) findViewById(R.id.imageview_open_door);
        mTiText.setText(community);
        mTvImPower = (TextView) findViewById(R.id.tv_impower);
        mTvManage = (TextView) findViewById(R.id.tv_manage);
        mTvPersonCenter = (TextView) findViewById(R.id.tv_personcenter);
        mImpower.setOnClickListener(this);
        mOpendoor.setOnClickListener(this);
        mManage.setOnClickListener(this);
        mPerson.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // A limit of 3 keeps the fragments of the three pages handled below alive while switching,
        // so they are not recreated.
        mViewPager.setOffscreenPageLimit(3);
        mImpower.setSelected(true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Swiping updates the layout selection, while onClick updates the TextView
                // selection. Page 0 shows the community title and the search icon; pages 1 and 2
                // hide the icon.
                if(arg0 == 0 ){
                    mImpower.setSelected(true);
                    mManage.setSelected(false);
                    mPerson.setSelected(false);
                    mTiText.setText(community);
                    mSearch.setVisibility(View.VISIBLE);
                }else if (arg0 == 1){
                    mImpower.setSelected(false);
                    mManage.setSelected(true);
                    mPerson.setSelected(false);
                    mTiText.setText("物业管理");
                    mSearch.setVisibility(View.GONE);
                }else if(arg0 == 2){
                    mImpower.setSelected(false);
                    mManage.setSelected(false);
                    mPerson.setSelected(true);
                    mTiText.setText("个人中心");
                    mSearch.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_impower:
                mViewPager.setCurrentItem(0);
                mTvImPower.setSelected(true);
                mTvManage.setSelected(false);
                mTvPersonCenter.setSelected(false);
                mTiText.setText(community);
                mSearch.setVisibility(View.VISIBLE);
                break;
            case R.id.layout_open_door:
                // The permission request is asynchronous, so the code below runs without waiting
                // for the user's answer.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    // The rationale toast appears only when the system reports that the permission
                    // was denied before.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Toast.makeText(this, "芝麻物管需要使用您的位置以搜索附近蓝牙", Toast.LENGTH_SHORT).show();
                    }
                }
                // Clearing the flags lets the next scan result be handled as the first one of this
                // attempt.
                isFirstScann = false;
                isOpenSuccess = false;
                BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
                boolean enabled = blueadapter.isEnabled();
                // With Bluetooth off, only the system enable dialog is shown, using request code
                // 1, which onActivityResult checks. No scan starts, so the user must tap again.
                if(!enabled){
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, 1);
                    mOpendoor.setClickable(true);
                }else{
                    if(!isOpenSuccess){
                        // A device kept from an earlier attempt is disconnected before a new scan.
                        if(leDevice != null){
                            blueLockPub.disconnectDevice(leDevice);
                            blueLockPubCallBack.scanDeviceEndCallBack(0);
                            handler.sendEmptyMessageDelayed(6, 30*1000);
                        }
                        isOpenSuccess = true;
                        // Three timers: at 500 ms the scan starts, at 5 s the timeout fires unless
                        // a scan hit removes it, and at 30 s message 6 resets the flags.
                        handler.sendEmptyMessageDelayed(6, 30*1000);
                        handler.sendEmptyMessageDelayed(SCAN_OUT_TIME, 5*1000);
                        handler.sendEmptyMessageDelayed(MSG_WHAT_START_SCAN_DEVICE,500);
                    }
                    // The button stays disabled until a callback or timer enables it again.
                    mOpendoor.setClickable(false);
                    mIvOpen.setImageResource(R.mipmap.open_select);
                }
                break;
            case R.id.layout_manage:
                mViewPager.setCurrentItem(1);
                mTvImPower.setSelected(false);
                mTvManage.setSelected(true);
                mTvPersonCenter.setSelected(false);
                mTiText.setText("物业管理");
                mSearch.setVisibility(View.GONE);
                break;
            case R.id.layout_person:
                mViewPager.setCurrentItem(2);
                mTvImPower.setSelected(false);
                mTvManage.setSelected(false);
                mTvPersonCenter.setSelected(true);
                mTiText.setText("个人中心");
                mSearch.setVisibility(View.GONE);
                break;
            case R.id.iv_send_search:
                openActivity(SearchUserActivity.class);
                break;
        }
    }


    @Override
    public void onBleInit(int result) {

    }

    /**
     * Only the first result after a tap is used. Result 0 cancels the timeout and any pending scan
     * start, keeps the device, connects and schedules the 30-second reset. Any other result
     * restores the idle icon and enables the button.
     */
    @Override
    public void scanDeviceCallBack(LEDevice device, int result, int offLine) {
        if(!isFirstScann){
            isFirstScann = true;
            if(result == 0){
                handler.removeMessages(SCAN_OUT_TIME);
                handler.removeMessages(MSG_WHAT_START_SCAN_DEVICE);
                leDevice = device;
                // The id is kept for the later openDevice calls in the Handler and the callbacks.
                scanEquipment = leDevice.getDeviceId();
                blueLockPubCallBack.scanDeviceEndCallBack(0);
                blueLockPub.connectDevice(leDevice);
                handler.sendEmptyMessageDelayed(6, 30*1000);
                showToast("正在开锁请稍后");
                mOpendoor.setClickable(true);
            }else{
                showToast("附近没有可以打开的门!");
                mIvOpen.setImageResource(R.mipmap.open_not_select);
                mOpendoor.setClickable(true);
            }
        }
    }

    @Override
    public void scanDeviceEndCallBack(int result) {
        handler.removeMessages(MSG_WHAT_START_SCAN_DEVICE);
    }

    @Override
    public void connectDeviceCallBack(int result, final int status) {
        handler.removeMessages(MSG_WHAT_START_SCAN_DEVICE);
        blueLockPubCallBack.scanDeviceEndCallBack(0);
       runOnUiThread(new Runnable() {
           public void run() {
               try{
                   if (result == 0) {
                       if (2 == status) {
                           if(!isFirstOpen){
                               isFirstOpen = true;
                               blueLockPubCallBack.scanDeviceEndCallBack(0);
                               handler.sendEmptyMessageDelayed(6, 30*1000);
                           }
                       } else if (1 == status) {
                          showToast("正在连接锁设备\n请稍后......");
                       } else {
                           blueLockPub.disconnectDevice(leDevice);
                           leDevice = null;
                           isFirstOpen = false;
                           // Sent without a delay, so the scan restarts at once.
                           handler.sendEmptyMessage(MSG_WHAT_START_SCAN_DEVICE);
                           mOpendoor.setClickable(true);
                       }
                   } else {
                       if (1 == status) {
                           showToast("正在连接锁设备\n请稍后......");
                       } else {
                           blueLockPub.disconnectDevice(leDevice);
                           mOpendoor.setClickable(true);
                           mIvOpen.setImageResource(R.mipmap.open_not_select);
                       }
                   }
               }catch (Exception e){
                   showToast("遇到异常了");
                   isFirstOpen = false;
                   isFirstScann = false;
                   isOpenSuccess = false;
                   mIvOpen.setImageResource(R.mipmap.open_not_select);
                   mOpendoor.setClickable(true);
               }
           }
       });
    }

    @Override
    public void disconnectDeviceCallBack(int result, int status) {
        handler.removeMessages(MSG_WHAT_START_SCAN_DEVICE);
        leDevice = null;
        runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        if (result == 0) {
                            handler.sendEmptyMessageDelayed(SCAN_OUT_TIME, 5 * 1000);
                            mOpendoor.setClickable(true);
                            if(leDevice != null){
                                blueLockPub.disconnectDevice(leDevice);
                                leDevice = null;
                                mOpendoor.setClickable(true);
                            }
                            mOpendoor.setClickable(true);
                            mIvOpen.setImageResource(R.mipmap.open_not_select);
                            leDevice = null;
                        }
                        leDevice = null;
                    }catch(Exception e){

                    }
                }
        });
    }

    @Override
    public void registeDeviceCallBack(int result) {

    }

    @Override
    public void resetDeviceCallBack(int result) {

    }

    @Override
    public void openCloseDeviceCallBack(int code, int status) {
        if(status == 0){
            blueLockPub.disconnectDevice(leDevice);
            showToast("开锁成功");
            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.km);
            // Each success creates its own player, and releasing it on completion frees that
            // player.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
            isOpenSuccess = true;
            isFirstOpen = true;
            isFirstScann = true;
            mIvOpen.setImageResource(R.mipmap.open_not_select);
            mOpendoor.setClickable(false);
        }else if (code == 1){
            dismissLoadingDialog();
            showToast("开锁失败");
            isOpenSuccess = false;
            isFirstOpen = false;
            isFirstScann = false;
            mIvOpen.setImageResource(R.mipmap.open_not_select);
            mOpendoor.setClickable(true);
        }else if (11  == code){
            showToast("设备未注册");
            isOpenSuccess = false;
            isFirstOpen = false;
            isFirstScann = false;
            mIvOpen.setImageResource(R.mipmap.open_not_select);
            mOpendoor.setClickable(true);
        }else{
            isOpenSuccess = false;
            isFirstOpen = false;
            isFirstScann = false;
            mIvOpen.setImageResource(R.mipmap.open_not_select);
            mOpendoor.setClickable(true);
        }
    }

    @Override
    public void modifyDeviceNamCallBack(int result) {

    }

    @Override
    public void modifyDevicePasswordCallBack(int result) {

    }

    @Override
    public void readInputStatusCallBack(int result, int status) {

    }

    @Override
    public void readDeviceInfoCallBack(int result, String deviceId, int lockStatus) {
        if(result == 0){
            scanEquipment = deviceId;
            handler.sendEmptyMessageDelayed(800, 1*1000);
            blueLockPub.openDevice(leDevice, deviceId, Constants.LOCK_PASSWORD);
        }
    }

    @Override
    public void servicefoundCallBack(int code, int status) {
        if(code == 0){
            if(status == 1){
                scanEquipment = leDevice.getDeviceId();
                blueLockPub.openDevice(leDevice, scanEquipment, Constants.LOCK_PASSWORD);
                mOpendoor.setClickable(true);
            }else{
                showToast("正在开门");
            }
        }else{
            showToast("servicefound err code: " + code);
        }
    }

    @Override
    public void connectingDeviceCallBack(int status) {
        runOnUiThread(new Runnable() {
            public void run() {


            }
        });
    }

    @Override
    public void setDeviceConfigCallBack(int result) {

    }

    @Override
    public void readDeviceConfigCallBack(int result, int noUserTime, int hasUserTime, int dynamicPassword, int bipEnable) {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                System.out.println("蓝牙打开");
            } else if (resultCode == RESULT_CANCELED) {
                System.out.println("蓝牙取消");
            }
        }
    }

    /**
     * The no-argument Handler is created while the activity is built, so its messages run on the
     * main thread, where the view changes below are made.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_WHAT_START_SCAN_DEVICE:
                    blueLockPub.scanDevice(800);
                    break;
                case 800:
                    // Message 800: if the device reports status 2, the lock is opened again and
                    // then disconnected; any other state resets the attempt.
                    if(checkIfDeviceOnLine()){
                        handler.removeMessages(MSG_WHAT_START_SCAN_DEVICE);
                        blueLockPub.openDevice(leDevice, scanEquipment, Constants.LOCK_PASSWORD);
                        blueLockPub.disconnectDevice(leDevice);
                        mOpendoor.setClickable(true);
                    }else{
                        isFirstScann = false;
                        isFirstOpen = false;
                        isOpenSuccess = false;
                        mIvOpen.setImageResource(R.mipmap.open_not_select);
                        mOpendoor.setClickable(true);
                    }
                    break;
                case SCAN_OUT_TIME :
                    isFirstScann = false;
                    isOpenSuccess = false;
                    isFirstOpen = false;
                    mIvOpen.setImageResource(R.mipmap.open_not_select);
                    mOpendoor.setClickable(true);
                    break;
                // Message 6 resets the flags and enables the button but leaves the icon as it is.
                case 6:
                    isFirstOpen = false;
                    isFirstScann = false;
                    isOpenSuccess = false;
                    mOpendoor.setClickable(true);
                    break;
            }
        }
    } ;
    /**
     * Returns true only when leDevice is non-null and getDeviceStatus returns 2. As a side effect
     * it cancels pending scan starts; statuses 0 and others print separate debug lines.
     */
    private boolean checkIfDeviceOnLine(){
        handler.removeMessages(MSG_WHAT_START_SCAN_DEVICE);
        boolean isOnLine = false;
        if(leDevice == null){
            isOnLine = false;
        }else if(2 == blueLockPub.getDeviceStatus(leDevice)){
            isOnLine = true;
        }else if(blueLockPub.getDeviceStatus(leDevice) == 0){
            isOnLine = false;
            System.out.println("有问题====");
        }else{
            isOnLine = false;
            System.out.println("有问题====2");
        }
        return isOnLine;
    }

    @Override
    protected void onResume() {
        // The callback is registered on every resume, so SDK results reach this activity again
        // after it returns from another screen.
        blueLockPub.setResultCallBack(blueLockPubCallBack);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removing every pending message and runnable stops the timers from touching views after
        // destroy; any held device is then disconnected before the SDK is released.
        handler.removeCallbacksAndMessages(null);
        if(leDevice != null){
            blueLockPub.disconnectDevice(leDevice);
            leDevice = null;
            mOpendoor.setClickable(true);
        }
        BlueLockPub.bleLockUnInit();
        super.onDestroy();
    }
    private boolean isWaitingExit = false;//是否正在等待再次按返回键退出
    /**
     * The first back press shows a toast and opens a 3-second window through a runnable on the
     * same Handler; a second press inside it calls the application's exit. A non-repeat back press
     * is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(isWaitingExit){
                isWaitingExit = false;
                Myapplication.getInstance().exit();
            }else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                isWaitingExit = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isWaitingExit = false;
                    }
                }, 3000);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

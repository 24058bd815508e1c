/*
 * Shows a full-screen splash image and, after 1.5 seconds, either opens the login screen or tries
 * an automatic login with the username and password saved in the "settings" preferences. The
 * delayed OPEN_MAIN message queued in onCreate drives the whole flow. A first run goes to
 * LoginActivity; otherwise sendLoginReq posts the server's answer back as a message code. Success
 * saves the community and credentials and opens MainActivity. A wrong password opens
 * LoginActivity, and other failures open MainActivity. onDestroy drops pending messages so a
 * destroyed splash never navigates.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.base.Myapplication;
import com.prinedex.opendoor.entity.UserInfo;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：启动界面<p>
 */
public class SplashActivity extends BaseActivity {

    /**
     * Message codes for the handler; 1001 (bad or empty login response) and 2001 (no network) are
     * used as literals.
     */
    private final int OPEN_MAIN = 3001;// 跳转到主界面
    private final int LOGIN_SUCCESS = 4001;//登录成功

    public static final int PASSWORD_ERROR = 401;//密码错误


    /**
     * Starts at 0 and is set to 1 in the OPEN_MAIN branch just before logging in. This decides
     * whether the 1001 and 2001 branches open MainActivity or LoginActivity.
     */
    private int userId = 0;
    private String username = "", password = "";


    /**
     * True when the stored isFirst integer is 0. It is assigned in onCreate after OPEN_MAIN is
     * queued, which is in time because the message cannot run until onCreate returns.
     */
    boolean isFirstIn = false;


    UserInfo userInfo = new UserInfo();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case PASSWORD_ERROR:
                    openActivity(LoginActivity.class);
                    finish();
                    break;
                case LOGIN_SUCCESS://登录成功

                    // Preferences are written only after the server accepts the login; the
                    // community saved here is what ServicePhoneActivity sends with its list
                    // request.
                    setPreferences();
                    openActivity(MainActivity.class);
                    finish();

                    break;
                case 1001:
                    if (userId != 0) {
                        showToast("自动登录异常~");
                        openActivity(MainActivity.class);
                        finish();
                    } else {
                        openActivity(LoginActivity.class);
                        finish();
                    }

                    break;
                case 2001:
                    if (userId != 0) {
                        showToast("自动登录异常~");
                        openActivity(MainActivity.class);
                        finish();
                    } else {
                        openActivity(LoginActivity.class);
                        finish();
                    }
                    showToast("请检查您的网络");
                    break;
                case OPEN_MAIN:
                    if (isFirstIn) {
                        openActivity(LoginActivity.class);
                        finish();
                    } else {
                        // Marks that an auto-login is under way, so a later 1001 or 2001 opens
                        // MainActivity with an error toast instead of LoginActivity.
                        userId = 1;
                        if (userId != 0) {
                            sendLoginReq();//发送登录请求
                        } else {
                            openActivity(LoginActivity.class);
                            finish();
                        }

                    }
                    break;
            }
        }
    };

    private void setPreferences() {
        setStringSharedPreferences("settings", "community", userInfo.getCommunity_name());
        setStringSharedPreferences("settings", "loginName", username);
        setStringSharedPreferences("settings", "loginPass", password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Myapplication.getInstance().addActivity(SplashActivity.this);
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.mipmap.loading06));

        username = getStringSharePreferences("settings", "loginName");
        password = getStringSharePreferences("settings", "loginPass");

        userInfo.setCommunity_name(getStringSharePreferences("settings", "community"));

        openMainActivity();// 跳转到主界面

        if (getIntSharePreferences("settings", "isFirst") == 0) {
            isFirstIn = true;
        } else {
            isFirstIn = false;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels is kept in static Constants fields where other screens can read
        // it.
        Constants.windowWidth = dm.widthPixels; // 手机的宽度
        Constants.windowHeight = dm.heightPixels; // 手机的高度
    }

    // 自动登录
    private void sendLoginReq() {
        if (isConnNet(this)) {
            new Thread() {
                public void run() {
                    String result = HttpPostHelper.download2("/propertymanagement/login/", initLoginParams());
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // State 200 with code 100 succeeds, and state 200 with code 102 means
                            // the password was rejected. Any other state or code, unreadable JSON,
                            // or an empty response becomes 1001.
                            if (jsonObject.optInt("state") == 200) {
                                int loginCode = jsonObject.optInt("code");
                                if (loginCode == 100) {
                                    handler.sendEmptyMessage(LOGIN_SUCCESS);
                                } else if (loginCode == 102) {// 验证错误
                                    handler.sendEmptyMessage(PASSWORD_ERROR);
                                } else {
                                    handler.sendEmptyMessage(1001);
                                }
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
            handler.sendEmptyMessage(2001);// 暂时没有网络
        }

    }

    /**
     * POST body for the auto-login: the stored username and password as read in onCreate.
     */
    private HashMap<String, Object> initLoginParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        return paramsMap;
    }

    /**
     * 功能：跳转到主界面
     */
    private void openMainActivity() {

        // The 1500 ms delay is how long the splash stays up before the login decision is made.
        handler.sendEmptyMessageDelayed(OPEN_MAIN, 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing every queued message and callback stops a pending OPEN_MAIN or a late login
        // result from opening screens after the splash is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

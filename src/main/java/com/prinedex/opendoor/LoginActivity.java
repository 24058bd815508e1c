/*
 * Signs a user in. The button handler checks that both fields are filled, then a background thread
 * posts them as a form to the login path and turns the JSON reply into a message code. The
 * main-thread handler acts on that code: on success it saves the session in the "settings"
 * preferences, opens MainActivity and finishes, and otherwise it shows a toast. Every message ends
 * with the loading dialog being dismissed.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prinedex.opendoor.base.BaseActivity;
import com.prinedex.opendoor.utils.HttpPostHelper;
import com.prinedex.opendoor.utils.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Private code for a successful reply, distinct from the other codes this handler switches on
     * (401, 1001, 2001).
     */
    private final int LOGIN_SUCCESS = 4001;// 登录成功
    public static final int PASSWORD_ERROR = 401;// 密码错误

    private EditText mName, mPass;
    private Button mLogin;
    /**
     * Trimmed field contents from the last tap; initLoginParams reads them on the worker thread
     * and the handler saves them on success, so they must be set before sendLoginReq runs.
     */
    private String username = "", password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mName = (EditText) findViewById(R.id.et_login_name);
        mPass = (EditText) findViewById(R.id.et_login_pass);
        mLogin = (Button) findViewById(R.id.btn_login);
        // Pre-fills the last saved login name, or "" when none is stored.
        mName.setText(getStringSharePreferences("settings", "loginName"));
        mLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Surrounding spaces are stripped, so a field holding only spaces counts as empty.
                username = mName.getText().toString().trim();
                password = mPass.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    showToast("请输入用户名");
                } else if (TextUtils.isEmpty(password)) {
                    showToast("请输入密码");
                } else {
                    sendLoginReq();
                }
                break;
        }
    }

    private void sendLoginReq() {
        // Offline, no thread starts and no dialog shows; message 2001 only toasts.
        if (isConnNet(this)) {
            showLoadingDialog("正在登录...");
            // Network I/O runs off the main thread, and results reach the screen only through the
            // handler.
            new Thread() {
                public void run() {
                    // download2 returns "" on any failure, so an empty result stands for a
                    // transport error or a non-200 status.
                    String result = HttpPostHelper.download2("/propertymanagement/login/", initLoginParams());
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int loginCode = jsonObject.optInt("code");
                            // Success needs both values; for example state 200 with code 102 takes
                            // the password branch, while state 500 with code 100 falls to the
                            // generic error. optInt gives 0 for a missing key, so an incomplete
                            // reply also fails.
                            if (jsonObject.optInt("state") == 200 && loginCode == 100) {
                                Message message = new Message();
                                message.what = LOGIN_SUCCESS;
                                // The parsed reply travels in obj so the handler can read
                                // community_name and nickname from it.
                                message.obj = jsonObject;
                                handler.sendMessage(message);
                            } else if (loginCode == 102) {// 验证错误
                                handler.sendEmptyMessage(PASSWORD_ERROR);
                            } else {
                                handler.sendEmptyMessage(1001);
                            }
                        } catch (JSONException e) {
                            // Unparsable text is reported like any other failed request.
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

    private HashMap<String, Object> initLoginParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        return paramsMap;
    }

    /**
     * Created on the activity's thread, so handleMessage runs where views and dialogs may be
     * touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    JSONObject reply = (JSONObject) msg.obj;
                    // optString gives "" for a missing key, so a partial reply stores empty values
                    // instead of failing.
                    setStringSharedPreferences("settings", "community", reply.optString("community_name"));
                    setStringSharedPreferences("settings", "loginName", username);
                    setStringSharedPreferences("settings", "loginPass", password);
                    setStringSharedPreferences("settings", "username", reply.optString("nickname"));
                    // Stored as an int, unlike the string settings above; commit writes before
                    // MainActivity starts.
                    getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("isFirst", 1).commit();
                    openActivity(MainActivity.class);
                    // Finishing keeps the login screen off the back stack.
                    finish();
                    break;
                case PASSWORD_ERROR:
                    showToast("用户名或密码错误");
                    break;
                case 1001:
                    showToast("请求异常，稍后请重试");
                    break;
                case 2001:
                    showToast("请检查您的网络");
                    break;
            }
            // Also runs for 2001, when no dialog was shown; dismissLoadingDialog checks the
            // dialog's state first.
            dismissLoadingDialog();
        }
    };
}

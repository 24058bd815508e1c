/*
 * Shared base for the app's screens. It registers each activity with Myapplication on create and
 * unregisters it on destroy, so the application can close them all together. It also wraps private
 * SharedPreferences access, short toasts, activity launching, a connectivity check and one
 * reusable progress dialog. Subclasses must call super.onCreate before using context, because it
 * is set there.
 */
package com.prinedex.opendoor.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 所有界面的基类: 偏好设置、提示、跳转、网络判断和加载框
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Set to this in onCreate and null before that.
     */
    protected Context context;
    /**
     * Created on the first show and reused afterwards, so later shows only change the message of
     * the same dialog.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Myapplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        Myapplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public String getStringSharePreferences(String file, String key) {
        // Returns "" when the key is absent, so callers cannot tell a missing value from a stored
        // empty one.
        return getSharedPreferences(file, MODE_PRIVATE).getString(key, "");
    }

    public void setStringSharedPreferences(String file, String key, String value) {
        // commit writes synchronously, so a read straight afterwards sees the new value.
        getSharedPreferences(file, MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public int getIntSharePreferences(String file, String key) {
        // Returns 0 when the key is absent.
        return getSharedPreferences(file, MODE_PRIVATE).getInt(key, 0);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void openActivity(Class<?> cls) {
        // A null bundle means the intent carries no extras.
        openActivity(cls, null);
    }

    public void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /** 是否有已连接的网络 */
    public boolean isConnNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false, and so does a network that is present but not connected.
        return info != null && info.isConnected();
    }

    public void showLoadingDialog(String text) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so Back cannot close it; only dismissLoadingDialog does.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(text);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        // Does nothing when the dialog was never created or is already hidden, so handlers can
        // call this on every path.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** 清单中的版本名称; 不依赖onCreate */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be resolved, the result is "".
            return "";
        }
    }
}

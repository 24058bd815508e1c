/*
 * Lets fragments use BaseActivity's helpers by passing each call to the hosting activity. The host
 * must be a BaseActivity, and the fragment must be attached, because host() casts getActivity().
 */
package com.prinedex.opendoor.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment的基类, 帮助方法交给所在的BaseActivity
 */
public class BaseFragment extends Fragment {

    private BaseActivity host() {
        return (BaseActivity) getActivity();
    }

    public String getStringSharePreferences(String file, String key) {
        return host().getStringSharePreferences(file, key);
    }

    public void showToast(String text) {
        host().showToast(text);
    }

    public void openActivity(Class<?> cls) {
        host().openActivity(cls);
    }

    public void openActivity(Class<?> cls, Bundle bundle) {
        host().openActivity(cls, bundle);
    }

    public boolean isConnNet(Fragment fragment) {
        // The check uses the given fragment's activity as its context, which need not be this
        // fragment's own host.
        return host().isConnNet(fragment.getActivity());
    }
}

/*
 * Supplies the main screen's pages to a ViewPager: position 0 builds ImpowerFragment, 1 builds
 * ManageFragment and any other position builds PersonCenterFragment. getCount fixes the number of
 * pages at 3.
 */
package com.prinedex.opendoor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prinedex.opendoor.fragment.ImpowerFragment;
import com.prinedex.opendoor.fragment.ManageFragment;
import com.prinedex.opendoor.fragment.PersonCenterFragment;

/**
 * 主界面的三页: 授权, 管理, 个人中心
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call makes a new fragment; FragmentPagerAdapter calls this only when it holds no
        // fragment for that position.
        switch (position) {
            case 0:
                return new ImpowerFragment();
            case 1:
                return new ManageFragment();
            default:
                return new PersonCenterFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}

/*
 * Application singleton. onCreate stores the instance for getInstance and initializes the global
 * ImageLoader with default settings before any screen loads images. It also keeps the list of live
 * activities that BaseActivity adds and removes, and exit finishes them all.
 */
package com.prinedex.opendoor.base;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用: 记录打开的界面以便退出, 初始化图片加载
 */
public class Myapplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static Myapplication instance;
    private List<Activity> activityList = new ArrayList<Activity>();

    public static Myapplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void addActivity(Activity activity) {
        // Skips duplicates so that a single removal takes the activity out of the list.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /** 关闭所有界面 */
    public void exit() {
        // Iterates over a copy, so removeActivity running during the loop cannot change the list
        // being iterated.
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }
}

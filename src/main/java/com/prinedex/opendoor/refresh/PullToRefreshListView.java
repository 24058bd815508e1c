/*
 * Wraps a ListView in the pull-to-refresh container; the two constructors allow creation in code
 * or from a layout. The readiness checks look at the list's laid-out children: pull-down needs the
 * first row at the top, with its edge not above the top padding, and pull-up needs the last row to
 * be visible. A scroll listener also starts a load when the final row shows and scroll loading is
 * enabled.
 */
package com.prinedex.opendoor.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView, 可在布局中声明
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚动到底部时自动加载
                if (isScrollLoadEnabled() && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    startLoading();
                }
            }
        });
        return listView;
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        View first = listView.getChildAt(0);
        // A list with no laid-out child counts as being at the top.
        return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView listView = getRefreshableView();
        // For example, 20 items with last visible position 19 are ready; an empty list is always
        // ready.
        return listView.getChildCount() == 0 || listView.getLastVisiblePosition() == listView.getCount() - 1;
    }
}

/*
 * A vertical LinearLayout stacks a header TextView, the subclass's scrolling view (which takes the
 * remaining height) and a footer TextView, and turns vertical drags into refresh requests.
 * onInterceptTouchEvent takes over a gesture only when it moves past the touch slop in a direction
 * that is enabled and that the subclass reports as ready. onTouchEvent then tracks the drag and,
 * on release, compares its length with a 60dp threshold to start a pull-down refresh or a pull-up
 * load, calling the listener in both cases. The caller hides the indicator again with the matching
 * complete method, which posts to the main thread and so may be called from any thread.
 */
package com.prinedex.opendoor.refresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的容器: 头部、可刷新的视图、底部
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Each callback receives this container so the listener can call the matching complete method.
     */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final TextView mHeader;
    private final TextView mFooter;
    /**
     * Bound to the main looper, so hide calls made from worker threads reach the views on the UI
     * thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    /**
     * 60dp in pixels; for example a density of 2.0 gives 120 px.
     */
    private final int mThreshold;
    private OnRefreshListener<T> mListener;
    /**
     * Pull-down refresh is on by default; pull-up load and scroll-to-end load stay off until
     * enabled.
     */
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;
    /**
     * Shown in the header while refreshing; empty until set.
     */
    private CharSequence mLastUpdated = "";
    /**
     * Y of the last ACTION_DOWN; both the intercept handler and the touch handler set it.
     */
    private float mDownY;
    /**
     * Signed drag distance since ACTION_DOWN, positive for downward; reset to 0 on down, up and
     * cancel.
     */
    private float mPulled;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = createIndicator(context);
        mFooter = createIndicator(context);
        // Called while this constructor runs, before any subclass field initializers, so an
        // override must not depend on subclass fields.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the content all the height the indicators leave.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView createIndicator(Context context) {
        TextView indicator = new TextView(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        indicator.setPadding(padding, padding, padding, padding);
        indicator.setGravity(Gravity.CENTER);
        // Indicators start hidden and take no space.
        indicator.setVisibility(GONE);
        return indicator;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 内容在顶部, 可以下拉 */
    protected abstract boolean isReadyForPullDown();

    /** 内容在底部, 可以上拉 */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setScrollLoadEnabled(boolean enabled) {
        mScrollLoadEnabled = enabled;
    }

    public boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdated = label;
    }

    public void onPullDownRefreshComplete() {
        hideOnUiThread(mHeader);
    }

    public void onPullUpRefreshComplete() {
        hideOnUiThread(mFooter);
    }

    public void removeFootView() {
        hideOnUiThread(mFooter);
    }

    private void hideOnUiThread(final View indicator) {
        // The hide is deferred, so a visibility check made straight after a complete call still
        // sees the indicator shown.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                indicator.setVisibility(GONE);
            }
        });
    }

    /** 开始下拉刷新 */
    protected void startRefreshing() {
        mHeader.setText("正在刷新...  最后更新: " + mLastUpdated);
        mHeader.setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onPullDownToRefresh(this);
        }
    }

    /** 开始上拉加载 */
    protected void startLoading() {
        // A visible footer means a load is already running, so repeated triggers, such as every
        // scroll callback at the end of the list, start only one load until the footer is hidden.
        if (mFooter.getVisibility() == VISIBLE) {
            return;
        }
        mFooter.setText("正在加载...");
        mFooter.setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onPullUpToRefresh(this);
        }
    }

    private boolean canPull(float dy) {
        // Positive dy is a downward drag: dy = 30 checks the refresh flag and isReadyForPullDown,
        // and dy = -30 checks the load flag and isReadyForPullUp.
        return dy > 0 ? mPullRefreshEnabled && isReadyForPullDown() : mPullLoadEnabled && isReadyForPullUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mPulled = 0;
            // A down event is never taken over, so children still receive taps; only the start
            // position is kept.
            return false;
        }
        float dy = event.getY() - mDownY;
        // With a slop of 16 px, a 10 px move stays with the child, while a 20 px downward move
        // with the list at its top is taken over, and later events go to onTouchEvent.
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(dy) > mTouchSlop && canPull(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulled = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                mPulled = event.getY() - mDownY;
                // Only downward drags show the header; an upward drag shows nothing until release.
                if (mPulled > 0 && mPullRefreshEnabled) {
                    // With a 120 px threshold, a 90 px pull shows the pull text and a 150 px pull
                    // shows the release text.
                    mHeader.setText(mPulled > mThreshold ? "松开刷新" : "下拉刷新");
                    mHeader.setVisibility(VISIBLE);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // With a 120 px threshold, +150 refreshes, -150 loads if loading is enabled, +50
                // just hides the header again and -50 does nothing.
                if (mPulled > mThreshold && mPullRefreshEnabled) {
                    startRefreshing();
                } else if (-mPulled > mThreshold && mPullLoadEnabled) {
                    startLoading();
                } else if (mPulled > 0) {
                    mHeader.setVisibility(GONE);
                }
                mPulled = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulled = 0;
                // Cancel hides the header whatever it is showing.
                mHeader.setVisibility(GONE);
                return true;
        }
        // Other actions fall back to LinearLayout's default handling.
        return super.onTouchEvent(event);
    }
}

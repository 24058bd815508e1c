/*
 * Shows a notice's text and time, taken from the "notify" and "time" intent extras, under a fixed
 * title. The back key, finishAc and notifyreturn each close the screen with the same slide
 * animation.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prinedex.opendoor.base.BaseActivity;

public class NotifyActivity extends BaseActivity {
    TextView titleView;
    View returnnotify;
    TextView notifys;
    TextView tv_notify_detail;
    private TextView mTime;
    String notify = "";
    private String time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_detail);
        notify = getIntent().getStringExtra("notify");
        time = getIntent().getStringExtra("time");
        tv_notify_detail = (TextView) findViewById(R.id.tv_notify_detail);
        tv_notify_detail.setText(notify);
        mTime = (TextView) findViewById(R.id.tv_notify_time);
        mTime.setText(time);
        // The TextView already holds the text, so clearing the field does not change what is
        // shown.
        notify = null;
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("公告详情");
    }

    protected void notifyreturn() {
        finish();
        overridePendingTransition(R.anim.finish_left_in,
                R.anim.finish_left_out);
    }

    /**
     * Takes a View so it fits Android's signature for a layout onClick handler.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in,
                R.anim.finish_left_out);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press event counts (repeat count 0); it is consumed and closes with the
        // same animation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.finish_left_in,
                    R.anim.finish_left_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

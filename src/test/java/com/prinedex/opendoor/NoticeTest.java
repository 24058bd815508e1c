/*
 * Covers notices: loading two notices, deleting one or two at once, pulling down offline, opening
 * a notice, and posting one through the form. The list screen is kept in an ActivityController so
 * that pause then resume can replay the return from the form, which is how a posted notice reaches
 * the list.
 */
package com.prinedex.opendoor;

import android.view.View;

import com.prinedex.opendoor.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: notices. */
public class NoticeTest extends AppTestBase {
    private ActivityController<TenementNoticeActivity> controller;
    private PullToRefreshListView list;

    @Before
    public void openNotices() {
        loggedIn();
        // Held as a controller rather than a bare activity so that tests can pause and resume it.
        controller = Robolectric.buildActivity(TenementNoticeActivity.class).setup();
        list = (PullToRefreshListView) controller.get().findViewById(R.id.notice_listview);
        // The server starts with two notices, so every test begins with both rows shown.
        waitUntil(() -> rows(list) == 2);
    }

    @Test
    public void deleteRemovesTheNoticeHereAndOnTheServer() {
        assertEquals("停水通知", text(row(list, 0), R.id.tv_notice_title));
        click(row(list, 0), R.id.iv_notice_delete);
        waitUntil(() -> rows(list) == 1);
        assertEquals("电梯保养", text(row(list, 0), R.id.tv_notice_title));
        // The server's list must shrink as well, so the delete is not only local.
        assertEquals(1, server.notices.size());
    }

    @Test
    public void twoDeletesInFlightRemoveBothNotices() {
        // Sends both deletes before either reply is handled, and the list must still end up empty.
        deleteFirstTwoInFlight(list, R.id.iv_notice_delete, server.notices);
        waitUntil(() -> rows(list) == 0);
    }

    @Test
    public void pullingDownWithoutANetworkStopsTheIndicator() {
        offline();
        drag(list, 200);
        // Child 0 of the pull list is its refresh indicator, which must be hidden once the failed
        // refresh ends.
        waitUntil(() -> list.getChildAt(0).getVisibility() == View.GONE);
    }

    @Test
    public void openingANoticeShowsItsTextAndTime() {
        // Opens the second notice; the detail screen must show that notice's text and time.
        click(row(list, 1), R.id.tv_notice_detail);
        View detail = next(controller.get(), NotifyActivity.class).getWindow().getDecorView();
        assertEquals("2号楼电梯周日保养, 请走楼梯。", text(detail, R.id.tv_notify_detail));
        assertEquals("2026-12-03 10:00", text(detail, R.id.tv_notify_time));
    }

    /** Opens the notice form from the list, fills in a notice and submits it. */
    private AnnounceActivity postNotice() {
        click(controller.get().getWindow().getDecorView(), R.id.iv_editor);
        AnnounceActivity announce = next(controller.get(), AnnounceActivity.class);
        View root = announce.getWindow().getDecorView();
        type(root, R.id.et_notice_title, "消防演习");
        type(root, R.id.et_notice_text, "周五下午三点消防演习。");
        click(root, R.id.iv_notice_submit);
        return announce;
    }

    @Test
    public void aPostedNoticeShowsInTheListOnReturn() {
        AnnounceActivity announce = postNotice();
        waitForToast("发送成功");
        assertTrue(announce.isFinishing());
        // Pause then resume replays the return from the form. The list reloads and must show the
        // new notice first among three rows.
        controller.pause().resume();
        waitUntil(() -> rows(list) == 3);
        assertEquals("消防演习", text(row(list, 0), R.id.tv_notice_title));
    }

    @Test
    public void aRefusedNoticeKeepsTheFormOpenAndSaysSo() throws Exception {
        // A state of 500 with code 105 must make the post fail.
        serverAnswers("{\"state\":500,\"code\":105}");
        AnnounceActivity announce = postNotice();
        waitForToast("请求异常，稍后请重试");
        // A failed post must leave the form open and the progress dialog closed.
        assertFalse(announce.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }
}

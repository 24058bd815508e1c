/*
 * Covers service phones: the list and its header phone, adding, editing, deleting one or two
 * entries, pulling down offline, refused replies and the input checks. The add and edit forms
 * share fill because ADD and EDIT list their views in the same order. The list screen is held in
 * an ActivityController so pause then resume can replay the return from the add form, and setup
 * waits for the two seeded entries.
 */
package com.prinedex.opendoor;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.prinedex.opendoor.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 14: service phones. */
public class ServicePhoneTest extends AppTestBase {
    private ActivityController<ServicePhoneActivity> controller;
    private View root;
    private PullToRefreshListView list;

    @Before
    public void openPhones() {
        loggedIn();
        controller = Robolectric.buildActivity(ServicePhoneActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        list = (PullToRefreshListView) root.findViewById(R.id.service_listview);
        waitUntil(() -> rows(list) == 2);
    }

    /** Fills the add or edit form: post, name, phone, property phone, submit. */
    private static void fill(Activity form, int[] ids, String phone, String sphone) {
        View root = form.getWindow().getDecorView();
        type(root, ids[0], "保洁主管");
        type(root, ids[1], "孙丽");
        type(root, ids[2], phone);
        type(root, ids[3], sphone);
        click(root, ids[4]);
    }

    /**
     * Slot order must match fill: post, name, phone, property phone, then the submit button.
     */
    private static final int[] ADD = {R.id.et_add_zhiwei, R.id.et_add_name, R.id.et_add_phone, R.id.et_add_wuye, R.id.iv_add_submit};
    private static final int[] EDIT = {R.id.et_zhiwei, R.id.et_name, R.id.et_phone, R.id.et_wuye, R.id.iv_submit};

    @Test
    public void listsThePhonesWithThePropertyPhoneInTheHeader() {
        // The property phone is read from the list header, not from a row.
        assertEquals("13900000000", text(root, R.id.tv_sphone));
        assertEquals("李强", text(row(list, 0), R.id.tv_service_nickname));
        assertEquals("13900000002", text(row(list, 1), R.id.tv_service_phone));
    }

    @Test
    public void anAddedPhoneShowsOnReturn() {
        click(root, R.id.iv_service_add);
        fill(next(controller.get(), AddServicePhoneActivity.class), ADD, "13700000003", "13900000000");
        waitForToast("添加成功");
        // Pause then resume replays the return from the add form. The list reloads to 3 rows, with
        // the new entry last at index 2.
        controller.pause().resume();
        waitUntil(() -> rows(list) == 3);
        assertEquals("孙丽", text(row(list, 2), R.id.tv_service_nickname));
    }

    @Test
    public void editChangesThePhoneOnTheServer() {
        click(row(list, 0), R.id.btn_service_update);
        UpdateServicePhoneActivity edit = next(controller.get(), UpdateServicePhoneActivity.class);
        // The edit form receives the first entry's id "1", which is server.phones index 0.
        assertEquals("1", edit.getIntent().getStringExtra("id"));
        fill(edit, EDIT, "13700000001", "13900000009");
        waitForToast("修改成功");
        // After the edit, record 0 must hold the new name and property phone.
        assertEquals("孙丽", server.phones.get(0).get("property_name"));
        assertEquals("13900000009", server.phones.get(0).get("sphone"));
    }

    @Test
    public void deleteRemovesTheRowAndARecycledRowShowsTheEntryLeft() {
        ListView listView = list.getRefreshableView();
        View firstRow = row(list, 0);
        click(firstRow, R.id.btn_service_delete);
        waitForToast("删除成功");
        waitUntil(() -> rows(list) == 1);
        assertEquals(1, server.phones.size());
        // Asks the adapter for position 0 and passes the deleted row's view to reuse. The view
        // must be rebound to the remaining entry, not keep the deleted one's name.
        View recycled = listView.getAdapter().getView(0, firstRow, listView);
        assertEquals("赵刚", text(recycled, R.id.tv_service_nickname));
    }

    @Test
    public void twoDeletesInFlightRemoveBothEntries() {
        // Sends both deletes before either reply is handled, and the list must still end up empty.
        deleteFirstTwoInFlight(list, R.id.btn_service_delete, server.phones);
        waitUntil(() -> rows(list) == 0);
    }

    @Test
    public void pullingDownWithoutANetworkStopsTheIndicatorAndSaysSo() {
        offline();
        drag(list, 200);
        waitForToast("请检查您的网络");
        // After the network toast, the refresh indicator at child 0 must be hidden.
        assertEquals(View.GONE, list.getChildAt(0).getVisibility());
    }

    @Test
    public void aRefusedEditOrAddKeepsTheFormOpenAndSaysSo() throws Exception {
        click(row(list, 0), R.id.btn_service_update);
        UpdateServicePhoneActivity edit = next(controller.get(), UpdateServicePhoneActivity.class);
        // The reply is replaced only once the edit form is open. A state of 200 with code 101 must
        // still count as a refusal.
        serverAnswers("{\"state\":200,\"code\":101}");
        fill(edit, EDIT, "13700000001", "13900000009");
        waitForToast("请求异常，稍后请重试");
        assertFalse(edit.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
        // Cleared so the edit form's failure toast cannot satisfy the wait for the add form.
        ShadowToast.reset();
        click(root, R.id.iv_service_add);
        AddServicePhoneActivity add = next(controller.get(), AddServicePhoneActivity.class);
        fill(add, ADD, "13700000003", "13900000000");
        waitForToast("请求异常，稍后请重试");
        assertFalse(add.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBadPhoneOrPropertyPhoneIsRefusedBeforeAnyRequest() {
        click(root, R.id.iv_service_add);
        // "1370000" has only 7 digits and must be refused as a phone.
        fill(next(controller.get(), AddServicePhoneActivity.class), ADD, "1370000", "13900000000");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        click(row(list, 0), R.id.btn_service_update);
        // The phone here is valid, so the refusal comes from the property phone, which starts with
        // 2.
        fill(next(controller.get(), UpdateServicePhoneActivity.class), EDIT, "13700000001", "23900000000");
        assertEquals("请输入正确的物业电话", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // The server still holds exactly two entries, so neither refused form added one.
        assertEquals(2, server.phones.size());
    }
}

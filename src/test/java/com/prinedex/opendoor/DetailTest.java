/*
 * Runs the same checks on two resident detail forms, one opened from the access list and one from
 * a search. UPDATE and SEARCH list each form's view ids in the same slot order, so one helper
 * fills either form and one loop covers both. Each test opens a form with the same phone, floor
 * and unit extras. It then checks the saved record, a refused reply, or the refusal of each empty
 * field.
 */
package com.prinedex.opendoor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.PropertyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 7 and 8: a resident's room, name and remark, edited from the list or from a search. */
public class DetailTest extends AppTestBase {
    /** community, floor, room, name, remark, save */
    private static final int[] UPDATE = {R.id.tv_detail_community, R.id.tv_detail_floornum, R.id.et_detail_roomnum,
            R.id.et_detail_name, R.id.et_detail_remark, R.id.btn_detail_save};
    /**
     * Uses the same slot order as UPDATE: slots 0 and 1 are the labels, 2 to 4 the typed fields
     * and 5 the save button.
     */
    private static final int[] SEARCH = {R.id.tv_search_community, R.id.tv_search_floornum, R.id.et_search_roomnum,
            R.id.et_search_name, R.id.et_search_remark, R.id.btn_search_save};

    /**
     * Logs in first, then builds and sets up the activity with the phone, floor and unit extras
     * that savesTheDetail later checks against the floor label.
     */
    private static Activity open(Class<? extends Activity> cls) {
        loggedIn();
        Intent intent = new Intent().putExtra("phone", "13800000004").putExtra("floornum", "2号楼").putExtra("unitnum", "1单元");
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Types room, name and remark, then taps save. */
    private static void fillAndSave(Activity detail, int[] ids) {
        View root = detail.getWindow().getDecorView();
        type(root, ids[2], "402");
        type(root, ids[3], "张三");
        type(root, ids[4], "租户");
        click(root, ids[5]);
    }

    /**
     * Shared body for both forms. The community and floor labels must show the stored and passed
     * values, and after a save the form must close.
     */
    private void savesTheDetail(Class<? extends Activity> cls, int[] ids) {
        Activity detail = open(cls);
        View root = detail.getWindow().getDecorView();
        assertEquals(PropertyServer.COMMUNITY, text(root, ids[0]));
        assertEquals("2号楼", text(root, ids[1]));
        fillAndSave(detail, ids);
        waitForToast("提交信息成功");
        assertTrue(detail.isFinishing());
        // Index 3 is the record the typed room, name and remark must land in, so a save written to
        // any other record fails these three checks.
        Map<String, String> resident = server.permissions.get(3);
        assertEquals("402", resident.get("room"));
        assertEquals("张三", resident.get("name"));
        assertEquals("租户", resident.get("remark"));
    }

    @Test
    public void editFromTheListSavesOnTheServer() {
        savesTheDetail(UpdateDetailActivity.class, UPDATE);
    }

    @Test
    public void editFromASearchSavesOnTheServer() {
        savesTheDetail(SearchDetailActivity.class, SEARCH);
    }

    @Test
    public void aReplyOtherThanSuccessIsReportedAsAFailure() throws Exception {
        // Replaces the server's answer for the requests that follow; a state of 500 with code 105
        // must be reported as a failed save.
        serverAnswers("{\"state\":500,\"code\":105}");
        for (int[] ids : new int[][]{UPDATE, SEARCH}) {
            // Cleared on each pass so the first form's failure toast cannot satisfy the wait for
            // the second form.
            ShadowToast.reset();
            // The arrays are compared by reference, which works because the loop iterates these
            // very constants.
            Activity detail = open(ids == UPDATE ? UpdateDetailActivity.class : SearchDetailActivity.class);
            fillAndSave(detail, ids);
            waitForToast("提交信息失败请您稍后再试!");
            // A failed save must leave the form open and the progress dialog closed; if either is
            // not so, the assertion fails.
            assertFalse(detail.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void eachEmptyFieldIsRefusedInTurnBeforeAnyRequest() {
        for (int[] ids : new int[][]{UPDATE, SEARCH}) {
            View root = open(ids == UPDATE ? UpdateDetailActivity.class : SearchDetailActivity.class).getWindow().getDecorView();
            // Each save tap fills one more field than the last and must stop at the next empty
            // one, in room, name, remark order.
            click(root, ids[5]);
            assertEquals("请输入房号", ShadowToast.getTextOfLatestToast());
            type(root, ids[2], "402");
            click(root, ids[5]);
            assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
            type(root, ids[3], "张三");
            click(root, ids[5]);
            assertEquals("请输入备注详情", ShadowToast.getTextOfLatestToast());
            // No dialog was ever shown, so all three refusals happened before any request started.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}

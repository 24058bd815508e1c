/*
 * Exercises the access list on the main screen's first page: paging by pulling, granting and
 * revoking a row, restoring a row after a failed revoke, and the edit and phone links. openList
 * logs in, launches the main screen and waits for rows, so every test starts with the first page
 * loaded. Each server permission record is checked at the same index as its row.
 */
package com.prinedex.opendoor;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.prinedex.opendoor.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the door access list on the main screen's first page. */
public class ImpowerTest extends AppTestBase {
    private MainActivity main;
    private PullToRefreshListView list;

    @Before
    public void openList() {
        loggedIn();
        main = launch(MainActivity.class);
        list = (PullToRefreshListView) main.findViewById(R.id.impower_listview);
        // The list fills after its request answers; without this wait, row lookups in the tests
        // would find nothing.
        waitUntil(() -> rows(list) > 0);
    }

    @Test
    public void loadsTheFirstPageThenPullUpAppendsAndPullDownReplaces() {
        // The first page holds 10 rows. A pull up adds the remaining 2 for a total of 12, and a
        // pull down reloads only the first 10.
        assertEquals(10, rows(list));
        assertEquals("13800000001", text(row(list, 0), R.id.tv_item_telephone));
        // A negative drag pulls up to load the next page; the positive drag below pulls down to
        // refresh.
        drag(list, -200);
        waitUntil(() -> rows(list) == 12);
        assertEquals("13800000012", text(row(list, 11), R.id.tv_item_telephone));
        drag(list, 200);
        waitUntil(() -> rows(list) == 10);
    }

    @Test
    public void grantingAndRevokingChangeTheRowAfterTheServerConfirms() {
        View first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_item_dredge).getVisibility());
        click(first, R.id.btn_item_dredge);
        waitForToast("授权成功");
        assertEquals("1", server.permissions.get(0).get("state"));
        // The row is looked up again rather than reusing first. The grant button hides and the
        // granted label shows only after server state has become 1.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_item_dredge).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_item_dredge).getVisibility());
        click(row(list, 0), R.id.btn_item_cancle);
        waitForToast("注销权限成功");
        assertEquals("0", server.permissions.get(0).get("state"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_item_dredge).getVisibility());
    }

    @Test
    public void aRevokeThatFailsPutsTheRowBack() {
        // Going offline before the tap makes the revoke fail. Row 2 must still show as granted,
        // with its grant button hidden.
        offline();
        click(row(list, 2), R.id.btn_item_cancle);
        waitForToast("网络不好,请您稍后再试!");
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.btn_item_dredge).getVisibility());
    }

    @Test
    public void editLinkOpensTheDetailWithTheRowsPhoneFloorAndUnit() {
        // The edit link must pass the row's own phone, floor and unit; row 2 is the third record.
        click(row(list, 2), R.id.tv_item_update);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("13800000003", intent.getStringExtra("phone"));
        assertEquals("2号楼", intent.getStringExtra("floornum"));
        assertEquals("2单元", intent.getStringExtra("unitnum"));
    }

    @Test
    public void tappingAPhoneWithoutThePermissionAsksForIt() {
        // The call permission is not granted here, so tapping the number requests it instead of
        // dialling.
        click(row(list, 0), R.id.tv_item_telephone);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}

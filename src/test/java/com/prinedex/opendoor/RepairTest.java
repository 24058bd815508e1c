/*
 * Covers the repair list: a first page of 10 with a pull up loading 2 more, accepting and deleting
 * a repair, two deletes at once, and opening a photo in the pager. openRepairs waits for the first
 * page so every test starts from loaded rows.
 */
package com.prinedex.opendoor;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.prinedex.opendoor.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 12: repairs. */
public class RepairTest extends AppTestBase {
    private TenementMaintainActivity repairs;
    private PullToRefreshListView list;

    @Before
    public void openRepairs() {
        loggedIn();
        repairs = launch(TenementMaintainActivity.class);
        list = (PullToRefreshListView) repairs.findViewById(R.id.maintain_listview);
        waitUntil(() -> rows(list) > 0);
    }

    @Test
    public void listsAPageAndPullUpAppendsTheNext() {
        // The server holds 12 repairs. A page shows 10, and the pull up appends the last 2, so row
        // 11 is repair 12.
        assertEquals(10, rows(list));
        drag(list, -200);
        waitUntil(() -> rows(list) == 12);
        assertEquals("报修事项12", text(row(list, 11), R.id.tv_repairs_content));
    }

    @Test
    public void acceptShowsAcceptedAndDeleteRemoves() {
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_maintain_dealwith).getVisibility());
        click(row(list, 0), R.id.iv_maintain_dealwith);
        waitForToast("受理成功");
        // Accepting sets the server state to 1, and only then does the row show its accepted mark.
        assertEquals("1", server.repairs.get(0).get("state"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_maintain_yet).getVisibility());
        click(row(list, 0), R.id.iv_repairs_delete);
        // Deleting row 0 leaves 9 rows locally and 11 of 12 on the server, with repair 2 now
        // first.
        waitUntil(() -> rows(list) == 9);
        assertEquals("报修事项2", text(row(list, 0), R.id.tv_repairs_content));
        assertEquals(11, server.repairs.size());
    }

    @Test
    public void twoDeletesInFlightRemoveTheRowsClicked() {
        deleteFirstTwoInFlight(list, R.id.iv_repairs_delete, server.repairs);
        waitUntil(() -> rows(list) == 8);
        // Deleting rows 0 and 1 leaves 8 rows with repair 3 first, so it was the clicked rows that
        // were removed.
        assertEquals("报修事项3", text(row(list, 0), R.id.tv_repairs_content));
    }

    @Test
    public void tappingAPhotoOpensThePagerAtThatPhoto() {
        // image2 is the second photo, so the pager holds 2 images and opens at index 1.
        click(row(list, 0), R.id.image2);
        ImagePagerActivity pager = next(repairs, ImagePagerActivity.class);
        ViewPager images = (ViewPager) pager.findViewById(R.id.image_pager);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(1, images.getCurrentItem());
    }
}

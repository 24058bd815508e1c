/*
 * Covers searching for a resident by phone. An empty phone is refused and an unknown phone shows
 * no resident, while a found resident can be granted, revoked and opened for editing. Phone
 * 13800000002 is server record 1 and 13800000003 is record 2, so each test checks the record for
 * the phone it searched. The second test pins that a failed search keeps the earlier resident as
 * the one the cancel button acts on.
 */
package com.prinedex.opendoor;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Job 9: search a resident by phone, then grant or revoke. */
public class SearchUserTest extends AppTestBase {
    private SearchUserActivity search;
    private View root;

    @Before
    public void openSearch() {
        loggedIn();
        search = launch(SearchUserActivity.class);
        root = search.getWindow().getDecorView();
    }

    @Test
    public void showsTheResidentThenGrantsAndRevokes() {
        type(root, R.id.et_search_phone, "13800000002");
        click(root, R.id.iv_search);
        // The info panel appears only once the reply arrives, so the test waits for it before
        // reading fields.
        waitUntil(() -> root.findViewById(R.id.ll_search_info).getVisibility() == View.VISIBLE);
        assertEquals("1号楼", text(root, R.id.tv_building));
        assertEquals("1单元", text(root, R.id.tv_unit));
        assertEquals("13800000002", text(root, R.id.tv_telephone));
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_dredge).getVisibility());
        click(root, R.id.btn_dredge);
        waitForToast("授权成功");
        assertEquals("1", server.permissions.get(1).get("state"));
        assertEquals(View.GONE, root.findViewById(R.id.btn_dredge).getVisibility());
        click(root, R.id.btn_cancle);
        waitForToast("注销授权成功");
        assertEquals("0", server.permissions.get(1).get("state"));
        click(root, R.id.tv_update);
        // The edit link must pass the shown resident's phone to the search detail form.
        assertEquals("13800000002", next(search, SearchDetailActivity.class).getIntent().getStringExtra("phone"));
    }

    @Test
    public void afterASearchWithNoResidentCancelActsOnTheResidentShown() {
        type(root, R.id.et_search_phone, "13800000003");
        click(root, R.id.iv_search);
        waitUntil(() -> root.findViewById(R.id.ll_search_info).getVisibility() == View.VISIBLE);
        // An unknown phone after a found one; the revoke below must still reach record 2, the
        // resident found first.
        type(root, R.id.et_search_phone, "13999999999");
        click(root, R.id.iv_search);
        waitForToast("无此用户");
        click(root, R.id.btn_cancle);
        waitForToast("注销授权成功");
        assertEquals("0", server.permissions.get(2).get("state"));
    }

    @Test
    public void emptyPhoneIsRefusedAndAnUnknownPhoneHasNoResident() {
        click(root, R.id.iv_search);
        assertEquals("请输入您要搜索的手机号码", ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_search_phone, "13999999999");
        click(root, R.id.iv_search);
        waitForToast("无此用户");
        // With no resident found, the info panel must stay hidden.
        assertEquals(View.GONE, root.findViewById(R.id.ll_search_info).getVisibility());
    }
}

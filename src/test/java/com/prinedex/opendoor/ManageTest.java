/*
 * Taps each management row in turn and checks that each opens its own screen, except complaints,
 * which only shows a toast. Each started screen is taken before the next tap, so the final null
 * check concerns only the complaints tap.
 */
package com.prinedex.opendoor;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the management menu. */
public class ManageTest extends AppTestBase {

    @Test
    public void eachRowOpensItsScreenAndComplaintsOnlyShowsAToast() {
        loggedIn();
        MainActivity main = launch(MainActivity.class);
        View root = main.getWindow().getDecorView();
        click(root, R.id.rl_tenement_notice);
        next(main, TenementNoticeActivity.class);
        click(root, R.id.rl_tenement_maintain);
        next(main, TenementMaintainActivity.class);
        click(root, R.id.rl_tenement_access);
        next(main, EquipmentActivity.class);
        click(root, R.id.rl_tenement_phone);
        next(main, ServicePhoneActivity.class);
        click(root, R.id.rl_tenement_complain);
        assertEquals("此功能尚未开放,敬请期待!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

/*
 * Tests the main screen. The three tabs set the pager page and title, and the search icon opens
 * search. The open door button finds locks or reports none, shows a location hint when a rationale
 * is asked for, and a second back press closes the app. Locks come from the bluelock.devices
 * system property, which noLocks clears after each test so one test's locks cannot reach the next.
 * openDoor sets that property, enables the Bluetooth adapter, taps the button and advances the
 * main looper by 600 ms.
 */
package com.prinedex.opendoor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import server.PropertyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 5: the main screen's tabs, the door, leaving the app. */
public class MainScreenTest extends AppTestBase {
    private MainActivity main;
    private View root;

    @Before
    public void openMain() {
        loggedIn();
        main = launch(MainActivity.class);
        root = main.getWindow().getDecorView();
    }

    @After
    public void noLocks() {
        System.clearProperty("bluelock.devices");
    }

    @Test
    public void eachTabShowsItsPageAndTitleAndSearchOpensSearch() {
        ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager_main);
        click(root, R.id.layout_manage);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("物业管理", text(root, R.id.title_text));
        click(root, R.id.layout_person);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("个人中心", text(root, R.id.title_text));
        // The search icon is hidden on the person page, but it must be back on the first page,
        // because the tap below expects it to open search.
        assertEquals(View.GONE, root.findViewById(R.id.iv_send_search).getVisibility());
        click(root, R.id.layout_impower);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(PropertyServer.COMMUNITY, text(root, R.id.title_text));
        click(root, R.id.iv_send_search);
        next(main, SearchUserActivity.class);
    }

    private void openDoor(String locks) {
        System.setProperty("bluelock.devices", locks);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(root, R.id.layout_open_door);
        // Advancing the main looper lets work posted after the tap run before the caller waits for
        // a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aLockInRangeThatTakesThePasswordOpens() {
        // Registers media info for the raw sound so ShadowMediaPlayer accepts it as a data source:
        // a duration of 200 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.km), new ShadowMediaPlayer.MediaInfo(200, 0));
        openDoor("GATE-01:12345678");
        waitForToast("开锁成功");
    }

    @Test
    public void noLockInRangeOrAWrongPasswordDoesNotOpen() {
        // With no lock listed, the button must stay clickable so the user can try again.
        openDoor("");
        waitForToast("附近没有可以打开的门!");
        assertTrue(root.findViewById(R.id.layout_open_door).isClickable());
        // Same lock, but a different value after the colon; the open must fail.
        openDoor("GATE-01:87654321");
        waitForToast("开锁失败");
    }

    @Test
    public void theLocationHintShowsWhenTheSystemAsksForARationale() {
        // Makes the system ask for a rationale for coarse location, so tapping the door shows the
        // hint instead of going ahead.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        click(root, R.id.layout_open_door);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("需要使用您的位置以搜索附近蓝牙"));
    }

    @Test
    public void backTwiceLeavesTheApp() {
        // The first back press must leave the activity running; only the second finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}

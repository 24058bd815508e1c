/*
 * Covers the person centre page of the main screen. It checks the nickname and community shown,
 * changing the nickname and password, the version, the hotline and exit, and the refusals on both
 * forms. Setup builds the main screen through an ActivityController and switches to the person
 * tab, so root holds that page's views and pause then resume can replay the return from a form.
 * The password test logs in again with the new password to prove the server holds it.
 */
package com.prinedex.opendoor;

import android.Manifest;
import android.view.View;

import com.prinedex.opendoor.utils.HttpPostHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import server.PropertyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the person centre. */
public class PersonCenterTest extends AppTestBase {
    private ActivityController<MainActivity> controller;
    private View root;

    @Before
    public void openPersonCentre() {
        loggedIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        // Switches to the person tab so its views are the ones on screen for every test.
        click(root, R.id.layout_person);
    }

    @Test
    public void showsNicknameAndCommunityAndAChangedNicknameOnReturn() {
        assertEquals("王经理", text(root, R.id.tv_user_nickname));
        assertEquals(PropertyServer.COMMUNITY, text(root, R.id.tv_user_community));
        click(root, R.id.rl_user_changenickname);
        View nick = next(controller.get(), UpdateNickActivity.class).getWindow().getDecorView();
        type(nick, R.id.edit_nickname, "张经理");
        click(nick, R.id.submit_btn);
        waitForToast("修改昵称成功");
        // Pause then resume replays the return from the nickname form; the page must then show the
        // new nickname.
        controller.pause().resume();
        assertEquals("张经理", text(root, R.id.tv_user_nickname));
    }

    @Test
    public void aChangedPasswordIsStoredHereAndOnTheServer() {
        click(root, R.id.rl_user_changepwd);
        View pass = next(controller.get(), UpdatePassActivity.class).getWindow().getDecorView();
        type(pass, R.id.et_new_pass, "abcdef1");
        type(pass, R.id.et_new_pass_re, "abcdef1");
        click(pass, R.id.btn_login);
        waitForToast("密码修改成功");
        // The stored login password must be replaced along with the server's.
        assertEquals("abcdef1", settings().getString("loginPass", ""));
        HashMap<String, Object> login = new HashMap<String, Object>();
        login.put("username", "admin");
        login.put("password", "abcdef1");
        // Logs in directly with the new password; code 100 in the reply is taken as success, which
        // fails if the server still holds the old password.
        assertTrue(HttpPostHelper.download2("/propertymanagement/login/", login).contains("\"code\":100"));
    }

    @Test
    public void versionShowsTheManifestsVersionName() {
        click(root, R.id.rl_about_version);
        assertEquals("1.0.0", text(next(controller.get(), VersionActivity.class).getWindow().getDecorView(), R.id.tv_versionname));
    }

    @Test
    public void theHotlineWithoutTheCallPermissionAsksForIt() {
        click(root, R.id.rl_software_service);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void exitOpensLogin() {
        // Exit must start the login screen and finish the main screen.
        click(root, R.id.rl_person_exit);
        next(controller.get(), LoginActivity.class);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void emptyNicknamePasswordsOfTheWrongLengthAndPasswordsThatDifferAreRefused() {
        click(root, R.id.rl_user_changenickname);
        click(next(controller.get(), UpdateNickActivity.class).getWindow().getDecorView(), R.id.submit_btn);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        click(root, R.id.rl_user_changepwd);
        View pass = next(controller.get(), UpdatePassActivity.class).getWindow().getDecorView();
        // The password form checks in a fixed order: empty new password, length of the new
        // password, empty repeat, length of the repeat, then whether they match. Each step below
        // fills one more field. For example, "abc12" has 5 characters and fails the 6 to 16 rule,
        // and "abcdefghijklmnopq" has 17 and fails it too.
        click(pass, R.id.btn_login);
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        type(pass, R.id.et_new_pass, "abc12");
        click(pass, R.id.btn_login);
        assertEquals("请输入6到16位密码", ShadowToast.getTextOfLatestToast());
        type(pass, R.id.et_new_pass, "abc123");
        click(pass, R.id.btn_login);
        assertEquals("请再次输入新密码", ShadowToast.getTextOfLatestToast());
        type(pass, R.id.et_new_pass_re, "abcdefghijklmnopq");
        click(pass, R.id.btn_login);
        assertEquals("请输入6到16位密码", ShadowToast.getTextOfLatestToast());
        type(pass, R.id.et_new_pass_re, "abc124");
        click(pass, R.id.btn_login);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // No dialog at all, so neither the nickname form nor any refused password submit sent a
        // request.
        assertNull(ShadowDialog.getLatestDialog());
    }
}

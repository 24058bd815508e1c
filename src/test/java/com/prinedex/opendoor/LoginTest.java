/*
 * Covers logging in. A good account stores its settings and opens the main screen, and empty
 * fields are refused with no request. A wrong password and a missing network each show their own
 * toast. login launches a fresh login screen, types both fields and taps the button, leaving the
 * caller to wait for the outcome.
 */
package com.prinedex.opendoor;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PropertyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: log in. */
public class LoginTest extends AppTestBase {

    private LoginActivity login(String name, String password) {
        LoginActivity login = launch(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        type(root, R.id.et_login_name, name);
        type(root, R.id.et_login_pass, password);
        click(root, R.id.btn_login);
        return login;
    }

    @Test
    public void goodAccountStoresSettingsAndOpensMainWithTheCommunity() {
        LoginActivity login = login("admin", "123456");
        // The main screen starts only after the reply, so the test waits until a started activity
        // is queued before taking it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        assertEquals(PropertyServer.COMMUNITY, settings().getString("community", ""));
        assertEquals("admin", settings().getString("loginName", ""));
        assertEquals("123456", settings().getString("loginPass", ""));
        assertEquals("王经理", settings().getString("username", ""));
        // A successful login must also set isFirst to 1.
        assertEquals(1, settings().getInt("isFirst", 0));
        assertEquals(PropertyServer.COMMUNITY, text(main.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        login("", "123456");
        // No dialog means the empty name was refused before any request.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        // A password of a single space must count as empty.
        login("admin", " ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsItsToast() {
        LoginActivity login = login("admin", "654321");
        waitForToast("用户名或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsItsToast() {
        offline();
        login("admin", "123456");
        waitForToast("请检查您的网络");
    }
}

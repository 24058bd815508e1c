package com.prinedex.opendoor;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start screen's routes after its timer. */
public class StartTest extends AppTestBase {

    private static SplashActivity afterTimer() {
        SplashActivity splash = launch(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    @Test
    public void firstRunOpensLogin() {
        next(afterTimer(), LoginActivity.class);
    }

    @Test
    public void storedAccountThatTheServerAcceptsOpensMain() {
        loggedIn();
        Activity splash = afterTimer();
        next(splash, MainActivity.class);
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void refusedPasswordOpensLogin() {
        loggedIn();
        settings().edit().putString("loginPass", "wrong").commit();
        next(afterTimer(), LoginActivity.class);
    }

    @Test
    public void unreachableServerOpensMainWithAWarning() {
        loggedIn();
        server.stop();
        next(afterTimer(), MainActivity.class);
        assertEquals("自动登录异常~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginReplyWithAnotherCodeOpensMainWithAWarning() throws Exception {
        loggedIn();
        serverAnswers("{\"state\":200,\"code\":101}");
        next(afterTimer(), MainActivity.class);
        assertEquals("自动登录异常~", ShadowToast.getTextOfLatestToast());
    }
}

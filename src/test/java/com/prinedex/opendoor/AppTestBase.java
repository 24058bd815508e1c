/*
 * Base for the Robolectric tests. Before each test it starts a PropertyServer, points
 * Constants.SERVER_URL at it and clears the reload flags; afterwards it stops that server and any
 * fixed-reply server. Helpers set up logged-in settings, cut the network, launch screens and
 * follow the intents they start, tap, type and read views, read list rows through the adapter and
 * simulate drags. Requests run on real threads while the main looper is paused, so waitUntil polls
 * with a 10-second limit and idles the looper on each round unless answers should stay queued.
 */
package com.prinedex.opendoor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinedex.opendoor.refresh.PullToRefreshListView;
import com.prinedex.opendoor.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PropertyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in for each test and gives the steps a person takes on a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new server for each test; tests can inspect its data lists.
     */
    protected PropertyServer server;
    /**
     * Set only by serverAnswers and stopped in stopServer.
     */
    private HttpServer failing;

    @Before
    public void startServer() throws Exception {
        // The value start returns becomes the port in the URL.
        server = new PropertyServer(0);
        Constants.SERVER_URL = "http://127.0.0.1:" + server.start();
        // Static flags live on between tests in one process, so each test resets them to false.
        Constants.isRefreshNotice = Constants.isRefreshService = Constants.isUpdateNick = false;
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** From now on a server that gives every request this reply takes the stand-in's place. */
    protected void serverAnswers(String json) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body with status 200, so the app's own checks of state and code
        // decide the result, for example for '{"state":500}'.
        failing.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Only later requests go here; the PropertyServer keeps running and is still stopped in
        // stopServer.
        Constants.SERVER_URL = "http://127.0.0.1:" + failing.getAddress().getPort();
    }

    protected static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The settings that a login leaves. */
    protected static void loggedIn() {
        // The same keys and types that LoginActivity's success path writes, so screens behave as
        // they would after a login.
        settings().edit().putString("community", PropertyServer.COMMUNITY).putString("loginName", PropertyServer.LOGIN_NAME)
                .putString("loginPass", "123456").putString("username", "王经理").putInt("isFirst", 1).commit();
    }

    protected static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isConnNet return false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Lets worker threads answer and the main looper run until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, true);
    }

    /** Lets worker threads answer until the condition holds, leaving what they post to the main looper queued. */
    private static void waitHoldingAnswers(BooleanSupplier condition) {
        waitUntil(condition, false);
        try {
            // The condition is met on the server side before the app's worker has read the reply,
            // so the pause gives it time to post its result before the next tap.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitUntil(BooleanSupplier condition, boolean runMainLooper) {
        // Ten-second limit; on timeout, fail ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            if (runMainLooper) {
                // Runs whatever the workers posted, such as handler messages, so conditions on
                // screen state can become true.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast followed by another one does not
        // count.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        // setup takes the activity through create, start and resume, so the screen is ready for
        // clicks.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Launches the screen that {@code from} started, which must be {@code cls}. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or a different screen was; the same intent, with its
        // extras, builds the next screen.
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void click(View root, int id) {
        // performClick runs the listener synchronously on the test thread.
        root.findViewById(id).performClick();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View row(PullToRefreshListView list, int position) {
        ListView listView = list.getRefreshableView();
        // Builds a fresh row from the adapter without layout, so rows exist even when the list was
        // never drawn.
        return listView.getAdapter().getView(position, null, listView);
    }

    protected static int rows(PullToRefreshListView list) {
        // Counts adapter items, not visible children.
        return list.getRefreshableView().getAdapter().getCount();
    }

    /** Taps delete on the first two rows, the second before the first's answer reaches the screen. */
    protected static void deleteFirstTwoInFlight(PullToRefreshListView list, int deleteId, List<?> onServer) {
        // Both rows are built before any delete, so the second tap uses the data shown before the
        // first answer is handled.
        View first = row(list, 0), second = row(list, 1);
        int before = onServer.size();
        click(first, deleteId);
        // Waits for the server to record each delete without idling the main looper, so neither
        // answer updates the list until a later waitUntil runs it.
        waitHoldingAnswers(() -> onServer.size() == before - 1);
        click(second, deleteId);
        waitHoldingAnswers(() -> onServer.size() == before - 2);
    }

    /** A finger drags the list by dy pixels: down to refresh, up to load more. */
    protected static void drag(PullToRefreshListView list, float dy) {
        ListView listView = list.getRefreshableView();
        if (dy < 0) {
            // For an upward drag the list first moves to its last item, so isReadyForPullUp can
            // hold.
            listView.setSelection(listView.getCount() - 1);
        }
        // A fixed 480x800 measure and layout give the list children, which the readiness checks
        // inspect.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        float y = 400;
        long t = SystemClock.uptimeMillis();
        // For dy 200: down at 400, moves at 500 and 600, up at 700; the second move leaves a 200
        // px pull, which the release compares with the threshold.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, 100, y, 0);
            // Sending events to the container runs its intercept logic before the list sees the
            // moves.
            list.dispatchTouchEvent(event);
            event.recycle();
            y += dy / 2;
        }
    }
}

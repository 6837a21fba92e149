package com.eltera.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;

/** Drives the app under Robolectric as a person would: launch, wait for background work, read the screen. */
final class AppDriver {
    /**
     * Controllers are kept per Application. Robolectric gives each test a fresh one, so a change
     * of application drops the earlier test's services.
     */
    private static Application servicesOf;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This is never reset, so every start gets a new id across all tests.
     */
    private static int startId;

    private AppDriver() {
    }

    /** Starts the activity that the manifest names as the launcher, as the home screen would. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for last. */
    static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent, so each started activity can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail(from.getClass().getSimpleName() + " started nothing");
        }
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Runs the main looper until the condition holds; the app's network calls run on real threads.
     * The clock moves on as real time does, so delayed messages come due.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15 second limit is real time. The looper's clock moves only through idleFor.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling 20 ms moves the paused main looper's clock, so delayed messages come due as
            // the loop turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Services started from the looper run before the check, so the condition sees their
            // effect.
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The sleep gives the app's real threads time to finish their network work.
            Thread.sleep(20);
        }
    }

    /**
     * Runs the services the app started, as Android would: each service is created once, and every start
     * reaches its onStartCommand with the intent the app gave.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesOf) {
            services.clear();
            servicesOf = app;
        }
        Intent intent;
        // The queue is re-read each turn, so starts a service makes inside onStartCommand also run
        // before this returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // There is one controller per class name. A later start reuses it, so onCreate runs
            // once, as with a running service.
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            // Flags 0 is a plain start.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A running cloud stand-in that holds bob's account (password secret123), its e-mail verified. */
    static CloudServer cloudWithBob() throws IOException {
        CloudServer cloud = new CloudServer();
        cloud.start();
        cloud.addUser("bob", "bob@example.com", "secret123");
        cloud.verifyEmail("bob@example.com");
        return cloud;
    }

    /** Signs in as Login does, saving the session, so that the launcher forwards to MainList. */
    static void signIn(String user, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ICEManager iceManager = new ICEManager(context);
        // digestLogin returns null on failure, and the message then carries ICEManager.getCode().
        if (iceManager.digestLogin(user, password, true) == null) {
            fail("sign-in of " + user + " failed: " + ICEManager.getCode());
        }
        Utility.setUserPwd(context, password);
        Utility.setClientToken(context, iceManager.getToken());
        Utility.setLoginName(context, user);
    }

    /**
     * Adds bob's camera Porch (cam1) and lets MainList, launched for the signed-in bob, link it over P2P
     * (its row may still read "connecting", see P2PManager:250).
     */
    static MainList linkPorch(CloudServer cloud) throws Exception {
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        MainList list = mainListOf(launch());
        // This waits for the connection type only, not the row's text.
        waitFor("the P2P link", () -> "P2P".equals(P2PManager.getHuzza().getConnectionType("cam1")));
        return list;
    }

    /** The launcher forwards a signed-in user to MainList. */
    static MainList mainListOf(Activity welcome) throws Exception {
        // peek leaves the intent in place for next to consume.
        waitFor("MainList", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Activity list = next(welcome);
        assertEquals(MainList.class, list.getClass());
        return (MainList) list;
    }

    /** MainListAdapter gives the row at a position the id 10000 + position. */
    static View row(Activity list, int position) {
        // Null while that row is not laid out, which the tests read as not listed yet.
        return list.findViewById(10000 + position);
    }

    /** Drags the list down from its top and lets go, as a person pulling to refresh does. */
    static void pullDown(ListView list) {
        // All four events share one timestamp. The finger goes down at x 50, 5 px from the top,
        // moves to 300 then 900 (an 895 px drag), and lifts.
        long time = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}}) {
            MotionEvent event = MotionEvent.obtain(time, time, step[0], 50, step[1], 0);
            list.onTouchEvent(event);
            event.recycle();
        }
    }

    static void type(Activity activity, int field, String text) {
        type(activity.getWindow().getDecorView(), field, text);
    }

    static void type(View root, int field, String text) {
        ((EditText) root.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int view) {
        return text(activity.getWindow().getDecorView(), view);
    }

    static String text(View root, int view) {
        return ((TextView) root.findViewById(view)).getText().toString();
    }

    /** The control (check box or button) of the Settings grid cell with this label. */
    static TextView cell(Activity settings, String label) {
        ViewGroup grid = settings.findViewById(R.id.settings_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A cell shows either a check box or a button. Only a visible control is matched, so a
            // hidden one with the same text is skipped.
            for (int id : new int[] {R.id.settings_item_checkbox, R.id.settings_item_botton}) {
                TextView control = grid.getChildAt(i).findViewById(id);
                if (control.getVisibility() == View.VISIBLE && label.contentEquals(control.getText())) {
                    return control;
                }
            }
        }
        throw new AssertionError("no cell " + label);
    }

    static AlertDialog waitForDialog() throws InterruptedException {
        return waitForDialog(AlertDialog.class);
    }

    /** The dialog shown last, once one of this type shows. */
    static <T extends Dialog> T waitForDialog(Class<T> type) throws InterruptedException {
        // Both checks are needed: the latest dialog may be of another type or already dismissed.
        waitFor("a dialog", () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The texts of the views that are shown, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // GONE and INVISIBLE both stop the walk, so children of a hidden group are left out even
        // when visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. The order is depth first, each parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}

package com.belvetec.ang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.com.garvilor.asyncevent.LoginEvent;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.param.TempCacheObject;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import libcore.ProxyCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.server.BackendServer;

/**
 * Runs each test against a fresh backend stand-in, with the app's own root-URL setting (rootUrl
 * "ip127.0.0.1:PORT", lineIndex 2) pointing at it, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a flag missing from the assets decodes to null, as on a device
public abstract class AppTestBase {
    /**
     * Replaced before each test, so no test sees the server of an earlier one.
     */
    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // The root URL below takes its port from server.port(), not from the 0 passed here.
        server = BackendServer.start(0, Paths.get("stubs/server/data"));
        app = RuntimeEnvironment.getApplication();
        // Otherwise the endless wave animation of a connecting main screen draws frames forever.
        ShadowChoreographer.setPaused(true);
        CacheObject.getInstance().putString("rootUrl", "ip127.0.0.1:" + server.port());
        CacheObject.getInstance().putInt("lineIndex", 2);
    }

    @After
    public void stopBackend() throws Exception {
        server.stop();
        // Static state outlives a single test in the same runner, so the core, and the flags
        // below, are reset by hand; otherwise isRunning and the screen flags would carry over.
        ProxyCore.stop();
        TempCacheObject.lineClickBack = false;
        TempCacheObject.isRefreshUserPage = false;
        TempCacheObject.isConnectionedUserValidService = false;
        // WorkManager keeps a static singleton that FstApplication.onCreate initializes once per test.
        Class<?> impl = Class.forName("androidx.work.impl.WorkManagerImpl");
        // Clearing both fields lets the next test's FstApplication initialize WorkManager again.
        // WorkManager refuses a second initialize while an instance is set.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = impl.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Runs the main looper, letting its clock move on in 20 ms steps (frames are paused, and a
     * pending layout holds back posted work until its frame), until the condition holds:
     * background requests post their results to it.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // A do-while, so even a condition that already holds gets one 20 ms step; serve() relies
        // on this with () -> true.
        do {
            // Fails the test after 15 s instead of letting it hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves only the looper's own clock. The sleep gives the background threads
            // real time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!condition.getAsBoolean());
    }

    /** Runs the main looper as waitUntil does for about millis of real time, for work that has no sign of its end. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition ignores the app, so this always runs the full millis of real time.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Logs in through the app's own event, as the login screen does, and returns its answer. */
    protected ResultStatusCurrent login(String email, String password) {
        // A one-slot array, because the lambda cannot assign a local variable.
        ResultStatusCurrent[] answer = new ResultStatusCurrent[1];
        LoginEvent event = new LoginEvent(app);
        event.setInitDataResultListener(r -> answer[0] = r);
        event.execute(new String[]{email, password});
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** The launcher activity, created, started and resumed. */
    protected ActivityController<FstMainActivity> launch() {
        return Robolectric.buildActivity(FstMainActivity.class).setup();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next activity intent for cls that activity started, skipping others; null when none. */
    protected static Intent started(Activity activity, Class<?> cls) {
        // Each nextStarted call takes the intent off the queue, so skipped intents are gone for
        // later calls.
        for (Intent i = nextStarted(activity); i != null; i = nextStarted(activity)) {
            // Intents that name no component, such as implicit ones, are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }
}

package com.belvetec.ang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.garvilor.param.CacheObject;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/**
 * The start command (see README and ./start): starts the backend stand-in on -Dbackend.port, runs
 * the app under Robolectric from FstApplication and its launcher activity against it, and prints
 * what the first screen shows. Not a test (surefire's default run leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 8099 when -Dbackend.port is not set.
        BackendServer server = BackendServer.start(Integer.getInteger("backend.port", 8099), Paths.get("stubs/server/data"));
        CacheObject.getInstance().putString("rootUrl", "ip127.0.0.1:" + server.port());
        CacheObject.getInstance().putInt("lineIndex", 2);
        Activity screen = Robolectric.buildActivity(FstMainActivity.class).setup().get();
        // Only one started activity is followed, and only when it names a component.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // A new user is sent on to the login screen.
            screen = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        // Runs the posted work first, so the printout shows what the screen has loaded.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== First screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        // Hidden views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = view instanceof EditText && text.getHint() != null ? " (hint: " + text.getHint() + ")" : "";
            // An EditText also prints its hint, which shows on an empty field.
            System.out.println(indent + view.getClass().getSimpleName() + ": \"" + text.getText() + "\"" + hint);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list.
                print(group.getChildAt(i), indent);
            }
        }
    }
}

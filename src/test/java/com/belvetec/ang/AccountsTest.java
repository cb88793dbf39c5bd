/*
 * Robolectric tests of the main screen's login state and server data: re-login from stored
 * credentials whose stored t has passed, sessions or credentials the server refuses, unseen
 * messages and the promotion banner, roots and DNS taken from the server, and the update dialog.
 * Each test logs in through the shared base, then edits CacheObject entries to set up its case,
 * launches FstMainActivity and checks dialogs, toasts, the action bar title and the cache. The
 * static helpers pick dialogs out of ShadowDialog and read fields out of cached JSON.
 */
package com.belvetec.ang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.com.garvilor.charge.ChargeActivity;
import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.utils.MessageDialog;

import com.alibaba.fastjson.JSONObject;
import com.garvilor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: stored credentials, action bar, messages, roots, update check. */
public class AccountsTest extends AppTestBase {

    private static final CacheObject CACHE = CacheObject.getInstance();

    /** Next started activity of class cls (others, e.g. permission requests, are skipped). */
    public static String title(Activity a) {
        // The title comes from the support action bar, so a must be an FstMainActivity; a null
        // title becomes empty, so contains checks return false instead of throwing.
        CharSequence t = ((FstMainActivity) a).getSupportActionBar().getTitle();
        return t == null ? "" : t.toString();
    }

    static String json(String key, String field) {
        // Parses the JSON cached under key and returns one field as a string.
        return JSONObject.parseObject(CACHE.getString(key, "")).getString(field);
    }

    public static List<Dialog> shown(Class<?> cls) {
        List<Dialog> r = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shadow lists every dialog ever shown, so isShowing limits the result to dialogs
            // still open.
            if (cls.isInstance(d) && d.isShowing()) {
                r.add(d);
            }
        }
        return r;
    }

    /** The activity-config (promotion) dialogs showing. */
    public static List<Dialog> promoDialogs() {
        List<Dialog> r = new ArrayList<>();
        for (Dialog d : shown(Dialog.class)) {
            // Promotion dialogs are recognised by their activityCharge view, not by their class.
            if (d.findViewById(R.id.activityCharge) != null) {
                r.add(d);
            }
        }
        return r;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private AlertDialog updateDialog() {
        for (Dialog d : shown(AlertDialog.class)) {
            // Other alert dialogs are told apart by the title Update; the method returns null
            // while no update dialog shows.
            if ("Update".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private void expireStoredLogin() {
        JSONObject u = JSONObject.parseObject(CACHE.getString("uXXX", ""));
        // Puts t one second before now; after the re-login below it must lie after now again.
        u.put("t", System.currentTimeMillis() - 1000);
        CACHE.putString("uXXX", u.toJSONString());
    }

    @Test
    public void expiredStoredLoginLogsInAgainOnCreateAndOnResume() {
        login("vip@example.com", "vip12345");
        String token = json("userData", "token");
        expireStoredLogin();
        ActivityController<FstMainActivity> c = Robolectric.buildActivity(FstMainActivity.class).create();
        // The login runs off the UI thread, so its loading dialog shows until the answer comes.
        assertEquals(1, shown(LoadingDialog.class).size());
        // The condition passes only once the loading dialog is gone and the title shows the VIP
        // text from the new login.
        c.start().postCreate(null).resume().visible();
        waitUntil(() -> shown(LoadingDialog.class).isEmpty() && title(c.get()).contains("VIP until"));
        String second = json("userData", "token");
        assertNotEquals(token, second);
        assertTrue(Long.parseLong(json("uXXX", "t")) > System.currentTimeMillis());
        assertFalse(c.get().isFinishing());
        // Expiring t again while paused must trigger another login on resume, seen as another
        // token change.
        c.pause();
        expireStoredLogin();
        c.resume();
        waitUntil(() -> !second.equals(json("userData", "token")));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void sessionTimedOutOnServerSendsUserToLogin() {
        login("user@example.com", "user12345");
        JSONObject userData = JSONObject.parseObject(CACHE.getString("userData", ""));
        // A token the server does not know ends in the timeout toast and the login screen.
        userData.put("token", "stale");
        CACHE.putString("userData", userData.toJSONString());
        FstMainActivity main = launch().get();
        waitUntil(main::isFinishing);
        assertEquals("The session is time out", ShadowToast.getTextOfLatestToast());
        assertNotNull(started(main, cn.com.garvilor.login.LoginActivity.class));
    }

    @Test
    public void storedCredentialsRefusedByServerSendUserToLogin() {
        login("user@example.com", "user12345");
        expireStoredLogin();
        JSONObject u = JSONObject.parseObject(CACHE.getString("uXXX", ""));
        // Changing p in the stored credentials makes the automatic re-login fail with the server's
        // wrong-credentials message.
        u.put("p", "changed-elsewhere");
        CACHE.putString("uXXX", u.toJSONString());
        FstMainActivity main = launch().get();
        waitUntil(main::isFinishing);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertNotNull(started(main, cn.com.garvilor.login.LoginActivity.class));
    }

    @Test
    public void unseenMessagesShowOnceEachAndActivityConfigOpensCharge() {
        login("user@example.com", "user12345");
        ActivityController<FstMainActivity> c = launch();
        // Only one message dialog shows at a time, and the id of the message shown is added to
        // messIdCache in the form ",1,".
        waitUntil(() -> shown(MessageDialog.class).size() == 1 && CACHE.getString("activityConfig", "").contains("true"));
        Dialog first = shown(MessageDialog.class).get(0);
        assertEquals("Welcome / 欢迎", text(first, R.id.title_name));
        assertEquals(",1,", CACHE.getString("messIdCache", ""));
        first.findViewById(R.id.btn_ok).performClick();

        View banner = c.get().findViewById(R.id.activity_config_img);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // The banner and the promotion dialog's button each open the charge screen.
        banner.performClick();
        assertNotNull(started(c.get(), ChargeActivity.class));
        List<Dialog> promo = promoDialogs();
        assertEquals(1, promo.size());
        promo.get(0).findViewById(R.id.activityCharge).performClick();
        assertNotNull(started(c.get(), ChargeActivity.class));

        // Resuming fetches messages again, so message 2 shows and its id is appended.
        c.pause().resume();
        waitUntil(() -> ",1,2,".equals(CACHE.getString("messIdCache", "")));
        Dialog second = shown(MessageDialog.class).get(0);
        assertEquals("Maintenance / 维护", text(second, R.id.title_name));
        second.findViewById(R.id.btn_ok).performClick();

        // With userMess cleared, resuming fetches it again; ids 1 and 2 are already recorded, so
        // no dialog may appear even after the settle time.
        CACHE.putString("userMess", "");
        c.pause().resume();
        waitUntil(() -> !CACHE.getString("userMess", "").isEmpty());
        settle(300);
        assertTrue(shown(MessageDialog.class).isEmpty());
    }

    @Test
    public void rootUrlEventStoresRootsAndDnsFromServer() {
        login("user@example.com", "user12345");
        // The cached rootUrl holds the local server first and another entry second; after launch
        // only the first is kept and rootDns comes from the server.
        CACHE.putString("rootUrl", "ip127.0.0.1:" + server.port() + ",ipold.example:1");
        launch();
        waitUntil(() -> "9.9.9.9".equals(CACHE.getString("rootDns", "")));
        assertEquals("ip127.0.0.1:" + server.port(), CACHE.getString("rootUrl", ""));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndRejectedForItsSigner() {
        // The stand-in offers 2.2: fewer digits than 2.1.7, and newer.
        login("user@example.com", "user12345");
        launch();
        waitUntil(() -> updateDialog() != null);
        // The positive button starts the download, which reaches 100% and is then refused.
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stand-in's file is not an APK signed like the app: it must be refused.
        waitUntil(() -> "Update failed".equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog download = null;
        for (Dialog d : shown(AlertDialog.class)) {
            if (d.findViewById(R.id.txtStatus) != null) {
                download = (AlertDialog) d;
            }
        }
        assertEquals("100%", ((TextView) download.findViewById(R.id.txtStatus)).getText().toString());
        File apk = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "FastStunnelVPN_2.2.apk");
        // The refused file must not remain in the downloads folder.
        assertFalse(apk.exists());
    }

    @Test
    public void dontShowAgainStopsTheUpdateDialog() {
        login("user@example.com", "user12345");
        launch();
        waitUntil(() -> updateDialog() != null);
        // The neutral button turns the dialog off, so a second launch must show none once its
        // title has loaded.
        updateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> updateDialog() == null);
        FstMainActivity again = launch().get();
        waitUntil(() -> title(again).contains("Normal user"));
        settle(300);
        assertNull(updateDialog());
    }
}

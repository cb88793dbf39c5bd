/*
 * Robolectric tests that drive the user screen opened from the main menu's user item. Each test
 * logs in, launches the main screen and opens the user screen, then taps headers of its expandable
 * list; the panels under groups 0 to 6 hold account, per-app proxy, DNS, password, feedback,
 * language and version controls. The helpers share the main, user and per-app controllers through
 * fields, so openUser must run before reopenUser, header, group or backToMain. Results are checked
 * in CacheObject and MmkvManager, against the local test server over HTTP, and through broadcasts
 * to the connection service, where each one carrying key 4 counts as a stop.
 */
package cn.com.garvilor.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.garvilor.charge.ChargeActivity;
import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.line.LineListActivity;
import cn.com.garvilor.login.LoginActivity;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.utils.AstarUtility;

import com.alibaba.fastjson.JSONObject;
import com.belvetec.ang.AppConfig;
import com.belvetec.ang.AppTestBase;
import com.belvetec.ang.FstMainActivity;
import com.belvetec.ang.handler.MmkvManager;
import com.belvetec.ang.NUtil;
import com.belvetec.ang.service.V2RayServiceManager;
import com.belvetec.ang.service.V2RayVpnService;
import com.belvetec.ang.ui.PerAppProxyActivity;
import com.garvilor.BuildConfig;
import com.garvilor.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class UserActivityTest extends AppTestBase {
    /**
     * Controllers kept between helper calls: openUser sets main, each reopenUser replaces user and
     * userIntent, and openPerApp sets perApp; backToMain works on the latest user screen.
     */
    private ActivityController<FstMainActivity> main;
    private ActivityController<UserActivity> user;
    private Intent userIntent;
    private ActivityController<PerAppProxyActivity> perApp;

    /** Runs the main looper with a little clock time, so paused frames lay out the views. */
    private static void step() {
        // The helpers call this after every scroll, click or selection, because getChildAt would
        // otherwise read rows laid out before the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Logs in, starts the app and opens the user screen from the main menu. */
    private UserActivity openUser(String email, String password) {
        login(email, password);
        main = launch();
        // openUser goes on only once rootDns is cached; the DNS tests rely on this, since modes 2
        // and 3 are hidden while rootDns is empty.
        waitUntil(() -> !CacheObject.getInstance().getString("rootDns", "").isEmpty());
        return reopenUser();
    }

    private UserActivity reopenUser() {
        // The main screen starts UserActivity from this menu item; the captured intent is kept so
        // backToMain can answer that same request.
        shadowOf(main.get()).clickMenuItem(R.id.main_user);
        userIntent = started(main.get(), UserActivity.class);
        // setup() runs create, start and resume, so the list is laid out before any header is
        // read.
        user = Robolectric.buildActivity(UserActivity.class, userIntent).setup();
        return user.get();
    }

    /** The next activity a screen started of the given class (others are skipped). */
    /** Hands the user screen's result back to the main screen. */
    private void backToMain() {
        // The user screen must already have called finish before its result is passed on.
        assertTrue(user.get().isFinishing());
        // The user screen's result code, with no data, goes back to the main screen, which then
        // decides whether to restart the connection; step lets that reaction run.
        shadowOf(main.get()).receiveResult(userIntent, shadowOf(user.get()).getResultCode(), null);
        step();
    }

    private ExpandableListView list() {
        return user.get().findViewById(R.id.lvExp1);
    }

    /** The header row of group g, scrolled into view. */
    private View header(int g) {
        ExpandableListView elv = list();
        // Flat positions shift once a group above is expanded. For example, with group 0 open on
        // its single panel row, group 1 sits at flat position 2, not 1.
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
        elv.setSelection(flat);
        step();
        // getChildAt counts only the visible rows, so the index is shifted by the first visible
        // position; for example, flat 5 with first visible 3 gives child 2.
        return elv.getChildAt(flat - elv.getFirstVisiblePosition());
    }

    /** Taps a group header and returns the panel shown under it. */
    private View group(int g) {
        ExpandableListView elv = list();
        View header = header(g);
        // The flat position is read back from the header view itself, so the click and the panel
        // index refer to the row that is actually shown.
        int flat = elv.getPositionForView(header);
        // On a collapsed group header the click expands the group; each test taps a given group
        // once per screen instance, so it opens.
        elv.performItemClick(header, flat, g);
        // The panel is the single child row right below the header, so flat + 1 is scrolled into
        // view before it is read.
        elv.setSelection(flat + 1);
        step();
        return elv.getChildAt(flat + 1 - elv.getFirstVisiblePosition());
    }

    /** A running connection on line 1, as the core reports it. */
    private static void connect() {
        CacheObject.getInstance().putString("currentLine", "{id:'1',name:'us',img:'us.png',d:'localhost',p:'46001',"
                + "pp:'trojan-pass-1',enable_choose:0,node_type:'trojan',uuid:'',stream:'',protocol:'',tls:''}");
        // A null prepare result means VPN permission counts as already granted, so the service
        // starts without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        NUtil.INSTANCE.saveServer("localhost", 46001, "trojan-pass-1", "", "us", "trojan", "", "", "", "", "", "", "", "");
        // One start command on a freshly created service brings the connection up; after this the
        // per-app header shows its running text.
        Robolectric.buildService(V2RayVpnService.class).create().startCommand(0, 1);
    }

    /** Stop requests the screens sent to the connection service. */
    private long stops() {
        // Counts every matching broadcast since the test began, so a restart test expects exactly
        // one and a no-restart test expects zero.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.belvetec.ang.action.service".equals(i.getAction()) && i.getIntExtra("key", 0) == 4).count();
    }

    /** The main screen stopped the connection to restart it: after the stop (41) it connects again. */
    private void assertRestarted() {
        assertEquals(1, stops());
        Button button = main.get().findViewById(R.id.startStopButton);
        // After the stop, the main button shows the starting label, and the condition then
        // requires a started service to be queued.
        assertEquals(main.get().getString(R.string.button_service__starting), button.getText().toString());
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
    }

    private static String text(View v, int id) {
        // Throws if id is missing from v or is not a TextView, so a wrong id fails the test at
        // once.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /**
     * The array is read in the order old, new, confirm and needs at least three entries.
     */
    private static void passwords(View panel, String[] oldNewConfirm) {
        type(panel, R.id.old_pass, oldNewConfirm[0]);
        type(panel, R.id.new_pass, oldNewConfirm[1]);
        type(panel, R.id.new_pass_confirm, oldNewConfirm[2]);
    }

    private static String token() {
        return JSONObject.parseObject(CacheObject.getInstance().getString("userData", "")).getString("token");
    }

    private String get(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        // A non-null body makes the connection send it as a UTF-8 POST body; a null body leaves a
        // plain GET.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on HTTP error statuses, so a failed request fails the test
        // instead of returning an error page.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static boolean loadingShown() {
        // The refusal tests assert that no LoadingDialog was shown, which means the local checks
        // stopped the request before any network call.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog);
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null" instead of throwing, so
        // comparisons simply come out false.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountShowsUserAndLogsOut() throws Exception {
        openUser("user@example.com", "user12345");
        View panel = group(0);
        JSONObject info = JSONObject.parseObject(CacheObject.getInstance().getString("userDataInfo", ""));
        assertEquals("user@example.com", text(panel, R.id.account_email_value));
        assertEquals(info.getString("expiration"), text(panel, R.id.account_time_value));
        // The token is read before logout because logout empties userData.
        String token = token();
        panel.findViewById(R.id.account_out_value).performClick();
        waitUntil(() -> CacheObject.getInstance().getString("userData", "").isEmpty());
        // The server's userInfo answer for the old token must carry code 2 once the logout has
        // gone through.
        assertEquals(2, JSONObject.parseObject(get("api/userInfo", "lang=en&token=" + token)).getIntValue("code"));
        assertEquals("", CacheObject.getInstance().getString("userDataInfo", ""));
        // Logout finishes the main screen as well, and the user screen starts the login screen.
        assertTrue(main.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(user.get()).getComponent().getClassName());
    }

    /** Opens the per-app screen from its group and waits for its app list. */
    private RecyclerView openPerApp() {
        group(1);
        // The group click starts PerAppProxyActivity from the user screen; the test then waits for
        // the progress view to go away, which marks the app list as loaded.
        perApp = Robolectric.buildActivity(PerAppProxyActivity.class, started(user.get(), PerAppProxyActivity.class)).setup();
        waitUntil(() -> perApp.get().findViewById(R.id.pb_waiting).getVisibility() == View.GONE);
        step();
        return perApp.get().findViewById(R.id.recycler_view);
    }

    private static List<String> packages(RecyclerView rv) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            list.add(text(rv.getChildAt(i), R.id.app_package));
        }
        return list;
    }

    @Test
    public void perAppProxyChoicesPersistAndReconnect() {
        // Two apps whose labels sort Alpha before Zeta, so the first listing has a known order.
        for (String name : new String[]{"Alpha", "Zeta"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = "org.example." + name.toLowerCase();
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = p.packageName;
            p.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        openUser("vip@example.com", "vip12345");
        connect();
        // With the connection running, header 1 reads pre_app_stop; after the per-app change and
        // restart it reads pre_app_start.
        assertEquals(app.getString(R.string.pre_app_stop), text(header(1), R.id.alsaListHeader));
        RecyclerView rv = openPerApp();
        assertEquals(List.of("org.example.alpha", "org.example.zeta"), packages(rv));
        // The switch turns per-app mode on, and tapping row 1 (zeta) leaves only that package in
        // the stored set.
        perApp.get().findViewById(R.id.switch_per_app_proxy).performClick();
        rv.getChildAt(1).performClick();
        assertEquals(Set.of("org.example.zeta"), MmkvManager.INSTANCE.decodeSettingsStringSet(AppConfig.PREF_PER_APP_PROXY_SET));
        shadowOf(perApp.get()).clickMenuItem(android.R.id.home);
        assertTrue(perApp.get().isFinishing());
        // Resuming after the per-app screen makes the changed user screen finish; the main screen
        // then restarts the connection.
        user.pause().resume();
        backToMain();
        assertRestarted();

        reopenUser();
        assertEquals(app.getString(R.string.pre_app_start), text(header(1), R.id.alsaListHeader));
        rv = openPerApp();
        // On the second visit the checked package is listed first, so zeta now comes before alpha.
        assertEquals(List.of("org.example.zeta", "org.example.alpha"), packages(rv));
        assertTrue(((CheckBox) rv.getChildAt(0).findViewById(R.id.app_check)).isChecked());
        assertFalse(((CheckBox) rv.getChildAt(1).findViewById(R.id.app_check)).isChecked());
    }

    @Test
    public void dnsModeIsStoredAndReconnects() {
        openUser("vip@example.com", "vip12345");
        View panel = group(2);
        RadioGroup modes = panel.findViewById(R.id.dnsRadioGroup);
        // openUser required rootDns, so own-DNS modes 2 and 3 are visible along with the spinner.
        assertEquals(View.VISIBLE, modes.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, modes.getChildAt(3).getVisibility());
        Spinner spinner = panel.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        spinner.setSelection(2);
        step();
        assertEquals("9.9.9.9", AstarUtility.getSelfDNSServer());
        backToMain();
        assertEquals(0, stops());

        connect();
        reopenUser();
        modes = group(2).findViewById(R.id.dnsRadioGroup);
        // Radio child 1 stores dnsState 2, so the child index and the stored value differ.
        modes.getChildAt(1).performClick();
        assertEquals(2, CacheObject.getInstance().getInt("dnsState", -1));
        backToMain();
        assertRestarted();
    }

    @Test
    public void changePasswordRefusesAndChanges() {
        openUser("user@example.com", "user12345");
        View panel = group(3);
        View submit = panel.findViewById(R.id.pass_update_submit);
        // Each refused triple pairs with the toast at the same index: empty old password, blank
        // new password, and a confirmation that does not match.
        String[][] refused = {{"", "n1", "n1"}, {"user12345", " ", " "}, {"user12345", "n1", "n2"}};
        int[] messages = {R.string.user_data_old_pass_error, R.string.user_data_new_pass_error, R.string.user_data_pass_update_confirm_error};
        for (int i = 0; i < refused.length; i++) {
            passwords(panel, refused[i]);
            submit.performClick();
            assertEquals(app.getString(messages[i]), toast());
        }
        assertFalse(loadingShown());

        // A wrong old password passes the local checks and is refused by the server with its own
        // message.
        passwords(panel, new String[]{"wrong", "newpass1", "newpass1"});
        submit.performClick();
        waitUntil(() -> "The old password is wrong".equals(toast()));

        // Only the old field is corrected; the new and confirm fields still hold newpass1.
        type(panel, R.id.old_pass, "user12345");
        submit.performClick();
        String done = app.getString(R.string.user_data_pass_update_success);
        waitUntil(() -> done.equals(toast()));
        // A login with the new password returns code 0, so the change reached the server.
        assertEquals(0, login("user@example.com", "newpass1").getCode().intValue());
    }

    @Test
    public void feedbackRefusesBlankAndSends() {
        openUser("user@example.com", "user12345");
        View panel = group(4);
        // Whitespace alone counts as blank and is refused before any request.
        type(panel, R.id.feedback_text, "  ");
        panel.findViewById(R.id.feedback_submit).performClick();
        assertEquals(app.getString(R.string.user_data_Feedback_msg_err), toast());
        assertFalse(loadingShown());
        type(panel, R.id.feedback_text, "works well");
        panel.findViewById(R.id.feedback_submit).performClick();
        // A successful feedback shows the same string as a successful password change.
        String done = app.getString(R.string.user_data_pass_update_success);
        waitUntil(() -> done.equals(toast()));
        assertEquals("works well", server.feedback().get(0));
    }

    @Test
    public void languageChoiceShowsInLaterScreensAndAfterRestart() {
        openUser("user@example.com", "user12345");
        ((RadioGroup) group(5).findViewById(R.id.langRadioGroup)).getChildAt(1).performClick();
        assertEquals("zh", CacheObject.getInstance().getString("manyLang", ""));
        backToMain();
        reopenUser();
        assertEquals("简体中文", text(header(5), R.id.alsaListHeader));
        assertEquals("账户", text(header(0), R.id.lblListHeader));
        ((RadioGroup) group(5).findViewById(R.id.langRadioGroup)).getChildAt(0).performClick();
        assertEquals("en", CacheObject.getInstance().getString("manyLang", ""));
        backToMain();
        reopenUser();
        assertEquals("English", text(header(5), R.id.alsaListHeader));
        assertEquals("Account", text(header(0), R.id.lblListHeader));

        ((RadioGroup) group(5).findViewById(R.id.langRadioGroup)).getChildAt(1).performClick();
        // A new process starts with the system's language (English here).
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("Start", app.getString(R.string.button_service__start));
        Button button = launch().get().findViewById(R.id.startStopButton);
        assertEquals("连接", button.getText().toString());
    }

    /** Rules behind the DNS panel: own-DNS modes need rootDns, the spinner only shows in mode 1, a mode sets the DNS config. */
    @Test
    public void dnsOptionsAndModeConfig() {
        openUser("vip@example.com", "vip12345");
        // Clearing rootDns and reopening hides own-DNS modes 2 and 3.
        CacheObject.getInstance().putString("rootDns", "");
        reopenUser();
        RadioGroup modes = group(2).findViewById(R.id.dnsRadioGroup);
        assertEquals(View.GONE, modes.getChildAt(2).getVisibility());
        assertEquals(View.GONE, modes.getChildAt(3).getVisibility());
        // Mode child 1 turns local DNS on and VPN DNS off; with no connection running, going back
        // sends no stop.
        modes.getChildAt(1).performClick();
        assertTrue(MmkvManager.INSTANCE.decodeSettingsBool(AppConfig.PREF_LOCAL_DNS_ENABLED, false));
        assertFalse(MmkvManager.INSTANCE.decodeSettingsBool(AppConfig.PREF_VPN_DNS, true));
        backToMain();
        assertEquals(0, stops());
        reopenUser();
        View panel = group(2);
        // On the reopened panel, with rootDns still empty, the spinner is hidden.
        assertEquals(View.GONE, panel.findViewById(R.id.spinner).getVisibility());
        ((RadioGroup) panel.findViewById(R.id.dnsRadioGroup)).getChildAt(0).performClick();
        assertFalse(MmkvManager.INSTANCE.decodeSettingsBool(AppConfig.PREF_LOCAL_DNS_ENABLED, true));
        assertTrue(MmkvManager.INSTANCE.decodeSettingsBool(AppConfig.PREF_VPN_DNS, false));
        assertEquals(List.of("1.1.1.1"), V2RayServiceManager.INSTANCE.dnsServers());
    }

    /** Leaving the per-app screen unchanged keeps the user screen; a language change does not restart the connection. */
    @Test
    public void unchangedSettingsKeepConnection() {
        openUser("vip@example.com", "vip12345");
        connect();
        openPerApp();
        shadowOf(perApp.get()).clickMenuItem(android.R.id.home);
        // Returning from an unchanged per-app screen leaves the user screen open, unlike in the
        // per-app test.
        user.pause().resume();
        assertFalse(user.get().isFinishing());
        ((RadioGroup) group(5).findViewById(R.id.langRadioGroup)).getChildAt(1).performClick();
        backToMain();
        // A language change alone sends no stop, even with a connection running.
        assertEquals(0, stops());
    }

    /** A logout the server does not answer keeps the user logged in. */
    @Test
    public void logoutWithoutAnswerKeepsUser() {
        openUser("user@example.com", "user12345");
        // With the server down, logout ends in a network-error toast and the login data and both
        // screens stay as they were.
        server.stop();
        group(0).findViewById(R.id.account_out_value).performClick();
        waitUntil(() -> app.getString(R.string.accounts_network_error).equals(toast()));
        assertFalse(CacheObject.getInstance().getString("userData", "").isEmpty());
        assertFalse(user.get().isFinishing());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void aboutShowsVersion() {
        openUser("user@example.com", "user12345");
        assertEquals(BuildConfig.VERSION_NAME, text(group(6), R.id.account_version_value));
    }

    @Test
    public void chargeOpensFromRowBannerAndVipLine() throws Exception {
        openUser("user@example.com", "user12345");
        // The charge row opens ChargeActivity, whose web view loads the root URL plus charge with
        // the current token and en.
        user.get().findViewById(R.id.chrageMessContent).performClick();
        Intent charge = nextStarted(user.get());
        WebView web = Robolectric.buildActivity(ChargeActivity.class, charge).setup().get().findViewById(R.id.charge_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(AstarUtility.getRootUrl() + "charge?token=" + token() + "&lang=en", url);
        // Fetching that same path from the server must return a page naming the account, so the
        // token identifies the user.
        assertTrue(get(url.substring(url.indexOf("charge")), null).contains("user@example.com"));

        // The main screen's banner opens the charge screen too.
        View banner = main.get().findViewById(R.id.activity_config_img);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertNotNull(started(main.get(), ChargeActivity.class));

        main.get().findViewById(R.id.currentLine).performClick();
        LineListActivity lines = Robolectric.buildActivity(LineListActivity.class,
                started(main.get(), LineListActivity.class)).setup().get();
        ListView lv = lines.findViewById(R.id.list_view);
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // Finds the first line whose getEnable() is 0; tapping it as a normal user shows no_member
        // and opens the charge screen.
        int vip = 0;
        while (((cn.com.garvilor.line.view.LineData) lv.getAdapter().getItem(vip)).getEnable() != 0) {
            vip++;
        }
        lv.performItemClick(null, vip, vip);
        assertEquals(app.getString(R.string.no_member), toast());
        assertEquals(ChargeActivity.class.getName(), nextStarted(lines).getComponent().getClassName());
    }
}

/*
 * Tests the connection flow as a person drives it: log in through AppTestBase.login, launch
 * FstMainActivity, pick a line in LineListActivity, press start, then play the system's part by
 * granting VPN consent and running V2RayVpnService by hand in serve. Checks are made on the config
 * ProxyCore keeps, the VPN builder shadow, the button text and the "key" extras of the app's
 * activity broadcasts, collected in keys. The helpers share main, request and keys, so open must
 * come before choose or click, choose or userCentre must set request before back uses it, and
 * every start, line, kernel, route or DNS change that restarts the service must be followed by
 * serve.
 */
package com.belvetec.ang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.garvilor.line.LineListActivity;
import cn.com.garvilor.line.view.LineData;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.user.UserActivity;
import cn.com.garvilor.utils.AstarUtility;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belvetec.ang.dto.AssetUrlItem;
import com.belvetec.ang.dto.ProfileItem;
import com.belvetec.ang.dto.RulesetItem;
import com.belvetec.ang.handler.MmkvManager;
import com.belvetec.ang.handler.SettingsManager;
import com.belvetec.ang.service.V2RayServiceManager;
import com.belvetec.ang.service.QSTileService;
import com.belvetec.ang.service.V2RayVpnService;
import com.belvetec.ang.ui.PerAppProxyActivity;
import com.belvetec.ang.util.Utils;
import com.garvilor.R;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import libcore.ProxyCore;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.tun.ShadowVpnServiceBuilder;

/** Connection, driven from the main screen against the backend stand-in. */
public class ConnectionTest extends AppTestBase {
    /**
     * The account most tests log in with; vipExpiry uses its own.
     */
    private static final String USER = "user@example.com", USER_PW = "user12345";
    /**
     * The int "key" extra of each activity broadcast, in arrival order; a broadcast without that
     * extra adds 0. Tests compare whole sequences, e.g. 12 then 31 after a first start and 41
     * after a stop.
     */
    private final List<Integer> keys = new ArrayList<>();
    private FstMainActivity main;
    /**
     * The intent of the screen main last opened for a result; back passes it to receiveResult so
     * main matches the result to that request.
     */
    private Intent request;

    @Before
    public void listen() {
        // Registered on the application before each test logs in, so keys starts empty and also
        // catches broadcasts sent from the service or the tile.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // getIntExtra falls back to 0 when the extra is absent.
                keys.add(i.getIntExtra("key", 0));
            }
        }, new IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY), Utils.INSTANCE.receiverFlags());
        // Geo files are fetched at most weekly: mark them fresh so only the geo test downloads.
        geoFetched(0);
    }

    /** Lets background requests and timers run for a while. */
    private static void geoFetched(int daysAgo) {
        // Stores today minus daysAgo as yyyy-MM-dd; with 0 the files count as fetched today, with
        // 8 the date lies eight days back, which geoFilesWeekly expects to trigger a fresh
        // download.
        CacheObject.getInstance().putString("geoRefreshTime",
                DateFormatUtils.format(DateUtils.addDays(new java.util.Date(), -daysAgo), "yyyy-MM-dd"));
    }

    /**
     * Logs in before launching, so the main screen starts with a signed-in user; a null lineId
     * leaves the line unselected.
     */
    private void open(String email, String password, String lineId) {
        login(email, password);
        // The empty loop then drains every activity main started for a result while launching, so
        // a later peek sees only launches made after this point.
        main = launch().get();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        if (lineId != null) {
            choose(lineId);
        }
    }

    /** Picks the line in the line list, as a person does. */
    private void choose(String lineId) {
        // Clicking the current line opens the line list for a result; peek leaves it queued, and
        // back drains it later.
        click(R.id.currentLine);
        request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Built from the same intent main sent, so the list receives the extras main chose.
        LineListActivity list = Robolectric.buildActivity(LineListActivity.class, request).setup().get();
        ListView lv = list.findViewById(R.id.list_view);
        // The adapter is only set once the line list has arrived from the backend, so the loop
        // below must wait for it.
        waitUntil(() -> lv.getAdapter() != null);
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            // Matches a line by its serialized JSON containing "id":"<lineId>"; every match is
            // clicked, and when none matches nothing is clicked and the previous line stays.
            if (((LineData) lv.getAdapter().getItem(p)).toJSONString().contains("\"id\":\"" + lineId + "\"")) {
                lv.performItemClick(null, p, p);
            }
        }
        // The list finishes with its chosen line as result, which back hands to main.
        back(list);
    }

    /** Hands the result of a finished screen back to the main screen, which opened it with request. */
    private void back(Activity screen) {
        // The empty loop after this drains whatever main starts for a result in response, such as
        // the next consent request, so serve and later peeks begin clean.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    private Button button() {
        // The start/stop button; assertButton checks its text.
        return main.findViewById(R.id.startStopButton);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** Grants VPN consent when asked and runs the service the app starts, as the system would. */
    private void serve() {
        // Either the app starts the service directly or it first asks for VPN consent with an
        // activity for result; both are waited for, since either may come first.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null || shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // Without a consent request the service start is already queued.
        if (consent != null) {
            // Answers RESULT_OK as the system dialog would when the user agrees, after which the
            // app starts the service.
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
            waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        }
        // Robolectric does not run started services itself, so the queued intent is consumed and
        // onStartCommand runs with flags 0 and startId 1.
        Robolectric.buildService(V2RayVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A condition that is already true still runs one 20 ms looper step, as waitUntil checks
        // only after its first pass.
        waitUntil(() -> true);
    }

    private void start() {
        // Only for a click that starts a connection; a stopping click uses click alone, since no
        // service is started.
        click(R.id.startStopButton);
        serve();
    }

    private static JSONObject outbound() {
        // currentConfig is null while the core is stopped, so these readers only work after serve
        // has started it.
        return ProxyCore.currentConfig().getJSONArray("outbounds").getJSONObject(0);
    }

    private static JSONObject stream() {
        return outbound().getJSONObject("streamSettings");
    }

    private static JSONObject server() {
        JSONObject s = outbound().getJSONObject("settings");
        // Same choice as ProxyCore.start makes: VLESS servers sit under "vnext", Trojan under
        // "servers".
        return (s.containsKey("vnext") ? s.getJSONArray("vnext") : s.getJSONArray("servers")).getJSONObject(0);
    }

    private static JSONArray rules() {
        return ProxyCore.currentConfig().getJSONObject("routing").getJSONArray("rules");
    }

    private static Object dns() {
        // Returned as Object so it compares with a List directly.
        return ProxyCore.currentConfig().getJSONObject("dns").get("servers");
    }

    private void assertButton(int text) {
        // Compares against the resource string, so the check holds in any locale the resources
        // give.
        assertEquals(main.getString(text), button().getText());
    }

    private ActivityController<UserActivity> userCentre() {
        // The user centre opens from the options menu for a result; its intent is kept in request
        // for back.
        shadowOf(main).clickMenuItem(R.id.main_user);
        request = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UserActivity.class, request).setup();
    }

    private static View dnsItem(UserActivity user) {
        ExpandableListView elv = user.findViewById(R.id.lvExp1);
        // Group 2, child 0 of the user centre's list holds the DNS controls; the view is built
        // fresh from the adapter.
        return elv.getExpandableListAdapter().getChildView(2, 0, false, null, elv);
    }

    /**
     * Clicks the radio button at index button in the DNS group and hands the user centre's result
     * back to main.
     */
    private void dnsMode(int button) {
        UserActivity user = userCentre().get();
        ((RadioGroup) dnsItem(user).findViewById(R.id.dnsRadioGroup)).getChildAt(button).performClick();
        back(user);
    }

    @Test
    public void connectAndStop() {
        open(USER, USER_PW, "2");
        // Emptied first so the check below proves that this start registered line "2" with the
        // backend.
        server.allowedIps().clear();
        start();
        // Exactly two broadcasts, 12 then 31, before any stop.
        assertEquals(List.of(12, 31), keys);
        assertButton(R.string.button_service__stop);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_wave_1).getVisibility());
        assertTrue(server.allowedIps().containsKey("2"));
        assertEquals("vless", outbound().getString("protocol"));
        assertEquals(JSON.parse("{\"address\":\"127.0.0.1\",\"port\":46004,\"users\":[{\"encryption\":\"none\","
                + "\"id\":\"3d5d1270-6246-42c4-80e8-b7a2f01b09f1\"}]}"), server());
        assertEquals(JSON.parse("{\"network\":\"xhttp\",\"security\":\"reality\",\"xhttpSettings\":{\"path\":\"/rxhome\","
                + "\"mode\":\"packet-up\"},\"realitySettings\":{\"serverName\":\"www.example.com\",\"fingerprint\":\"chrome\","
                + "\"publicKey\":\"17qAJ_5HWYhn4oxPQllQHGEW0-zwZDXIwI2odyPj3LY\",\"shortId\":\"6ba85179e30d4fc2\"}}"), stream());
        // Direct rules first (IP, then domains), then preset 5 (route mode 0).
        assertEquals(6, rules().size());
        // The direct IP rule holds the backend host taken from rootUrl.
        assertEquals(List.of("127.0.0.1"), rules().getJSONObject(0).get("ip"));
        assertTrue(rules().getJSONObject(1).getJSONArray("domain").contains("domain:localhost"));
        assertEquals(List.of("geosite:cn"), rules().getJSONObject(3).get("domain"));
        // The same DNS server appears in the core config and on the VPN interface.
        assertEquals(List.of("1.1.1.1"), dns());
        assertEquals(List.of("1.1.1.1"), ShadowVpnServiceBuilder.getDnsServers());
        assertEquals("FastStunnel Japan 01 connected", ShadowVpnServiceBuilder.getSession());

        // A second click stops; the stop is signalled by key 41.
        click(R.id.startStopButton);
        waitUntil(() -> keys.contains(41));
        assertFalse(ProxyCore.isRunning());
        assertButton(R.string.button_service__start);
        assertEquals(View.GONE, main.findViewById(R.id.iv_wave_1).getVisibility());

        // A fresh main screen while stopped broadcasts 12 as the fourth key and shows the start
        // text.
        main = launch().get();
        waitUntil(() -> keys.size() == 4);
        assertEquals(12, (int) keys.get(3));
        assertButton(R.string.button_service__start);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // The empty loop above clears for-result launches of the new main screen before starting
        // from it.
        start();
        assertEquals(6, rules().size()); // the direct rules are replaced, not added again
        // A main screen launched while connected broadcasts 11 and shows the stop text.
        main = launch().get();
        waitUntil(() -> keys.contains(11));
        assertButton(R.string.button_service__stop);
    }

    @Test
    public void lineSwitchReconnectsOnce() {
        open(USER, USER_PW, "1");
        start();
        // Choosing a line while connected restarts the service, which serve then runs.
        choose("2");
        serve();
        settle(1500);
        // The restart needs no new consent request.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        // One stop (41) and one start (31) for the switch, with no second restart.
        assertEquals(List.of(12, 31, 41, 31), keys);
        assertEquals(46004, server().getIntValue("port"));
        // A later stop from outside the screen is no line change: the button stays idle.
        V2RayServiceManager.INSTANCE.stopVService(app);
        // The outside stop adds a fifth key; settle then gives any late restart time to show.
        waitUntil(() -> keys.size() == 5);
        settle(500);
        assertButton(R.string.button_service__start);
    }

    @Test
    public void directRules() {
        open(USER, USER_PW, "1");
        // Waits until login has stored the backend's DNS as rootDns.
        waitUntil(() -> "9.9.9.9".equals(CacheObject.getInstance().getString("rootDns", "")));
        // Two entries separated by a comma, one with the "ips" prefix; both hosts must end in the
        // direct IP rule.
        CacheObject.getInstance().putString("rootUrl", "ip127.0.0.1:" + server.port() + ",ips127.0.0.2:443");
        start();
        assertEquals(List.of("127.0.0.1", "127.0.0.2"), rules().getJSONObject(0).get("ip"));
        // A rule of the user's own before the system domain rule stays, and that rule is not doubled.
        RulesetItem mine = new RulesetItem();
        mine.setRemarks("Mine");
        mine.setDomain(List.of("domain:example.org"));
        // Removes the ruleset at index 0 and saves Mine with index -1.
        SettingsManager.INSTANCE.removeRoutingRuleset(0);
        SettingsManager.INSTANCE.saveRoutingRuleset(-1, mine);
        // Stop, then start again so the rulesets are rebuilt from the saved list.
        click(R.id.startStopButton);
        waitUntil(() -> keys.contains(41));
        start();
        List<String> remarks = new ArrayList<>();
        MmkvManager.INSTANCE.decodeRoutingRulesets().forEach(r -> remarks.add(r.getRemarks()));
        // The system rulesets lead the list, each once, with Mine kept right after them.
        assertEquals(List.of("System Direct Ip", "System Direct Domain", "Mine"), remarks.subList(0, 3));
    }

    @Test
    public void noLineOrRefusedStart() {
        open(USER, USER_PW, null);
        // With no line chosen nothing starts: a toast says so and the button keeps its start text.
        click(R.id.startStopButton);
        assertEquals(main.getString(R.string.invalid_line), ShadowToast.getTextOfLatestToast());
        assertButton(R.string.button_service__start);
        // Line 4 has no vless port: the core refuses that kernel's config.
        open(USER, USER_PW, "4");
        // The vless kernel makes the app build a config without a port for this line, so
        // ProxyCore.start throws.
        click(R.id.radio_vless);
        start();
        // A refused start broadcasts 32, leaves the core stopped and shows the failure toast.
        assertTrue(keys.contains(32));
        assertFalse(ProxyCore.isRunning());
        assertEquals(main.getString(R.string.toast_services_failure), ShadowToast.getTextOfLatestToast());
        assertButton(R.string.button_service__start);
    }

    @Test
    public void kernelChoice() {
        open(USER, USER_PW, "2");
        start();
        // Changing the kernel while connected restarts the service.
        click(R.id.radio_trojan);
        serve();
        // The choice is saved in lineFstKernel, a JSON object, under the key "localhost".
        assertEquals("trojan", JSON.parseObject(CacheObject.getInstance().getString("lineFstKernel", "")).getString("localhost"));
        assertEquals("trojan", outbound().getString("protocol"));
        assertEquals(JSON.parse("{\"address\":\"localhost\",\"port\":46002,\"password\":\"trojan-pass-2\"}"), server());
        assertEquals("tls", stream().getString("security"));
        click(R.id.radio_vless);
        serve();
        assertEquals(46003, server().getIntValue("port"));
        assertEquals("xtls-rprx-vision", server().getJSONArray("users").getJSONObject(0).getString("flow"));
        assertEquals("tcp", stream().getString("network"));
        assertEquals("www.example.com", stream().getJSONObject("realitySettings").getString("serverName"));
        click(R.id.radio_xhttpTls);
        serve();
        assertEquals(JSON.parse("{\"network\":\"xhttp\",\"security\":\"tls\",\"xhttpSettings\":{\"path\":\"/aspage\","
                + "\"mode\":\"packet-up\"},\"tlsSettings\":{\"serverName\":\"localhost\",\"allowInsecure\":false}}"), stream());
        assertEquals(46005, server().getIntValue("port"));
        // The button still shows stop after three kernel restarts.
        assertButton(R.string.button_service__stop);
    }

    @Test
    public void routeMode() {
        open(USER, USER_PW, "1");
        start();
        click(R.id.demo); // route mode 3: preset 4
        serve();
        assertTrue(main.findViewById(R.id.demo).isSelected());
        // Preset 4 gives four rules; preset 5 below gives six.
        assertEquals(4, rules().size());
        assertEquals(List.of("geoip:private"), rules().getJSONObject(2).get("ip"));
        assertEquals("0-65535", rules().getJSONObject(3).getString("port"));
        click(R.id.demo1); // route mode 0: preset 5
        serve();
        assertEquals(6, rules().size());
        assertEquals(List.of("geoip:cn"), rules().getJSONObject(4).get("ip"));
    }

    @Test
    public void dnsChoice() {
        open(USER, USER_PW, "1");
        start();
        dnsMode(3); // local DNS with the backend's own DNS
        serve();
        // This radio button makes the config use fakedns followed by the backend's 9.9.9.9.
        assertEquals(List.of("fakedns", "9.9.9.9"), dns());
        assertEquals(List.of("26.26.26.2"), ShadowVpnServiceBuilder.getDnsServers());
        // The first rule sends DNS to the dns-out outbound.
        assertEquals("dns-out", rules().getJSONObject(0).getString("outboundTag"));
        dnsMode(0);
        serve();
        UserActivity user = userCentre().get();
        Spinner spinner = dnsItem(user).findViewById(R.id.spinner);
        // Calls the spinner's listener directly with position 1, as a selection would.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1); // google-8.8.8.8
        back(user);
        serve();
        assertEquals(List.of("8.8.8.8"), dns());
        assertEquals(List.of("8.8.8.8"), ShadowVpnServiceBuilder.getDnsServers());
        // Leaving this mode also drops the extra outbound, back to three as dnsModesToConfig
        // expects for non-local modes.
        assertEquals(3, ProxyCore.currentConfig().getJSONArray("outbounds").size());
    }

    @Test
    public void perAppProxy() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.browser";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        // An installed package gives the per-app list a row to select.
        shadowOf(app.getPackageManager()).installPackage(pkg);
        open(USER, USER_PW, "1");
        start();
        // By default only the app itself bypasses the VPN.
        assertEquals(List.of(app.getPackageName()), ShadowVpnServiceBuilder.getDisallowedApplications());
        ActivityController<UserActivity> user = userCentre();
        ((ExpandableListView) user.get().findViewById(R.id.lvExp1)).performItemClick(null, 1, 1);
        PerAppProxyActivity perApp = Robolectric.buildActivity(PerAppProxyActivity.class, nextStarted(user.get())).setup().get();
        RecyclerView rv = perApp.findViewById(R.id.recycler_view);
        // Rows appear only after the app list has loaded.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        // Turns on per-app mode, then selects the first row, the browser package installed above.
        perApp.findViewById(R.id.switch_per_app_proxy).performClick();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        perApp.finish();
        // The user centre is paused and resumed after the per-app screen closes, before its result
        // goes back to main.
        user.pause().resume();
        back(user.get());
        serve();
        // Once per-app mode is on, only the selected package is routed and nothing is disallowed.
        assertEquals(List.of("org.example.browser"), ShadowVpnServiceBuilder.getAllowedApplications());
        assertEquals(List.of(), ShadowVpnServiceBuilder.getDisallowedApplications());
    }

    @Test
    public void geoFilesWeekly() throws Exception {
        // Both geo files are served from the backend's /download/ folder.
        String base = "http://127.0.0.1:" + server.port() + "/download/";
        for (String f : new String[]{"geosite.dat", "geoip.dat"}) {
            // Stored geo file URLs, as MmkvManager.decodeAssetUrls reads them.
            MMKV.mmkvWithID("ASSET", MMKV.SINGLE_PROCESS_MODE).encode(f, JSON.toJSONString(AssetUrlItem.Companion.invoke(f, base + f, true)));
        }
        // An empty refresh time counts as due, so the first start downloads both files.
        CacheObject.getInstance().putString("geoRefreshTime", "");
        File site = new File(Utils.INSTANCE.userAssetPath(app), "geosite.dat");
        File ip = new File(Utils.INSTANCE.userAssetPath(app), "geoip.dat");
        open(USER, USER_PW, "1");
        start();
        waitUntil(() -> site.exists() && ip.exists());
        // The downloaded file must match the backend's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/download/geoip.dat")), Files.readAllBytes(ip.toPath()));
        // Deleted so that its reappearance marks a new download.
        site.delete();
        // Six days is within the week, so no download follows; eight days is past it, so
        // geosite.dat comes back.
        for (int days : new int[]{6, 8}) {
            geoFetched(days);
            click(R.id.startStopButton);
            waitUntil(() -> !ProxyCore.isRunning());
            start();
            settle(1500);
            assertEquals(days > 7, site.exists());
        }
    }

    @Test
    public void quickSettingsTile() {
        open(USER, USER_PW, "1");
        start();
        // The tile service is created by hand; listening makes it read the current state.
        QSTileService tile = Robolectric.buildService(QSTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // A tile click stops a running connection, and the main screen's button follows.
        tile.onClick();
        waitUntil(() -> keys.contains(41));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertButton(R.string.button_service__start);
        // A second click starts again, so serve must run the service.
        tile.onClick();
        serve();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("FastStunnel United States 01 connected", ShadowVpnServiceBuilder.getSession());
        assertButton(R.string.button_service__stop);
    }

    @Test
    public void vipExpiry() {
        open("vip@example.com", "vip12345", "3");
        start();
        assertEquals(46008, server().getIntValue("port"));
        // Moves the looper clock past a minute so timers due within it run; the VIP user still has
        // time left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(ProxyCore.isRunning()); // VIP time left
        JSONObject info = JSON.parseObject(CacheObject.getInstance().getString("userDataInfo", ""));
        // An expiration in the past leaves the VIP lines unpaid.
        info.put("expiration", "2000-01-01 00:00:00");
        CacheObject.getInstance().putString("userDataInfo", info.toJSONString());
        choose("2");
        serve();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A line that is not VIP keeps running despite the expiry.
        assertTrue(ProxyCore.isRunning()); // not a VIP line
        choose("3");
        serve();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil(() -> !ProxyCore.isRunning());
        assertEquals(41, (int) keys.get(keys.size() - 1));
        assertButton(R.string.button_service__start);
    }

    @Test
    public void dnsModesToConfig() {
        // Saves a Trojan server directly, without the backend, so buildConfig has a profile to
        // build from.
        NUtil.INSTANCE.saveServer("localhost", 46001, "pw", "", "X", "trojan", "", "", "", "", "", "", "", "");
        ProfileItem p = MmkvManager.INSTANCE.decodeServerConfig(MmkvManager.INSTANCE.getSelectServer());
        // Mode 1 uses this self-chosen DNS.
        AstarUtility.setSelfDNSServer("8.8.8.8");
        // The expected servers for modes 1 to 4, in order.
        String[] expected = {"[\"8.8.8.8\"]", "[\"fakedns\",\"1.1.1.1\"]", "[\"9.9.9.9\"]", "[\"fakedns\",\"9.9.9.9\"]"};
        for (int mode = 1; mode <= 4; mode++) {
            CacheObject.getInstance().putString("rootDns", mode == 2 ? "" : "9.9.9.9");
            AstarUtility.setDNSStatus(mode);
            JSONObject c = JSON.parseObject(V2RayServiceManager.INSTANCE.buildConfig(p));
            assertEquals(expected[mode - 1], c.getJSONObject("dns").getString("servers"));
            boolean local = mode % 2 == 0;
            assertEquals(local ? 3 : 2, c.getJSONArray("inbounds").size());
            assertEquals(local ? 4 : 3, c.getJSONArray("outbounds").size());
            assertEquals(local, c.containsKey("fakedns"));
        }
    }
}

/*
 * Robolectric tests of the line list, which opens from the main screen's line label and returns
 * the chosen line to it. mainAs logs in and launches the main screen. openList clicks the label
 * and builds LineListActivity from the intent that started. openLoadedList also waits until the
 * list's adapter is set, and rows are then read straight from that adapter. tap clicks a row and,
 * when the list finishes, hands its result to the main screen. For that it needs the main and
 * listIntent stored by the latest mainAs and openList. Pictures are compared by their centre
 * pixel.
 */
package cn.com.garvilor.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.garvilor.charge.ChargeActivity;
import cn.com.garvilor.line.view.LineData;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.TempCacheObject;
import cn.com.garvilor.utils.AstarUtility;

import com.alibaba.fastjson.JSONObject;
import com.belvetec.ang.AppTestBase;
import com.belvetec.ang.FstMainActivity;
import com.garvilor.R;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The line list, from the main screen's line label to the line chosen back on the main screen. */
public class LineListActivityTest extends AppTestBase {

    private FstMainActivity main;
    private Intent listIntent;

    /**
     * Replaces main, so later openList and tap calls work on this login's screen.
     */
    private void mainAs(String email, String password) {
        login(email, password);
        main = launch().get();
    }

    /** Clicks the main screen's line label and builds the list screen it starts. */
    private LineListActivity openList() {
        main.findViewById(R.id.currentLine).performClick();
        listIntent = nextStarted(main);
        assertEquals(LineListActivity.class.getName(), listIntent.getComponent().getClassName());
        // setup takes the list through create, start and resume.
        return Robolectric.buildActivity(LineListActivity.class, listIntent).setup().get();
    }

    private LineListActivity openLoadedList() {
        LineListActivity list = openList();
        // The adapter is set only once the lines arrive, so reading rows before then would fail.
        waitUntil(() -> listView(list).getAdapter() != null);
        return list;
    }

    private static ListView listView(Activity list) {
        return list.findViewById(R.id.list_view);
    }

    private static LineData line(Activity list, int i) {
        return (LineData) listView(list).getAdapter().getItem(i);
    }

    private static View row(Activity list, int i) {
        // No convert view is passed, so every call builds a new row from the adapter's current
        // data.
        return listView(list).getAdapter().getView(i, null, listView(list));
    }

    private static List<String> names(Activity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView(list).getAdapter().getCount(); i++) {
            names.add(line(list, i).getName());
        }
        return names;
    }

    /** Taps row i; a line row finishes the list, whose result goes back to the main screen. */
    private void tap(LineListActivity list, int i) {
        // The row's position also serves as its id.
        listView(list).performItemClick(row(list, i), i, i);
        if (list.isFinishing()) {
            // The result is passed back by hand, and only a list that finished has one to pass.
            shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        }
    }

    private static int px(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // A drawable without a bitmap reads as 0; one that is not a BitmapDrawable throws.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int asset(String name) {
        // The expected picture, reduced to the same centre pixel that shown reads from a row.
        return px(AstarUtility.getResBankDrawable(app, name));
    }

    private static int shown(View row, int id) {
        return px(((ImageView) row.findViewById(id)).getDrawable());
    }

    private View mainView(int id) {
        return main.findViewById(id);
    }

    @Test
    public void listShowsLinesByLevelWithVipMarkFlagsAndCurrentLine() {
        mainAs("user@example.com", "user12345");
        LineListActivity list = openLoadedList();
        // For a normal user the VIP line comes last, and with no line chosen yet no row is
        // checked.
        assertEquals(Arrays.asList("United States 01", "Japan 01", "Test 04", "Singapore VIP"), names(list));
        String[] flags = {"us.png", "jp.png", "_unknown.png", "sg.png"};
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            assertEquals(asset(flags[i]), shown(row, R.id.line_flag));
            TextView sign = row.findViewById(R.id.line_sign);
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, sign.getVisibility());
            // Only the VIP row is dimmed to half opacity for a user who is not VIP.
            assertEquals(i == 3 ? 0.5f : 1f, row.getAlpha(), 0.01);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.line_checked).getVisibility());
        }
        assertEquals("VIP", ((TextView) row(list, 3).findViewById(R.id.line_sign)).getText().toString());
        assertFalse(row(list, 3).findViewById(R.id.line_name).isEnabled());
        // Chooses Japan 01, so the VIP login below already has a current line.
        tap(list, 1);

        mainAs("vip@example.com", "vip12345");
        list = openLoadedList();
        // For a VIP the VIP line moves first, so Japan 01 is now at index 2 and that row is the
        // checked one.
        assertEquals(Arrays.asList("Singapore VIP", "United States 01", "Japan 01", "Test 04"), names(list));
        for (int i = 0; i < 4; i++) {
            assertEquals(1f, row(list, i).getAlpha(), 0.01);
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, row(list, i).findViewById(R.id.line_checked).getVisibility());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachLineIsAllowedOnTheServerThenProbedForItsSignal() throws Exception {
        mainAs("user@example.com", "user12345");
        LineListActivity list = openLoadedList();
        // A line's tag is set once its probe finishes, and the loop waits for all four.
        waitUntil(() -> {
            for (int i = 0; i < 4; i++) {
                if (line(list, i).getTag() == null) {
                    return false;
                }
            }
            return true;
        });
        for (String id : new String[]{"1", "2", "3", "4"}) {
            assertTrue(server.allowedIps().get(id).contains("127.0.0.1"));
        }
        for (int i = 0; i < 4; i++) {
            // A line that answered gets tag "5" and is shown with the signal5 picture.
            assertEquals("5", line(list, i).getTag());
            assertEquals(asset("locastions_singal5.png"), shown(row(list, i), R.id.line_signal));
        }
        // Checks that the two pictures differ, so the signal0 checks below can actually fail.
        assertTrue(asset("locastions_singal5.png") != asset("locastions_singal0.png"));

        // The line ports stop answering; the server still takes the lineIpAdd calls.
        for (ServerSocket port : (List<ServerSocket>) field(server, "probes")) {
            port.close();
        }
        // Cleared so the wait below counts only the calls from the second list.
        server.allowedIps().clear();
        LineListActivity second = openLoadedList();
        waitUntil(() -> server.allowedIps().size() == 4);
        // Gives the failing probes time to finish before their rows are read.
        settle(1000);
        for (int i = 0; i < 4; i++) {
            // A failed probe leaves the tag null, shown as signal0.
            assertNull(line(second, i).getTag());
            assertEquals(asset("locastions_singal0.png"), shown(row(second, i), R.id.line_signal));
        }
    }

    @Test
    public void tappingALineReturnsItToTheMainScreenAndAVipRowOpensCharge() {
        mainAs("user@example.com", "user12345");
        LineListActivity list = openLoadedList();
        // Tapping the VIP row as a normal user shows a toast and opens the charge screen, while
        // the list stays open with no line stored.
        tap(list, 3);
        assertEquals(app.getString(R.string.no_member), ShadowToast.getTextOfLatestToast());
        assertEquals(ChargeActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        assertFalse(list.isFinishing());
        assertEquals("", CacheObject.getInstance().getString("currentLine", ""));

        tap(list, 1);
        assertTrue(list.isFinishing());
        assertTrue(TempCacheObject.lineClickBack);
        assertEquals("2", JSONObject.parseObject(CacheObject.getInstance().getString("currentLine", "")).getString("id"));
        TextView label = (TextView) mainView(R.id.currentLine);
        // The label wraps the line name in a leading space and a trailing " >".
        assertEquals(" Japan 01 >", label.getText().toString());
        assertEquals(asset("jp.png"), px(label.getCompoundDrawables()[0]));
        // Japan 01 shows the kernel buttons with xhttpReal checked.
        assertEquals(View.VISIBLE, mainView(R.id.kernel_radio).getVisibility());
        assertTrue(((RadioButton) mainView(R.id.radio_xhttpReal)).isChecked());
    }

    @Test
    public void aListTheServerRefusesShowsItsMessage() {
        mainAs("user@example.com", "user12345");
        JSONObject userData = JSONObject.parseObject(CacheObject.getInstance().getString("userData", ""));
        // An expired token makes the server refuse the list, so openList is used, because the
        // adapter never gets set.
        userData.put("token", "expired");
        CacheObject.getInstance().putString("userData", userData.toJSONString());
        LineListActivity list = openList();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The session is time out", ShadowToast.getTextOfLatestToast());
        assertNull(listView(list).getAdapter());
    }

    @Test
    public void kernelButtonsFollowTheLinesPortsAndTheStoredLineOnRelaunch() {
        mainAs("user@example.com", "user12345");
        // Index 2 is Test 04; choosing it hides xhttpReal and checks xhttpTls, which is labelled
        // kernel_one.
        tap(openLoadedList(), 2);
        assertEquals(View.GONE, mainView(R.id.radio_xhttpReal).getVisibility());
        RadioButton tls = (RadioButton) mainView(R.id.radio_xhttpTls);
        assertTrue(tls.isChecked());
        assertEquals(app.getString(R.string.kernel_one), tls.getText().toString());

        // A fresh main screen restores the stored line and its checked kernel.
        main = launch().get();
        assertEquals(" Test 04 >", ((TextView) mainView(R.id.currentLine)).getText().toString());
        assertEquals(View.VISIBLE, mainView(R.id.kernel_radio).getVisibility());
        assertTrue(((RadioButton) mainView(R.id.radio_xhttpTls)).isChecked());

        tap(openLoadedList(), 0);
        assertEquals(" United States 01 >", ((TextView) mainView(R.id.currentLine)).getText().toString());
        // United States 01 hides the whole kernel group.
        assertEquals(View.GONE, mainView(R.id.kernel_radio).getVisibility());
    }

    @Test
    public void theKernelChosenForADomainDecidesWhichPortIsProbed() {
        mainAs("user@example.com", "user12345");
        tap(openLoadedList(), 1);
        mainView(R.id.radio_vless).performClick();
        // The choice is stored in lineFstKernel under the line's domain, here localhost.
        assertEquals("vless", JSONObject.parseObject(CacheObject.getInstance().getString("lineFstKernel", "")).getString("localhost"));
        LineListActivity list = openLoadedList();
        waitUntil(() -> line(list, 1).getTag() != null && line(list, 0).getTag() != null);
        Set<String> probed = server.allowedIps().keySet();
        // Waits for all four line ids to reach the server, then settles so the probes can finish.
        waitUntil(() -> probed.size() == 4);
        settle(1000);
        // Test 04 has no vless port, so it is never probed; Japan 01 answers on its vless port.
        assertEquals("5", line(list, 1).getTag());
        assertNull(line(list, 2).getTag());
        assertEquals(asset("locastions_singal0.png"), shown(row(list, 2), R.id.line_signal));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

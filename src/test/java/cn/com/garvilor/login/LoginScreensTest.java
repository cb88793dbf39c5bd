/*
 * Robolectric tests of the login and register screens against the local test server. loginScreen
 * launches the main screen with no stored user; that screen finishes and starts LoginActivity.
 * open builds whichever activity an intent names. click resets the toasts, clicks a view, and runs
 * until a toast appears or an activity of the given class starts. It returns that intent or null,
 * so a null result together with a toast means a refused request. Tests read the outcome from the
 * toast, the cached userData and the main screen's title.
 */
package cn.com.garvilor.login;

import static com.belvetec.ang.AccountsTest.promoDialogs;
import static com.belvetec.ang.AccountsTest.shown;
import static com.belvetec.ang.AccountsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.param.CacheObject;

import com.alibaba.fastjson.JSONObject;
import com.belvetec.ang.AppTestBase;
import com.belvetec.ang.FstMainActivity;
import com.garvilor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The login and register screens, reached from the program's start. */
public class LoginScreensTest extends AppTestBase {

    private static <T extends Activity> T open(Intent intent, Class<T> cls) {
        // Fails with the class name instead of letting buildActivity hit a null intent.
        assertTrue("not started: " + cls.getSimpleName(), intent != null);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A new user: the launcher sends them to the login screen. */
    private LoginActivity loginScreen() {
        FstMainActivity main = launch().get();
        // With no stored user the main screen finishes and starts the login screen.
        assertTrue(main.isFinishing());
        return open(started(main, LoginActivity.class), LoginActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks, then runs the main looper until a toast or a started activity of cls shows up. */
    private static Intent click(Activity a, int id, Class<?> cls) {
        // Reset first, so a toast from an earlier click does not end the wait at once.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // A one-element array, since the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // The first toast ends the wait even if no activity started, which leaves next[0] null.
        waitUntil(() -> ShadowToast.getLatestToast() != null || (next[0] = started(a, cls)) != null);
        return next[0];
    }

    /**
     * Only fills in the fields; the caller decides when to press login.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = loginScreen();
        type(login, R.id.et_user_name, email);
        type(login, R.id.et_psw, password);
        return login;
    }

    @Test
    public void registerMakesAccountAndLogsIn() {
        LoginActivity login = loginScreen();
        RegisterActivity reg = open(click(login, R.id.tv_register, RegisterActivity.class), RegisterActivity.class);
        type(reg, R.id.er_user_name, "new@example.com");
        type(reg, R.id.er_psw, "secret12");
        type(reg, R.id.er_psw_r, "secret12");
        FstMainActivity main = open(click(reg, R.id.btn_register, FstMainActivity.class), FstMainActivity.class);
        // A successful register finishes its screen and stores the new account as userData.
        assertTrue(reg.isFinishing());
        assertEquals("new@example.com", JSONObject.parseObject(CacheObject.getInstance().getString("userData", "")).getString("email"));
        waitUntil(() -> title(main).contains("Normal user"));
    }

    @Test
    public void registerRefusesBadInputLocallyAndTakenEmailFromServer() {
        RegisterActivity reg = open(click(loginScreen(), R.id.tv_register, RegisterActivity.class), RegisterActivity.class);
        // A confirmation of a single space counts as an empty field.
        String[][] cases = {
                {"", "secret12", "secret12", "Please fill in every field"},
                {"new@example.com", "secret12", " ", "Please fill in every field"},
                {"not-an-email", "secret12", "secret12", "Please enter a valid e-mail address"},
                {"new@example.com", "secret12", "secret13", "The two passwords do not match"},
        };
        for (String[] c : cases) {
            type(reg, R.id.er_user_name, c[0]);
            type(reg, R.id.er_psw, c[1]);
            type(reg, R.id.er_psw_r, c[2]);
            assertNull(click(reg, R.id.btn_register, FstMainActivity.class));
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No loading dialog means all four cases were refused before any request was sent.
        assertTrue("nothing sent", shown(LoadingDialog.class).isEmpty());
        type(reg, R.id.er_user_name, "user@example.com");
        // The password still holds secret12 from the last case, so matching the confirmation
        // leaves only the taken email for the server to refuse.
        type(reg, R.id.er_psw_r, "secret12");
        assertNull(click(reg, R.id.btn_register, FstMainActivity.class));
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void rightCredentialsOpenMainScreenWithVipState() {
        LoginActivity login = logIn("vip@example.com", "vip12345");
        FstMainActivity main = open(click(login, R.id.btn_login, FstMainActivity.class), FstMainActivity.class);
        assertTrue(login.isFinishing());
        // The VIP expiry shows in the title once the user's data has loaded.
        waitUntil(() -> title(main).contains("VIP until: 2099-12-31 23:59:59"));
        waitUntil(() -> main.findViewById(R.id.activity_config_img).getVisibility() == View.VISIBLE);
        assertTrue("no promotion dialog for VIP", promoDialogs().isEmpty());
    }

    @Test
    public void wrongPasswordStaysShowPasswordTogglesFindPasswordOpensSite() {
        LoginActivity login = logIn("vip@example.com", "wrong");
        assertNull(click(login, R.id.btn_login, FstMainActivity.class));
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        TextView psw = login.findViewById(R.id.et_psw);
        // Masked by default; each click of the show-password box flips it.
        assertTrue(psw.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.cbDisplayPassword).performClick();
        assertFalse(psw.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.cbDisplayPassword).performClick();
        assertTrue(psw.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.tv_find_psw).performClick();
        Intent browse = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The find-password link opens the server's /password page in a browser.
        assertEquals("http://127.0.0.1:" + server.port() + "/password", browse.getDataString());
    }

    @Test
    public void requestWithoutAnswerMovesToNextRoot() {
        LoginActivity login = logIn("vip@example.com", "vip12345");
        // Starts from line index 0. Each of the first two attempts fails with a network error and
        // raises the index by one, to 1 and then 2, and the third attempt reaches the main screen.
        CacheObject.getInstance().putInt("lineIndex", 0);
        for (int i = 1; i <= 2; i++) {
            assertNull(click(login, R.id.btn_login, FstMainActivity.class));
            assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
            assertEquals(i, CacheObject.getInstance().getInt("lineIndex", 0));
        }
        open(click(login, R.id.btn_login, FstMainActivity.class), FstMainActivity.class);
    }
}

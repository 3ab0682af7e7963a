package tw.com.drasalix.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;

import rewardsite.RewardSiteServer;

/**
 * The app's jobs from its launcher, against the reward site stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    RewardSiteServer server;

    @Before
    public void startServer() throws Exception {
        server = new RewardSiteServer(0, "stubs/rewardsite-members.json");
        System.setProperty("rewardsite.url", "http://localhost:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrefECLogin", 0);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    int calls(String action) {
        return Collections.frequency(server.calls, action);
    }

    /** Starts the launcher with a stored login code and follows it to the main screen. */
    MainActivity start(String loginCode) {
        prefs().edit().putString("LoginCode", loginCode).commit();
        assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
    }

    static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsLoginWithoutLoginCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
        assertNull(nextStarted());
    }

    @Test
    public void loginStoresLoginCodeAndSendsStoredPushToken() throws Exception {
        prefs().edit().putString("PushToken", "token-before-login").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etAccount)).setText("member01");
        ((TextView) login.findViewById(R.id.etPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        assertEquals("LC-7F3A21", prefs().getString("LoginCode", null));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        await(() -> server.member("Account", "member01").has("PushCode"));
        assertEquals("token-before-login", server.member("Account", "member01").get("PushCode").getAsString());
    }

    @Test
    public void refusedLoginAndEmptyFieldStay() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etAccount)).setText("member01");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("請輸入帳號及密碼", ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls.isEmpty());

        ((TextView) login.findViewById(R.id.etPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        await(() -> "帳號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("LoginCode"));
    }

    @Test
    public void messagesShowTitleNoteAndUnreadMark() throws Exception {
        MainActivity main = start("LC-7F3A21");
        ListView lvMessage = list(main, R.id.lvMessage);
        await(() -> lvMessage.getCount() == 2 && lvMessage.isShown());
        View unread = lvMessage.getAdapter().getView(0, null, lvMessage);
        assertEquals("歡迎加入會員", text(unread, R.id.tvTitle));
        assertEquals("感謝您加入，新會員禮已送達。", text(unread, R.id.tvNote));
        assertTrue(((TextView) unread.findViewById(R.id.tvTitle)).getCompoundDrawablesRelative()[0] != null);
        View read = lvMessage.getAdapter().getView(1, null, lvMessage);
        assertNull(((TextView) read.findViewById(R.id.tvTitle)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void noMessagesAndServerDownShowTheirText() throws Exception {
        MainActivity main = start("LC-19BC04");
        await(() -> calls("Message") == 1 && !main.findViewById(R.id.llLoading).isShown());
        assertEquals(main.getString(R.string.no_message), text(main.getWindow().getDecorView(), R.id.tvNoMessage));

        server.stop();
        MainActivity offline = start("LC-7F3A21");
        await(() -> offline.getString(R.string.error_load_failed).equals(text(offline.getWindow().getDecorView(), R.id.tvNoMessage)));
        assertFalse(offline.findViewById(R.id.lvMessage).isShown());
    }
}

/*
 * Runs the app under Robolectric against a RewardSiteServer started for each test and reached
 * through rewardsite.url. Volley delivers replies through the main looper, so await keeps idling
 * that looper and polls a condition until it holds. Tests inspect the server's recorded calls and
 * member records to see what the app sent, and seed SharedPreferences to choose between the login
 * and main screens. ShadowFrame gives camera frames a Y plane, so the scanner can decode a drawn
 * QR code.
 */
package tw.com.drasalix.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import rewardsite.RewardSiteServer;

/**
 * The app's jobs from its launcher, against the reward site stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    RewardSiteServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed in, and port() gives the port the server actually uses.
        server = new RewardSiteServer(0, "stubs/rewardsite-members.json");
        // WebService reads this on every request, so it must be set before any activity sends one.
        System.setProperty("rewardsite.url", "http://localhost:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, then fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Runs delivered replies and posted runnables so the condition can change between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrefECLogin", Context.MODE_PRIVATE);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    JsonObject member01() {
        return server.member("Account", "member01");
    }

    /**
     * Counts how many requests for one action the server recorded.
     */
    int calls(String action) {
        return Collections.frequency(server.calls, action);
    }

    /** Starts the launcher with a stored login code and follows it to the main screen. */
    MainActivity start(String loginCode) {
        prefs().edit().putString("LoginCode", loginCode).commit();
        // With a code stored, LoginActivity finishes in onCreate, and the intent it started builds
        // the main screen.
        assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
    }

    /** The first member's main screen, switched to the profile page. */
    MainActivity profile() {
        // This login code is member01's, the code that the login test receives for that account.
        MainActivity main = start("LC-7F3A21");
        main.findViewById(R.id.btnProfile).performClick();
        // Runs the committed fragment transaction so the profile page exists.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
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
        // A token stored before login must be sent once login succeeds.
        prefs().edit().putString("PushToken", "token-before-login").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etAccount)).setText("member01");
        ((TextView) login.findViewById(R.id.etPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        assertEquals("LC-7F3A21", prefs().getString("LoginCode", null));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The push code request is sent after the activity finishes, so the test waits for the
        // server record.
        await(() -> member01().has("PushCode"));
        assertEquals("token-before-login", member01().get("PushCode").getAsString());
    }

    @Test
    public void refusedLoginAndEmptyFieldStay() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etAccount)).setText("member01");
        // With only the account filled in, the click shows the empty-field toast and sends
        // nothing.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("請輸入帳號及密碼", ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.etPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        await(() -> "帳號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one Login call, which shows the earlier click made no request.
        assertEquals(1, calls("Login"));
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
        // The unread first message carries a start drawable on its title; the read second one has
        // none.
        assertTrue(((TextView) unread.findViewById(R.id.tvTitle)).getCompoundDrawablesRelative()[0] != null);
        View read = lvMessage.getAdapter().getView(1, null, lvMessage);
        assertNull(((TextView) read.findViewById(R.id.tvTitle)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void noMessagesAndServerDownShowTheirText() throws Exception {
        // This code's member has no messages, so the page shows the no-message text after its one
        // request.
        MainActivity main = start("LC-19BC04");
        await(() -> calls("Message") == 1 && !main.findViewById(R.id.llLoading).isShown());
        assertEquals(main.getString(R.string.no_message), text(main.getWindow().getDecorView(), R.id.tvNoMessage));

        // With the server stopped, the next main screen's request fails and the same TextView
        // shows the load-failure text.
        server.stop();
        MainActivity offline = start("LC-7F3A21");
        await(() -> offline.getString(R.string.error_load_failed).equals(text(offline.getWindow().getDecorView(), R.id.tvNoMessage)));
        assertFalse(offline.findViewById(R.id.lvMessage).isShown());
    }

    @Test
    public void tapExpandsMessageMarksItReadAndItsButtonOpensThePage() throws Exception {
        MainActivity main = start("LC-7F3A21");
        ListView lvMessage = list(main, R.id.lvMessage);
        await(() -> lvMessage.getCount() == 2);
        View row = lvMessage.getAdapter().getView(0, null, lvMessage);
        // Clicks a row built outside the list, then checks that row's own button.
        lvMessage.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnView).getVisibility());
        // The read mark is checked in the server's record as Status 1.
        await(() -> member01().getAsJsonArray("Messages").get(0).getAsJsonObject().get("Status").getAsInt() == 1);

        row.findViewById(R.id.btnView).performClick();
        assertEquals("https://www.rewardsite.example/Page/ECMessage.aspx?LoginCode=LC-7F3A21&PushType=1", nextStarted().getDataString());
    }

    @Test
    public void failedMarkAsReadKeepsTheList() throws Exception {
        MainActivity main = start("LC-7F3A21");
        ListView lvMessage = list(main, R.id.lvMessage);
        await(() -> lvMessage.getCount() == 2);
        // Stopping the server makes the read request fail; the sleep and idle let that failure be
        // delivered before checking the list.
        server.stop();
        lvMessage.performItemClick(lvMessage.getAdapter().getView(0, null, lvMessage), 0, 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lvMessage.isShown());
    }

    @Test
    public void repliesAfterLeavingTheMainScreenAreDropped() throws Exception {
        prefs().edit().putString("LoginCode", "LC-19BC04").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        // Both pages send their requests and the activity is destroyed while this test holds the
        // server's monitor.
        synchronized (server) {
            main.setup().get().findViewById(R.id.btnProfile).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop().destroy();
        }
        // After both requests are recorded, the sleep and idle deliver any late replies to the
        // destroyed screen; the test passes if nothing throws.
        await(() -> calls("Message") + calls("Profile") == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshFetchesMessagesAndProfileAgain() throws Exception {
        MainActivity main = start("LC-7F3A21");
        ListView lvMessage = list(main, R.id.lvMessage);
        await(() -> lvMessage.getCount() == 2);
        // The server's data is changed directly, so only a new fetch shows the count drop to one.
        member01().getAsJsonArray("Messages").remove(1);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        await(() -> lvMessage.getCount() == 1);

        main.findViewById(R.id.btnProfile).performClick();
        await(() -> calls("Profile") == 1);
        // Same for the profile: the new name appears only through the refresh.
        member01().addProperty("Name", "王大明");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        await(() -> text(header(main), R.id.tvName).equals("王大明"));
    }

    /** The profile list's header. */
    static View header(MainActivity main) {
        // Position 0 of the profile list's adapter is its header.
        ListView lvProfile = list(main, R.id.lvProfile);
        return lvProfile.getAdapter().getView(0, null, lvProfile);
    }

    @Test
    public void profileShowsNameLevelIconRowsAndVersion() throws Exception {
        MainActivity main = profile();
        await(() -> !text(header(main), R.id.tvName).isEmpty());
        ListView lvProfile = list(main, R.id.lvProfile);
        View header = header(main);
        assertEquals("王小明", text(header, R.id.tvName));
        assertEquals("LV 15", text(header, R.id.tvLevel));
        // The level icon is checked by its resource id.
        assertEquals(R.drawable.ic_profile_015, shadowOf(((ImageView) header.findViewById(R.id.ivProfile)).getDrawable()).getCreatedFromResId());
        String[] values = {"1200", "3000", "15", "80%", "1530"};
        for (int i = 0; i < 5; i++) {
            // Rows follow the header, so row i is at position i + 1.
            View row = lvProfile.getAdapter().getView(i + 1, null, lvProfile);
            assertEquals(ProfileFragment.PROFILE_ITEMS[i], text(row, R.id.tvName));
            assertEquals(values[i], text(row, R.id.tvValue));
        }
        assertEquals("應用程式版本： 1.0.4", text(main.getWindow().getDecorView(), R.id.tvAppVer));
    }

    @Test
    public void footerLinksOpenRewardSitePages() {
        MainActivity main = profile();
        // Each pair gives a footer button and the PushType its page uses.
        int[][] links = {{R.id.btnQuestion, 50}, {R.id.btnAdvertise, 51}, {R.id.btnGame, 52}, {R.id.btnDailyLuck, 53}};
        for (int[] link : links) {
            main.findViewById(link[0]).performClick();
            assertEquals("https://www.rewardsite.example/Page/ECMessage.aspx?LoginCode=LC-7F3A21&PushType=" + link[1], nextStarted().getDataString());
        }
    }

    @Test
    public void logoutForgetsLoginCodeAndReturnsToLogin() {
        MainActivity main = profile();
        main.findViewById(R.id.btnLogout).performClick();
        assertFalse(prefs().contains("LoginCode"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pagesShownAgainKeepTheirDataWithoutFetching() throws Exception {
        // Switching away and back twice must keep both pages filled while each action is called
        // only once.
        MainActivity main = start("LC-7F3A21");
        await(() -> list(main, R.id.lvMessage).getCount() == 2);
        main.findViewById(R.id.btnProfile).performClick();
        await(() -> !text(header(main), R.id.tvName).isEmpty());
        main.findViewById(R.id.btnMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(main, R.id.lvMessage).getCount());
        main.findViewById(R.id.btnProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LV 15", text(header(main), R.id.tvLevel));
        assertEquals("1200", text(list(main, R.id.lvProfile).getAdapter().getView(1, null, null), R.id.tvValue));
        assertEquals(1, calls("Message"));
        assertEquals(1, calls("Profile"));
    }

    @Test
    public void refreshedPushTokenIsStoredAndSentWhenLoggedIn() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Without a login code the service only stores the token; the sleep gives any request time
        // to reach the server, and none should.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertEquals(token, prefs().getString("PushToken", null));
        Thread.sleep(200);
        assertTrue(server.calls.isEmpty());

        prefs().edit().putString("LoginCode", "LC-19BC04").commit();
        // With a login code stored, the same refresh sends the token for that member.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 2);
        await(() -> server.member("Account", "member02").has("PushCode"));
        assertEquals(token, server.member("Account", "member02").get("PushCode").getAsString());
    }

    /** Robolectric gives a frame no planes: this one gives its Y plane, the luminance set here. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Static because Robolectric creates the shadow instances; the test sets it before frames
         * arrive.
         */
        static byte[] luminance;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // One plane whose row stride of 640 matches the reader width, one byte per pixel.
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return 640;
                }

                public int getPixelStride() {
                    return 1;
                }

                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(luminance);
                }
            }};
        }
    }

    @Test
    @Config(shadows = ShadowFrame.class)
    public void scannerReturnsTheCodeOfACameraFrame() throws Exception {
        String text = "https://www.rewardsite.example/Page/Event.aspx?ID=7";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // A 640×480 frame: byte i is pixel x = i % 640, y = i / 640. The 400×400 code fills the
        // top-left corner, with 0 where a module is set and 255 elsewhere; for example, i = 641 is
        // pixel (1, 1).
        ShadowFrame.luminance = new byte[640 * 480];
        for (int i = 0; i < ShadowFrame.luminance.length; i++) {
            ShadowFrame.luminance[i] = (byte) (i % 640 < 400 && i / 640 < 400 && code.get(i % 640, i / 640) ? 0 : 255);
        }
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Registers one back-facing camera and grants the permission, so onResume opens it.
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        Camera2ScanCodeFragment fragment = (Camera2ScanCodeFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.container);
        // camera is set only in onOpened, so this waits for the device.
        await(() -> fragment.camera != null);
        Surface frames = fragment.imageReader.getSurface();
        // Posting an empty canvas to the reader's surface makes one image available, and its
        // planes come from ShadowFrame.
        frames.unlockCanvasAndPost(frames.lockCanvas(null));
        await(scanner::isFinishing);
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void scannedRewardSiteCodeOpensAndAnyOtherShowsError() {
        MainActivity main = profile();
        main.findViewById(R.id.btnScanCode).performClick();
        Intent scan = nextStarted();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // A result on the reward site host is opened; the later one on another host starts nothing
        // and shows a dialog.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://rewardsite.example/Page/Event.aspx"));
        assertEquals("https://rewardsite.example/Page/Event.aspx", nextStarted().getDataString());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://rewardsite.example.net/"));
        assertNull(nextStarted());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

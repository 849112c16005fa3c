/*
 * Sends bridge commands to MainActivity's JavaScript interface the way the loaded page would, then
 * checks what each one left behind: started activities, loaded URLs, stored preferences, ChannelIO
 * state or the device record on the mall server. Each test starts the app through App, which
 * resets the shared static session fields first. The @After drain waits for the app's HTTP calls
 * and looper tasks, so a response from one test cannot land in the next.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zoyi.channel.plugin.android.ChannelIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import kr.co.milaro.utils.SharedPreference;

/** The bridge commands of AndroidBridge.jscall. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @After
    public void drain() throws InterruptedException {
        // Blocks until the HTTP client has no running call and the main looper is idle; after 15
        // seconds it fails with "timed out".
        App.drain();
    }

    @Test
    public void popupOpensWebActivityWhoseResultReloadsOrOpensAUrl() throws Exception {
        MainActivity main = App.startWithPage();
        App.jscall(main, "{\"JS_METHOD\":\"popup\",\"title\":\"공지\",\"url\":\"/notice\"}");
        // The popup is started for result with REQUEST_CODE_WEB, so its answer reaches
        // MainActivity through the same request code used below with receiveResult.
        ShadowActivity.IntentForResult popup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_WEB, popup.requestCode);

        // The popup activity is built from the very intent MainActivity sent; the relative
        // "/notice" is loaded with Constants.DOMAIN in front.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, popup.intent).setup().get();
        assertEquals(Constants.DOMAIN + "/notice", App.loaded(web));
        // reload finishes the popup at once; its result code and intent are then handed to
        // MainActivity by hand, since the two activities were built separately.
        web.jscall("{\"JS_METHOD\":\"reload\"}");
        assertTrue(web.isFinishing());
        shadowOf(main).receiveResult(popup.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Exactly one reload of the main WebView, which shows the result was handled once.
        assertEquals(1, shadowOf(App.webView(main)).getReloadInvocations());

        web = Robolectric.buildActivity(WebActivity.class, popup.intent).setup().get();
        // "cart" has no leading slash, yet MainActivity ends up loading DOMAIN + "/cart".
        web.jscall("{\"JS_METHOD\":\"go_url\",\"url\":\"cart\"}");
        shadowOf(main).receiveResult(popup.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(Constants.DOMAIN + "/cart", App.loaded(main));
    }

    @Test
    public void backClickFinishesOnlyWhenTouchedTwiceWithinTwoSeconds() throws Exception {
        MainActivity main = App.startWithPage();
        // The first back_click only warns with a toast and leaves the activity running.
        App.jscall(main, "{\"JS_METHOD\":\"back_click\"}");
        assertFalse(main.isFinishing());
        assertEquals("연속 터치시 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // A second back_click within two seconds finishes the activity; the test relies on both
        // calls running back to back.
        App.jscall(main, "{\"JS_METHOD\":\"back_click\"}");
        assertTrue(main.isFinishing());
    }

    @Test
    public void appStartLogsInAgainWithTheStoredUser() throws Exception {
        // The first start only supplies a context to store the auto-login user; the second start
        // reads them.
        Context context = App.start(null).getApplicationContext();
        SharedPreference.put(context, "IS_AUTO_LOGIN", true);
        SharedPreference.put(context, "user_id", "kim@apm.kr");
        SharedPreference.put(context, "user_pass", "pw1");
        // "/order/5" travels as the link-url extra through IntroActivity into MainActivity.
        MainActivity main = App.start("/order/5");
        // jscall returns every URL loaded while the looper ran, so contains finds the loginCheck
        // call among them; the link arrives made absolute with DOMAIN.
        assertTrue(App.jscall(main, "{\"JS_METHOD\":\"app_start\"}").contains(
                "javascript:loginCheck(\"kim@apm.kr\",\"pw1\", '" + Constants.DOMAIN + "/order/5', true)"));
    }

    @Test
    public void loginFinishStoresTheUserRegistersTheDeviceAndLogoutEndsAutoLogin() throws Exception {
        MainActivity main = App.startWithPage();
        // The push token is read first because the server keeps registered devices keyed by it.
        String token = FirebaseInstanceId.getInstance().getToken();
        App.jscall(main, "{\"JS_METHOD\":\"login_finish\",\"email\":\"lee@apm.kr\",\"password\":\"pw2\",\"enc_member_seq\":\"M77\"}");
        assertEquals("lee@apm.kr", SharedPreference.getString(main, "user_id"));
        assertEquals("pw2", SharedPreference.getString(main, "user_pass"));
        assertEquals("M77", SharedPreference.getString(main, "encMemberSeq"));
        assertTrue(SharedPreference.getBoolean(main, "IS_AUTO_LOGIN"));
        assertEquals("M77", ChannelIO.settings.memberId);
        assertEquals("lee@apm.kr", ChannelIO.profile.email);
        // Registration goes over HTTP and is answered on another thread, so the looper is run
        // until the server's record for this token carries a member field.
        App.waitFor(() -> App.server.devices.containsKey(token) && App.server.devices.get(token).has("member"));
        assertEquals("M77", App.server.devices.get(token).optString("member"));

        App.jscall(main, "{\"JS_METHOD\":\"logout_finish\"}");
        assertFalse(SharedPreference.getBoolean(main, "IS_AUTO_LOGIN"));
    }

    @Test
    public void showChatbotOpensTheMessenger() throws Exception {
        MainActivity main = App.startWithPage();
        // Cleared first so the assertion proves that show_chatbot set it.
        ChannelIO.messengerOpen = false;
        App.jscall(main, "{\"JS_METHOD\":\"show_chatbot\"}");
        assertTrue(ChannelIO.messengerOpen);
    }
}

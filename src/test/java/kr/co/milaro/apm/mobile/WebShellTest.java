/*
 * Drives MainActivity through the App helpers against the local mall server, with WebEngine.load
 * doing the page fetch that hands the session cookie and CSRF token to the app. App and test share
 * state through static fields (DeviceApi.mVendorCookie and mCSRF_TOKEN, MainActivity.g_Runnable
 * for a pending retry) and through log lines under the tag "pyw". Each page load opens a new
 * server session, and App.server.expireSessions drops them all at once, which is how these tests
 * force 403 answers.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import kr.co.milaro.api.Api;
import kr.co.milaro.api.DeviceApi;
import kr.co.milaro.mall.WebEngine;

/** Start with a link, session capture, the API client and its retry. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    @After
    public void drain() throws InterruptedException {
        App.drain();
    }

    @Test
    public void linkGivenToTheLauncherOpensAtAppStart() throws Exception {
        // app_start answers a relative link as Constants.DOMAIN plus the path, while the WebView
        // still opens on the domain; an absolute link comes back unchanged.
        MainActivity main = App.start("/goods/1");
        assertEquals(Constants.DOMAIN, App.loaded(main));
        assertEquals(Constants.DOMAIN + "/goods/1", App.jscall(main, "{\"JS_METHOD\":\"app_start\"}").get(0));

        main = App.start("http://127.0.0.1:18089/event?id=3");
        assertEquals("http://127.0.0.1:18089/event?id=3", App.jscall(main, "{\"JS_METHOD\":\"app_start\"}").get(0));
    }

    @Test
    public void pageSessionIsWhatTheApiSends() throws Exception {
        MainActivity main = App.start(null);
        // The token returned is the page's meta _csrf value, and the app copies the session cookie
        // into DeviceApi with ";path=/;HttpOnly" appended.
        String token = WebEngine.load(App.webView(main));
        String cookie = CookieManager.getInstance().getCookie(Constants.DOMAIN);
        assertTrue(cookie.startsWith("JSESSIONID_APM_MALL="));
        assertEquals(cookie + ";path=/;HttpOnly", DeviceApi.mVendorCookie);
        assertEquals(token, DeviceApi.mCSRF_TOKEN);

        ((MainActivity.AndroidBridge) shadowOf(App.webView(main)).getJavascriptInterface("apmBridge")).getcsrf("undefined");
        assertEquals(token, DeviceApi.mCSRF_TOKEN);
    }

    @Test
    public void goodsDetailGetsTheBodyWithTheLoadingOverlay() throws Exception {
        MainActivity main = App.startWithPage();
        ((MainActivity.AndroidBridge) shadowOf(App.webView(main)).getJavascriptInterface("apmBridge")).jscall("{\"JS_METHOD\":\"goods_detail\",\"conversionCode\":\"G7\"}");
        // The overlay shows at once, before any answer, and is hidden again only after the result
        // is logged.
        assertEquals(View.VISIBLE, main.mIv_LodingView.getVisibility());
        App.waitFor(() -> logged("test result : ") != null);
        assertTrue(logged("test result : ").contains("\"code\":\"G7\""));
        App.waitFor(() -> main.mIv_LodingView.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void refusedCallReloadsThePageAgainAfterTenSecondsAndRetriesOnceTheSessionIsBack() throws Exception {
        MainActivity main = App.startWithPage();
        // With every session gone the call gets 403, so the app clears the token, reloads and
        // keeps the call pending in g_Runnable, then reloads a second time while it stays pending.
        App.server.expireSessions();
        App.jscall(main, "{\"JS_METHOD\":\"goods_detail\",\"conversionCode\":\"G8\"}");
        App.waitFor(() -> MainActivity.g_Runnable != null && shadowOf(App.webView(main)).getReloadInvocations() == 1);
        assertEquals(null, DeviceApi.mCSRF_TOKEN);
        assertEquals(null, logged("test result : "));
        App.waitFor(() -> shadowOf(App.webView(main)).getReloadInvocations() == 2);

        // Only a fresh page load brings a new session and token, after which the held call goes
        // through and g_Runnable is cleared.
        WebEngine.load(App.webView(main));
        App.waitFor(() -> logged("test result : ") != null);
        assertTrue(logged("test result : ").contains("\"code\":\"G8\""));
        assertEquals(null, MainActivity.g_Runnable);
    }

    @Test
    public void statusReachesTheCallbackWhenNoRetryIsLeft() throws Exception {
        MainActivity main = App.startWithPage();
        AtomicReference<Object> put = new AtomicReference<>();
        main.deviceApi.putApi("/goods/info?code=P1", "{}", callback(put), 1);
        App.waitFor(() -> put.get() != null);
        assertTrue(((String) put.get()).contains("P1"));

        App.server.expireSessions();
        for (int retries = 0; retries < 2; retries++) {
            AtomicReference<Object> result = new AtomicReference<>();
            if (retries == 0) {
                // With 0 as the last argument and no valid session, both GET and POST hand 403 to
                // result(int), and no reload is scheduled, so g_Runnable stays null.
                main.deviceApi.getApi("/goods/info?code=G9", callback(result), 0);
            } else {
                main.deviceApi.postApi("/goods/info?code=G9", "{}", callback(result), 0);
            }
            App.waitFor(() -> result.get() != null);
            assertEquals(403, result.get());
        }
        assertEquals(null, MainActivity.g_Runnable);
    }

    /**
     * Body and status land in the same reference, so the value's type, String or Integer, tells
     * which callback ran.
     */
    private static Api.ApiCallback callback(final AtomicReference<Object> result) {
        return new Api.ApiCallback() {
            @Override
            public void result(String httpResult) {
                result.set(httpResult);
            }

            @Override
            public void result(int code) {
                result.set(code);
            }
        };
    }

    /**
     * Gives the earliest "pyw" message with the prefix, or null while none has been logged, which
     * is what waitFor polls on.
     */
    private static String logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pyw")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }
}

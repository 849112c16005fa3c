/*
 * Calls MainActivity's WebViewClient and WebChromeClient directly to check URL routing, payment
 * app handling, page and SSL dialogs, the network error screen, the back key and the file chooser.
 * Each test starts the app with its page loaded. Activities that MainActivity starts for result
 * are answered with receiveResult, and view intents are read back one at a time through nextView.
 * The @After drain keeps pending server calls and looper tasks from reaching the next test.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Where links go, payment app results, dialogs, errors, the back key, file input. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @After
    public void drain() throws InterruptedException {
        App.drain();
    }

    private static WebViewClient client(MainActivity main) {
        // The client MainActivity installed on its WebView, as Robolectric's shadow recorded it.
        return shadowOf(App.webView(main)).getWebViewClient();
    }

    private static String nextView(MainActivity main) {
        // Consumes the next started intent, so successive calls check successively started
        // activities; it must be a view intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }



    @Test
    public void linksStayInTheWebViewOrGoToTheirApps() throws Exception {
        MainActivity main = App.startWithPage();
        WebView view = App.webView(main);
        // A URL on the mall domain is not overridden and ends up as the WebView's last loaded URL.
        assertFalse(client(main).shouldOverrideUrlLoading(view, Constants.DOMAIN + "/goods/2"));
        assertEquals(Constants.DOMAIN + "/goods/2", App.loaded(main));

        // An address outside the mall domain is overridden and opened with a view intent.
        assertTrue(client(main).shouldOverrideUrlLoading(view, "https://www.example.org/news"));
        assertEquals("https://www.example.org/news", nextView(main));

        // A store link is handed on unchanged.
        assertTrue(client(main).shouldOverrideUrlLoading(view, "market://details?id=com.example.pay"));
        assertEquals("market://details?id=com.example.pay", nextView(main));

        // The intent: URL names a package that is not installed, so the store is searched for the
        // package given in its package= part.
        assertTrue(client(main).shouldOverrideUrlLoading(view, "intent://pay#Intent;scheme=examplepay;package=com.example.pay;end"));
        assertEquals("market://search?q=pname:com.example.pay", nextView(main));

        assertTrue(client(main).shouldOverrideUrlLoading(view, "apmnicepay://" + Constants.DOMAIN + "/pay/return"));
        assertEquals(Constants.DOMAIN + "/pay/return", App.loaded(main));
    }

    @Test
    public void missingPaymentAppsAreOfferedForInstall() throws Exception {
        MainActivity main = App.startWithPage();
        // With the card payment app absent, an alert offers installation, and OK opens the store
        // page for that app's package.
        assertTrue(client(main).shouldOverrideUrlLoading(App.webView(main), "ispmobile://TID=1"));
        assertTrue(App.latestAlert().startsWith("ISP결제를 하기 위해서는 ISP앱이 필요합니다."));
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", nextView(main));

        // The bank transfer scheme follows the same path with its own message and package.
        assertTrue(client(main).shouldOverrideUrlLoading(App.webView(main), "kftc-bankpay://eftpay?user_key=T1"));
        assertTrue(App.latestAlert().startsWith("계좌이체 결제를 하기 위해서는 BANKPAY 앱이 필요합니다."));
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.kftc.bankpay.android", nextView(main));
    }

    @Test
    public void bankpayResultIsPostedToItsCallbackOrRefused() throws Exception {
        MainActivity main = App.startWithPage();
        PackageInfo bankpay = new PackageInfo();
        bankpay.packageName = "com.kftc.bankpay.android";
        // Once the bank app's package is installed, its scheme starts the app for result instead
        // of offering installation.
        shadowOf(main.getPackageManager()).installPackage(bankpay);
        String data = "user_key=T77&callbackparam1=" + Constants.DOMAIN + "/pay/bank";
        // Uri.encode leaves '=' and '&' but escapes ':' and '/' in DOMAIN; the requestInfo extra
        // carries the decoded query.
        assertTrue(client(main).shouldOverrideUrlLoading(App.webView(main), "kftc-bankpay://eftpay?" + Uri.encode(data, "=&")));
        ShadowActivity.IntentForResult bank = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(data, bank.intent.getStringExtra("requestInfo"));

        // Recording starts only now, so posts.get(0) is the first post caused by the bank app's
        // result.
        List<String> posts = App.recordPosts(App.webView(main));
        // Code "000" with a value is posted to the callbackparam1 URL as callbackparam2 (the
        // user_key, here T77), bankpay_code and bankpay_value. The result code 0 does not stop
        // this.
        shadowOf(main).receiveResult(bank.intent, 0, new Intent().putExtra("bankpay_code", "000").putExtra("bankpay_value", "V1"));
        assertEquals(Constants.DOMAIN + "/pay/bank?callbackparam2=T77&bankpay_code=000&bankpay_value=V1", posts.get(0));

        // Code "091" shows a cancellation alert and posts to DOMAIN with no body, which
        // recordPosts writes without a "?".
        shadowOf(main).receiveResult(bank.intent, 0, new Intent().putExtra("bankpay_code", "091"));
        assertEquals("계좌이체 결제를 취소하였습니다.", App.latestAlert());
        assertEquals(Constants.DOMAIN, posts.get(1));
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        MainActivity main = App.startWithPage();
        AtomicReference<String> answer = new AtomicReference<>();
        // The receiver records "confirm" when it is called with a result.
        JsResult.ResultReceiver receiver = result -> answer.set("confirm");
        JsResult confirm = new JsResult(receiver);
        shadowOf(App.webView(main)).getWebChromeClient().onJsConfirm(App.webView(main), Constants.DOMAIN, "삭제할까요?", confirm);
        assertEquals("삭제할까요?", App.latestAlert());
        // The negative button cancels the confirm's JsResult.
        App.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        shadowOf(App.webView(main)).getWebChromeClient().onJsAlert(App.webView(main), Constants.DOMAIN, "저장되었습니다.", new JsResult(receiver));
        // Pressing OK on the page alert confirms its result, which the receiver records.
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm", answer.get());

        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer.set("proceed");
            }

            @Override
            public void cancel() {
                answer.set("cancel");
            }
        };
        // The alert text is the error's name in brackets followed by its description; OK cancels
        // the handler rather than proceeding.
        client(main).onReceivedSslError(App.webView(main), handler, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, Constants.DOMAIN));
        assertEquals("[SSL_EXPIRED] The certificate has expired.", App.latestAlert());
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancel", answer.get());

        // Reset so the final assertion shows a second cancel.
        answer.set(null);
        new SslAlertDialog(handler, main).show();
        // Back does not dismiss the SSL dialog; only its button answers the handler.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancel", answer.get());
    }

    @Test
    public void networkErrorShowsTheLogoUntilTheUserRetries() throws Exception {
        MainActivity main = App.startWithPage();
        // A connection error swaps the WebView for the logo and shows an alert; OK swaps them back
        // and loads DOMAIN again.
        client(main).onReceivedError(App.webView(main), WebViewClient.ERROR_CONNECT, "refused", Constants.DOMAIN);
        // The error screen is applied through a posted task, so the looper must run first.
        App.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.logoView).getVisibility());
        assertEquals(View.GONE, App.webView(main).getVisibility());
        assertEquals(main.getString(R.string.message_network_died), App.latestAlert());
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, App.webView(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.logoView).getVisibility());
        assertEquals(Constants.DOMAIN, App.loaded(main));
    }

    @Test
    public void backKeyAsksTheMallPageOrGoesBackElsewhere() throws Exception {
        MainActivity main = App.startWithPage();
        App.webView(main).loadUrl(Constants.DOMAIN + "/mypage");
        // On a mall page, back is passed to the page's own history function instead of the WebView
        // going back.
        main.onBackPressed();
        assertEquals("javascript:androidHistoryBack()", App.loaded(main));

        App.webView(main).loadUrl("https://www.example.org/");
        // On a page outside the mall that has history, back calls goBack once.
        shadowOf(App.webView(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(App.webView(main)).getGoBackInvocations());
    }

    @Test
    public void fileInputGetsTheChosenImage() throws Exception {
        MainActivity main = App.startWithPage();
        // Both permissions are granted first, and the test expects the chooser to start straight
        // away.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        shadowOf(App.webView(main)).getWebChromeClient().onShowFileChooser(App.webView(main), chosen::set, null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK answer hands its data URI to the page's callback unchanged, as the first
        // element of the array.
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen.get()[0]);
    }
}

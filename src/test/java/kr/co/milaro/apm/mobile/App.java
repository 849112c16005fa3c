package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.milaro.api.DeviceApi;
import kr.co.milaro.mall.MallServer;
import kr.co.milaro.mall.WebEngine;

/** Runs the app as a user starts it, against the mall server stand-in. */
class App {
    static MallServer server;

    /** Launches IntroActivity (with a link-url when given) and returns the MainActivity it starts. */
    static MainActivity start(String link) throws Exception {
        server = MallServer.start();
        DeviceApi.mCSRF_TOKEN = null;
        DeviceApi.mVendorCookie = null;
        MainActivity.g_Runnable = null;
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
        if (link != null) {
            launch.putExtra("link-url", link);
        }
        Activity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        shadowOf(intro).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** start, then the page loads and hands over its session. */
    static MainActivity startWithPage() throws Exception {
        MainActivity main = start(null);
        WebEngine.load(webView(main));
        return main;
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls the bridge as the page does; returns the URLs the WebView was told to load meanwhile. */
    static List<String> jscall(MainActivity main, String json) {
        String before = loaded(main);
        ((MainActivity.AndroidBridge) shadowOf(webView(main)).getJavascriptInterface("apmBridge")).jscall(json);
        List<String> urls = new ArrayList<>();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!loaded(main).equals(before)) {
                before = loaded(main);
                urls.add(before);
            }
        }
        return urls;
    }

    /** Records what the WebView is told to post, as "url?data" (Robolectric's WebView keeps none). */
    static List<String> recordPosts(WebView view) {
        List<String> posts = new ArrayList<>();
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) {
                        posts.add(args[0] + (args[1] == null ? "" : "?" + new String((byte[]) args[1])));
                    }
                    return method.invoke(provider, args);
                }));
        return posts;
    }

    static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the dialog on screen. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's calls to the server end and runs what they post, so none reaches the next test. */
    static void drain() throws InterruptedException {
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) ReflectionHelpers.getStaticField(kr.co.milaro.http.Http.class, "client")).dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        idle();
    }
}

/*
 * Stand-in for the WebView's engine, which Robolectric does not have: it loads the page the app's
 * WebView was last told to load from the mall server, keeps its cookies in the CookieManager,
 * tells the app's WebViewClient that the page started and finished, and runs the one script the
 * app then asks for, the page's call of apmBridge.getcsrf with its <meta name="_csrf"> token.
 */
package kr.co.milaro.mall;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebEngine {
    private static final Pattern CSRF = Pattern.compile("<meta name=\"_csrf\" content=\"([^\"]*)\"");

    private static String page;

    /**
     * Loads the WebView's last URL, or reloads the last page when that was a script; returns the
     * page's CSRF token ("undefined" for none).
     */
    public static String load(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        if (url.startsWith("javascript:")) {
            url = page;
        }
        page = url;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
            }
        }
        String html = read(connection);
        Matcher csrf = CSRF.matcher(html);
        String token = csrf.find() ? csrf.group(1) : "undefined";
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        if (shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.apmBridge.getcsrf(")) {
            Object bridge = shadowOf(view).getJavascriptInterface("apmBridge");
            bridge.getClass().getMethod("getcsrf", String.class).invoke(bridge, token);
        }
        return token;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

/*
 * Shows a titled page in a WebView and lets that page end the activity through a JavaScript
 * bridge. newIntent packs the title and URL that onCreate reads back. jscall turns the page's JSON
 * command into an activity result and finishes, except for unknown commands. The back button is
 * handed to onBackKey.
 */
package kr.co.milaro.apm.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.milaro.utils.BaseActivity;

/**
 * A popup page over MainActivity. Its page ends it through apmBridge.jscall: "reload" gives
 * result 1002 (MainActivity reloads), "go_url" with a url gives 1003 (MainActivity opens it), and
 * "close" only closes it.
 */
public class WebActivity extends BaseActivity {

    /**
     * The extra keys must match the ones onCreate reads.
     */
    public static Intent newIntent(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.tv_back).setOnClickListener(this::onBackKey);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps clicked links inside this view instead of an outside
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // Pages reach jscall as apmBridge.jscall(json).
        webView.addJavascriptInterface(this, "apmBridge");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @JavascriptInterface
    public void jscall(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        String method = json.getString("JS_METHOD");
        if (method.equals("reload")) {
            // The result carries no data; only the code matters.
            setResult(1002);
        } else if (method.equals("go_url")) {
            setResult(1003, new Intent().putExtra("url", json.getString("url")));
        } else if (!method.equals("close")) {
            // Any other method name is ignored and the page stays open.
            return;
        }
        finish();
    }
}

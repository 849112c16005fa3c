package kr.co.milaro.apm.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. A notification's tap reaches it with a "link-url" extra, which MainActivity opens
 * once its page calls app_start.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startMain(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startMain(intent);
    }

    private void startMain(Intent intent) {
        Intent main = MainActivity.newIntent(this, intent.getStringExtra("link-url"));
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();
    }
}

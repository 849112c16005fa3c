/*
 * Launches IntroActivity under Robolectric, follows the Intent it starts into MainActivity, and
 * checks that the WebView's first load is Constants.DOMAIN.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void drain() throws InterruptedException {
        App.drain();
    }

    @Test
    public void launcherStartsMainActivityOnTheMallPage() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Robolectric only records the Intent started during setup, and nothing runs until
        // MainActivity is built from that same Intent below.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        // The shadow records the URL passed to loadUrl, so this checks what was requested, not a
        // fetched page.
        assertEquals(Constants.DOMAIN, shadowOf(webView).getLastLoadedUrl());
    }
}

/*
 * Starts the app as its launcher would, under Robolectric, against the mall server stand-in, and
 * prints what it shows. Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package kr.co.milaro.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.milaro.api.DeviceApi;
import kr.co.milaro.apm.mobile.IntroActivity;
import kr.co.milaro.apm.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MallServer.start();
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        System.out.println("activity on screen : " + main.getClass().getSimpleName());
        System.out.println("WebView loaded     : " + shadowOf(webView).getLastLoadedUrl());
        WebEngine.load(webView);
        System.out.println("session cookie     : " + DeviceApi.mVendorCookie);
        System.out.println("CSRF token         : " + DeviceApi.mCSRF_TOKEN);
    }
}

/*
 * Checks fingerprint registration through bio_set_on, fingerprint login through bio_click, and the
 * renewed registration offer after a different user logs in. Before each test Robolectric's
 * fingerprint, keyguard and permission shadows describe a device that can use fingerprints. The
 * touch helper plays the recognition screen that MainActivity starts for result: it checks the
 * request code, makes the sensor succeed or fail, and returns the screen's result code to
 * MainActivity.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import kr.co.milaro.utils.SharedPreference;

/** Fingerprint registration and login through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * The shadow is kept so tests can decide each authentication and can later remove hardware or
     * enrolment.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void fingerprintReady() {
        Context context = RuntimeEnvironment.getApplication();
        // All four conditions are met here: hardware detected, one enrolled fingerprint, a secure
        // keyguard and the USE_FINGERPRINT permission. devicesThatCannotUseFingerprintsAreTold
        // takes them away one at a time.
        sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @After
    public void drain() throws InterruptedException {
        App.drain();
    }

    /** Presses OK on the offer; returns the recognition screen's result as MainActivity gets it. */
    private void touch(MainActivity main, int request, boolean recognized) {
        // Consumes the next activity started for result; a wrong request code, such as CERT where
        // LOGIN was meant, fails here.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FingerprintRecognitionActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(request, asked.requestCode);
        Activity screen = Robolectric.buildActivity(FingerprintRecognitionActivity.class, asked.intent).setup().get();
        // The sensor's callback makes the screen finish whether recognition succeeded or failed.
        if (recognized) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        assertTrue(screen.isFinishing());
        // Only the result code is passed on; the result intent is null.
        shadowOf(main).receiveResult(asked.intent, shadowOf(screen).getResultCode(), null);
    }

    @Test
    public void bioSetOnRegistersTheFingerprint() throws Exception {
        MainActivity main = App.startWithPage();
        // The first alert offers synchronisation; pressing OK starts recognition with
        // REQUEST_CODE_TOUCH_CERT.
        App.jscall(main, "{\"JS_METHOD\":\"bio_set_on\"}");
        assertEquals(main.getString(R.string.message_authentication_touch_synchronization), App.latestAlert());
        App.press(DialogInterface.BUTTON_POSITIVE);
        touch(main, MainActivity.REQUEST_CODE_TOUCH_CERT, true);
        assertTrue(SharedPreference.getBoolean(main, "IS_TOUCH_RES"));

        // Once IS_TOUCH_RES is true, bio_set_on only shows an alert that the device is already
        // authenticated.
        App.jscall(main, "{\"JS_METHOD\":\"bio_set_on\"}");
        assertEquals("인증된 상태입니다.", App.latestAlert());
    }

    @Test
    public void unrecognisedFingerLeavesItUnregistered() throws Exception {
        MainActivity main = App.startWithPage();
        App.jscall(main, "{\"JS_METHOD\":\"bio_set_on\"}");
        App.press(DialogInterface.BUTTON_POSITIVE);
        // A failed recognition still finishes the screen, but IS_TOUCH_RES stays false.
        touch(main, MainActivity.REQUEST_CODE_TOUCH_CERT, false);
        assertFalse(SharedPreference.getBoolean(main, "IS_TOUCH_RES"));
    }

    @Test
    public void devicesThatCannotUseFingerprintsAreTold() throws Exception {
        MainActivity main = App.startWithPage();
        Context context = RuntimeEnvironment.getApplication();
        // Each step breaks one more condition and keeps the earlier ones broken, so the alerts fix
        // the order of the checks. Enrolment alone gives message 4; an insecure keyguard on top
        // gives 3; a denied permission gives 2; no hardware gives 1. Hardware is checked before
        // permission, permission before keyguard, and keyguard before enrolment.
        sensor.setHasEnrolledFingerprints(false);
        App.jscall(main, "{\"JS_METHOD\":\"bio_set_on\"}");
        assertEquals(main.getString(R.string.message_limit_touch_4), App.latestAlert());

        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        // bio_click runs the same device checks as bio_set_on and shows the same messages.
        App.jscall(main, "{\"JS_METHOD\":\"bio_click\"}");
        assertEquals(main.getString(R.string.message_limit_touch_3), App.latestAlert());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        App.jscall(main, "{\"JS_METHOD\":\"bio_set_on\"}");
        assertEquals(main.getString(R.string.message_limit_touch_2), App.latestAlert());

        sensor.setIsHardwareDetected(false);
        App.jscall(main, "{\"JS_METHOD\":\"bio_set_on\"}");
        assertEquals(main.getString(R.string.message_limit_touch_1), App.latestAlert());
    }

    @Test
    public void bioClickLogsInWithTheStoredUser() throws Exception {
        MainActivity main = App.startWithPage();
        App.jscall(main, "{\"JS_METHOD\":\"bio_click\"}");
        // With no stored user and no registration, bio_click asks the user to log in first.
        assertEquals(main.getString(R.string.message_please_authentication_login), App.latestAlert());

        SharedPreference.put(main, "user_id", "park@apm.kr");
        SharedPreference.put(main, "user_pass", "pw3");
        SharedPreference.put(main, "IS_TOUCH_RES", true);
        App.jscall(main, "{\"JS_METHOD\":\"bio_click\"}");
        // With a user and registration stored, recognition starts with REQUEST_CODE_TOUCH_LOGIN,
        // and on success the page is called with the stored id and password.
        touch(main, MainActivity.REQUEST_CODE_TOUCH_LOGIN, true);
        assertEquals("javascript:doBioSignin(\"park@apm.kr\",\"pw3\")", App.loaded(main));
    }

    @Test
    public void loginOfANewUserOffersRegistration() throws Exception {
        MainActivity main = App.startWithPage();
        SharedPreference.put(main, "user_id", "old@apm.kr");
        SharedPreference.put(main, "IS_TOUCH_RES", true);
        // The email differs from the stored user_id, so the registration of the earlier user is
        // dropped and the offer shown again.
        App.jscall(main, "{\"JS_METHOD\":\"login_finish\",\"email\":\"new@apm.kr\",\"password\":\"pw4\"}");
        assertFalse(SharedPreference.getBoolean(main, "IS_TOUCH_RES"));
        assertEquals(main.getString(R.string.message_authentication_touch_synchronization), App.latestAlert());
        App.press(DialogInterface.BUTTON_POSITIVE);
        touch(main, MainActivity.REQUEST_CODE_TOUCH_CERT, true);
        assertTrue(SharedPreference.getBoolean(main, "IS_TOUCH_RES"));
    }
}

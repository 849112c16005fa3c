/*
 * Tests device registration with the test server, the push-consent dialog, turning FCM messages
 * into notifications, passing chat pushes and tokens to ChannelIO, and badge broadcasts. Tests
 * drive App.start and services built by Robolectric. They then inspect App.server.devices keyed by
 * the FCM token, the NotificationManager shadow and the application's sent broadcasts. The default
 * locale is saved when each test instance is built and restored afterwards, because some tests
 * change it.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zoyi.channel.plugin.android.ChannelIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import kr.co.milaro.utils.SharedPreference;

/** Device registration, push consent, push receipt, badges. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Read once per test instance; the server's device map is keyed by this token.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();
    /**
     * Saved before any test changes the default locale, for restoreLocale to put back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() throws InterruptedException {
        Locale.setDefault(locale);
        App.drain();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static MyFirebaseMessagingService messaging() {
        // A new created service for each call, so every push goes through a fresh instance.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
     * pairs[i + 1], and push("badge", "4") yields one key.
     */
    private static RemoteMessage push(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * -1 means no broadcast at all; otherwise the latest broadcast must be the badge update, and a
     * missing badge_count extra also reads as -1.
     */
    private static int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        if (sent.isEmpty()) {
            return -1;
        }
        // Only the latest broadcast counts, so a later badge replaces an earlier one.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        return badge.getIntExtra("badge_count", -1);
    }

    @Test
    public void startRegistersANewDeviceAndLinksTheStoredMember() throws Exception {
        App.start(null);
        // Removing the record after a first start makes the second start register the device
        // again.
        App.server.devices.remove(token);
        App.start(null);
        App.waitFor(() -> App.server.devices.containsKey(token));
        JSONObject device = App.server.devices.get(token);
        assertEquals("A", device.getString("deviceOs"));
        assertEquals("F", device.getString("pushServiceType"));
        assertFalse(device.getBoolean("push"));
        assertFalse(device.has("member"));

        // Set on the server record so the test can show that linking a member later keeps the
        // badge count.
        device.put("badgeCount", 5);
        // A stored member value makes the next start link that member to the device record.
        SharedPreference.put(context(), "encMemberSeq", "M9");
        App.start(null);
        // Polls the record fetched earlier, so the link must show up on that same object.
        App.waitFor(() -> device.has("member"));
        assertEquals("M9", device.getString("member"));
        assertEquals(5, App.server.devices.get(token).getInt("badgeCount"));
    }

    @Test
    public void refreshedTokenIsRegisteredAndHandedToChannelIO() throws Exception {
        App.start(null);
        App.server.devices.remove(token);
        // A token refresh registers the device again after its record was removed.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        App.waitFor(() -> App.server.devices.containsKey(token));

        // The messaging service's onNewToken passes the token on to ChannelIO.pushToken.
        messaging().onNewToken("channel-token-1");
        assertEquals("channel-token-1", ChannelIO.pushToken);
    }

    @Test
    public void koreanFirstStartAsksForPushConsent() throws Exception {
        // Under the Korean locale the first start shows the consent alert.
        Locale.setDefault(Locale.KOREA);
        App.start(null);
        assertEquals("해당기기로 이벤트, 상품할인 등의 정보(푸시 서비스)를 전송하려고 합니다.",
                App.latestAlert());
        // Accepting stores isPushEvent, sets push and languageCode "ko" on the server record and
        // saves an acceptance date.
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.waitFor(() -> SharedPreference.getBoolean(context(), "isPushEvent"));
        assertTrue(App.server.devices.get(token).getBoolean("push"));
        assertEquals("ko", App.server.devices.get(token).getString("languageCode"));
        assertNotNull(SharedPreference.getString(context(), "push_accept_date"));

        // Clearing recorded dialogs lets a start that shows none prove the consent question is
        // asked only once.
        ShadowAlertDialog.reset();
        App.start(null);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedConsentIsStoredAndOtherCountriesAreNotAsked() throws Exception {
        Locale.setDefault(Locale.KOREA);
        App.start(null);
        App.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(SharedPreference.getBoolean(context(), "isPushEvent"));
        assertFalse(SharedPreference.getString(context(), "push_accept_date") != null);

        ShadowAlertDialog.reset();
        // A start under the US locale shows no consent dialog either.
        Locale.setDefault(Locale.US);
        App.start(null);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachPushBecomesANotificationWhoseTapOpensItsOwnLink() throws Exception {
        // The first push has a relative link, the second an absolute one and the third none; each
        // becomes its own notification.
        messaging().onMessageReceived(push("title", "세일", "message", "오늘만 50%", "link-url", "/event/spring?id=7", "badge", "4"));
        messaging().onMessageReceived(push("title", "신상품", "message", "봄 신상", "link-url", "https://m.shop.example/goods/55", "badge", "5"));
        messaging().onMessageReceived(push("title", "공지", "message", "점검 안내"));
        assertEquals(3, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("apm_notification", notification.getChannelId());
        assertEquals("세일", notification.extras.getString(Notification.EXTRA_TITLE));
        // 5 comes from the second push; the third carries no badge, and the latest broadcast still
        // says 5.
        assertEquals(5, lastBadge());
        assertEquals("https://m.shop.example/goods/55",
                shadowOf(notifications().get(1).contentIntent).getSavedIntent().getStringExtra("link-url"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        // A relative link is prefixed with Constants.DOMAIN, while the absolute one is kept
        // unchanged.
        assertEquals(Constants.DOMAIN + "/event/spring?id=7", tap.getStringExtra("link-url"));
        App.server = kr.co.milaro.mall.MallServer.start();
        android.app.Activity intro = Robolectric.buildActivity(IntroActivity.class, tap).setup().get();
        // MainActivity is built from the intent IntroActivity started, and the page's app_start
        // call is answered first with the pushed link.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        assertEquals(Constants.DOMAIN + "/event/spring?id=7", App.jscall(main, "{\"JS_METHOD\":\"app_start\"}").get(0));
    }

    @Test
    public void pushWithAnImageShowsTheBigPicture() throws Exception {
        App.server = kr.co.milaro.mall.MallServer.start();
        Bitmap banner = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Written into the server's store so that attachment-path "files/banner.png" resolves to
        // this image.
        try (FileOutputStream out = new FileOutputStream(new File(App.server.store, "banner.png"))) {
            banner.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        messaging().onMessageReceived(push("title", "신상품", "message", "봄 신상", "attachment-path", "files/banner.png", "badge", "1"));
        Notification notification = notifications().get(0);
        // With an image, the notification uses BigPictureStyle and its text becomes the guide
        // string.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(context().getString(R.string.message_push_big_message_guide), notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatPushGoesToChannelIOAndItsCountToThePage() throws Exception {
        MainActivity main = App.startWithPage();
        // A push from Channel.io shows no notification; after idle, the page gets setChatCount and
        // the stored count is 1.
        messaging().onMessageReceived(push("provider", "Channel.io", "message", "안녕하세요"));
        assertTrue(notifications().isEmpty());
        App.idle();
        assertTrue(App.loaded(main).startsWith("javascript:setChatCount("));
        assertEquals(1, SharedPreference.getInt(main, "setChatCount"));
    }

    @Test
    public void badgeComesFromTheServerOnResumeAndFromThePage() throws Exception {
        App.start(null);
        App.waitFor(() -> App.server.devices.containsKey(token));
        // The server-side badge of 7 is broadcast on the next start.
        App.server.devices.get(token).put("badgeCount", 7);
        MainActivity main = App.start(null);
        App.waitFor(() -> lastBadge() == 7);

        // The page's badge_count call broadcasts its count, 2, without another start.
        App.jscall(main, "{\"JS_METHOD\":\"badge_count\",\"count\":2}");
        assertEquals(2, lastBadge());
    }
}

/*
 * Turns incoming Firebase data messages into system notifications. Pushes that ChannelIO
 * recognises are handed to ChannelIO. For other pushes, the title, message, image path, link and
 * badge are read from the data map, and relative paths are resolved against Constants.DOMAIN.
 * NotiManager then shows a picture notification when the image downloads, and a text one
 * otherwise. New tokens go only to ChannelIO.
 */
package kr.co.milaro.apm.mobile;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zoyi.channel.plugin.android.ChannelIO;

import java.util.Map;

import kr.co.milaro.device.Device;
import kr.co.milaro.io.BitmapReader;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        // The token goes only to ChannelIO; registFcmToken is not called from here.
        ChannelIO.initPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages carrying only a notification payload skip all of this and are just logged at
        // the end.
        if (remoteMessage.getData().size() > 0) {


            Log.i(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> getData = remoteMessage.getData();
            
            // 채널톡 
            if (ChannelIO.isChannelPushNotification (getData)) {
                ChannelIO.showPushNotification (this.getApplication(), getData);
            } else {

                String title = getData.get("title");
                String msg = getData.get("message");
                String pushSeq = getData.get("push-seq");
                String bigImgStr = getData.get("attachment-path");
                String LinkUrl = getData.get("link-url");
                boolean android_img_down = false;
                Bitmap bigImg = null;


                if (bigImgStr != null && !bigImgStr.equals("")) {
                    // startsWith("http") also matches "https", so absolute URLs pass unchanged;
                    // "img/a.png" and "/img/a.png" both become Constants.DOMAIN + "/img/a.png".
                    if (!bigImgStr.startsWith("http")) {
                        if (bigImgStr.startsWith("/")) {
                            bigImgStr = Constants.DOMAIN + bigImgStr;
                        } else {
                            bigImgStr = Constants.DOMAIN + "/" + bigImgStr;
                        }
                    }
    
                    // A download failure is logged and leaves the flag false, so the message falls
                    // back to a text notification instead of being dropped.
                    try {
                        bigImg = BitmapReader.urlBitmap(bigImgStr);
                        android_img_down = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "Message data bigImg: " + bigImg);

                // Same resolution as the image path; a null or empty link stays as it is, and
                // NotiManager then adds no link extra.
                if (LinkUrl != null && !LinkUrl.equals("")) {
                    if (!LinkUrl.startsWith("http")) {
                        if (LinkUrl.startsWith("/")) {
                            LinkUrl = Constants.DOMAIN + LinkUrl;
                        } else {
                            LinkUrl = Constants.DOMAIN + "/" + LinkUrl;
                        }
                    }
                }
                Log.i(TAG, "Message data LinkUrl: " + LinkUrl);
    
                // Both checks are needed because urlBitmap could return null without throwing,
                // which would leave the flag true but give no image.
                if (bigImg != null && android_img_down) {
                    NotiManager.sendBigNotification (this, title, msg, bigImg, LinkUrl);
                } else {
                    NotiManager.sendNotification (this, title, msg, LinkUrl);
                }
                // A missing or non-numeric "badge" leaves the icon's badge as it is.
                try {
                    int badge = Integer.parseInt (getData.get("badge"));
                    Device.sendBadge(getBaseContext(), badge);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Messages with a notification payload are only logged here; no notification is built
            // for them in this method.
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}

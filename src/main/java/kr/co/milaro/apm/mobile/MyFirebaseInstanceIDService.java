/*
 * Registers this device's Firebase push token with the server and links it to the signed-in
 * member. onTokenRefresh hands the new token through sendRegistrationToServer to the static
 * registFcmToken. registFcmToken chains asynchronous DeviceApi calls: it asks whether the token is
 * known, registers it if not, then matches it to the member sequence stored under "encMemberSeq".
 * The DeviceApi field is built in onCreate and must exist before a token callback runs.
 */
package kr.co.milaro.apm.mobile;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.co.milaro.api.Api;
import kr.co.milaro.api.DeviceApi;
import kr.co.milaro.api.PushServiceType;
import kr.co.milaro.utils.SharedPreference;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Created in onCreate with the application context, and null until then.
     */
    DeviceApi deviceApi = null;

    public void onCreate() {
        super.onCreate();
        deviceApi = new DeviceApi(getApplicationContext());
    }

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // getToken can return null when no token is ready yet; registFcmToken then does nothing.
        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Registers the token with the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Log.i(TAG, "sendRegistrationToServer token: " + token );
        PushServiceType pushService = PushServiceType.FIREBASE;
        registFcmToken (pushService, token, getApplicationContext(), deviceApi);
    }

    /**
     * Static so any caller holding a Context and a DeviceApi can re-run registration. A null token
     * returns at once without contacting the server.
     */
    public static void registFcmToken(final PushServiceType pushService, final String token, final Context context, final DeviceApi deviceApi) {
        if (token == null) {
            return;
        }
        deviceApi.hasRegistId(pushService, token, new Api.ApiCallback() {
            @Override
            public void result(boolean hasId) {
                if (!hasId) {
                    // The member link waits for this callback, so it follows the registration
                    // whatever result code comes back.
                    deviceApi.sendRegistId(pushService, token, new Api.ApiCallback() {
                        @Override
                        public void result(int result) {
                            Log.e("dev", "2 pushService:" + pushService + ",   token:" + token);
                            String encMemSeq = SharedPreference.getString(context, "encMemberSeq");
                            // Linking is skipped when no member sequence is stored or it is empty.
                            if (encMemSeq != null && !encMemSeq.equals("")) {
                                deviceApi.matchFcmIdWithMemberSeq(pushService, token, encMemSeq, new Api.ApiCallback(){});
                            }
                        }
                    });
                } else {
                    String encMemSeq = SharedPreference.getString(context, "encMemberSeq");
                    if (encMemSeq != null && !encMemSeq.equals("")) {
                        deviceApi.matchFcmIdWithMemberSeq(pushService, token, encMemSeq, new Api.ApiCallback(){});
                    }
                }
            }
        });
    }
}

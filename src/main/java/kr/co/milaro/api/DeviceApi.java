/*
 * Issues the app's device calls and generic HTTP calls through Http, and turns each outcome into
 * an ApiResult for the inherited handler. With dispatch false, the device calls queue the result
 * to the handler's thread through sendMessage; with dispatch true, they run the callback at once
 * on the current thread. getApi, postApi and putApi always dispatch directly. The CSRF token and
 * vendor cookie are static, shared by every instance, and sent with each getApi, postApi and
 * putApi request. On a 401 or 403 with retries left, a retry runnable is parked in
 * MainActivity.g_Runnable and reloadWeb is called; setCSRF and setCookie run that runnable once
 * both values are present.
 */
package kr.co.milaro.api;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.milaro.apm.mobile.Constants;
import kr.co.milaro.apm.mobile.MainActivity;
import kr.co.milaro.http.Http;
import kr.co.milaro.utils.BaseActivity;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceApi extends Api{
    public static final String WEB_CSRF = "WEB_CSRF";
    public static final String WEB_COOKEI = "WEB_COOKEI";
    /**
     * Shared by all instances and threads; null means not received yet. Set by setCSRF and cleared
     * by resetTokenAndCookie.
     */
    public static String mCSRF_TOKEN;
    /**
     * Shared like mCSRF_TOKEN. Set by setCookie and cleared by resetTokenAndCookie.
     */
    public static String mVendorCookie;
    /**
     * Holds the delayed reload armed by resetTokenAndCookie. setCookie and setCSRF cancel it once
     * both values arrive, so the reload does not fire after the parked retry has run.
     */
    public static Timer timer = new Timer();

    /**
     * Instance accessor for a static field, so every DeviceApi returns the same cookie.
     */
    public String getmVendorCookie() {
        return mVendorCookie;
    }

    public String getmCSRF_TOKEN() {
        return mCSRF_TOKEN;
    }

    /**
     * Stores the cookie. If a retry is parked and the token is also present, it cancels the
     * delayed reload, runs the retry on the calling thread, then clears it so it runs once.
     */
    public static void setCookie(String cookie) {
        mVendorCookie = cookie;

        if(MainActivity.g_Runnable != null && isTokenAndCookie()) {
            // Cancelling an already cancelled Timer has no effect, so this is harmless when no
            // reload was armed.
            timer.cancel();
            MainActivity.g_Runnable.run();
            MainActivity.g_Runnable = null;
        }
    }

    /**
     * Same completion rule as setCookie: whichever of the two setters supplies the second value
     * runs the parked retry.
     */
    public static void setCSRF(String token) {
        mCSRF_TOKEN = token;


        if(MainActivity.g_Runnable != null && isTokenAndCookie()) {
            timer.cancel();
            MainActivity.g_Runnable.run();
            MainActivity.g_Runnable = null;
        }
    }

    /**
     * Clears both values. With a retry parked, it schedules MainActivity.reloadWeb after 10 * 1000
     * ms, which is 10 seconds; without one, nothing is scheduled.
     */
    public static void resetTokenAndCookie(){
        mCSRF_TOKEN = null;
        mVendorCookie = null;

        if(MainActivity.g_Runnable != null) {
            // A fresh Timer is needed because a cancelled java.util.Timer rejects new tasks. The
            // one a pending retry armed before is cancelled first.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread, not the UI thread.
                    MainActivity.reloadWeb();
                }
            }, 10 * 1000);
        }
    }

    /**
     * True only when both values are non-null; an empty string still counts as set.
     */
    public static boolean isTokenAndCookie(){
        return mCSRF_TOKEN != null && mVendorCookie != null;
    }

    public DeviceApi(Context context) {
        super(context);
    }

    /**
     * The public overload uses dispatch false, so the result is queued to the handler's thread.
     */
    public void getAppVersion(int versionCode, final ApiCallback apiCallback) {getAppVersion(versionCode, apiCallback, false);}
    /**
     * The String overload gets the body on a reply of any status, and an empty String on network
     * failure. If building the request throws, the boolean overload gets false, so callers need
     * both overloads to see every outcome.
     */
    private void getAppVersion(int versionCode, final ApiCallback apiCallback, final boolean dispatch) {
        final Message message = new Message();
        try {
            final String url = Constants.DOMAIN + "/api/app/version";
            // Example: versionCode 12 gives DOMAIN + /api/app/version?versionCode=12.
            final String q  = url+"?versionCode="+versionCode;
            Http.get(q ,new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult("", apiCallback);
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reads the body whatever the status code. OkHttp's string() also closes the
                    // body.
                    message.obj = new ApiResult(response.body().string(), apiCallback);
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception e) {
            message.obj = new ApiResult(false, apiCallback);
            if(dispatch) {
                handler.dispatchMessage(message);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    public void hasRegistId(final PushServiceType pushType, final String registId, final ApiCallback apiCallback) { hasRegistId(pushType, registId, apiCallback, false); }
    /**
     * Reports true only when the server answers exactly 200. Any other status, a network failure
     * or an exception before sending gives false.
     */
    private void hasRegistId(final PushServiceType pushType, final String registId, final ApiCallback apiCallback, final boolean dispatch) {
        final Message message = new Message();
        try {
            final String url = Constants.DOMAIN + "/api/devices/" + registId;
            // Example: FIREBASE gives ...?deviceOs=A&pushServiceType=F.
            final String q  = url+"?deviceOs=A&pushServiceType="+pushType.getServiceType();
            Http.get(q ,new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult(false, apiCallback);
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    message.obj = new ApiResult((response.code() == 200), apiCallback);
                    // Only the status is used, so the response is closed unread to release the
                    // connection.
                    response.close();
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception e) {
            message.obj = new ApiResult(false, apiCallback);
            if(dispatch) {
                handler.dispatchMessage(message);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    public void refreshBadge(final PushServiceType pushType, final String registId, final ApiCallback apiCallback) { refreshBadge(pushType, registId, apiCallback, false); }
    /**
     * The result is the body String for any reply, an empty String on network failure, and false
     * if setup throws.
     */
    private void refreshBadge(final PushServiceType pushType, final String registId, final ApiCallback apiCallback, final boolean dispatch) {
        final Message message = new Message();
        try {
            final String url = Constants.DOMAIN + "/api/devices/" + registId + "/badges";
            final String q  = url+"?deviceOs=A&pushServiceType="+pushType.getServiceType();
            Http.get(q ,new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult("", apiCallback);
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    message.obj = new ApiResult(response.body().string(), apiCallback);
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }
            });

        } catch (Exception e) {
            message.obj = new ApiResult(false, apiCallback);
            if(dispatch) {
                handler.dispatchMessage(message);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Posts a fixed JSON sample to a fixed host and reports to no callback. Failures are ignored,
     * and the response is closed to free the connection.
     */
    public void sendTest(final boolean isEncode) {
        final Message message = new Message();
        try {
            String url = "http://apm.example:8080/goods/registers";
            final String json = "{\n" +
                    "\t\"titles\": [{\n" +
                    "\t\t\"title\": \"테스트\",\n" +
                    "\t\t\"language\": \"zh\",\n" +
                    "\t\t\"contents\": \"3333333333333333333333333333\"\n" +
                    "\t}]\n" +
                    "}";
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Http.post(url, body, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Queues the result to the handler's thread and sends push as false.
     */
    public void sendRegistId(final PushServiceType pushType, final String registId, final ApiCallback apiCallback) {
        sendRegistId(pushType, registId, apiCallback, false, false);
    }

    /**
     * Registers the device. The int overload gets the HTTP status, or 0 on network failure or when
     * building the JSON body throws. This overload is public, so callers can choose dispatch and
     * push.
     */
    public void sendRegistId(final PushServiceType pushType, final String registId, final ApiCallback apiCallback, final boolean dispatch, final boolean isPush) {
        final Message message = new Message();
        // Read before the try. A locale with no country gives an empty languageCode.
        final String country = Locale.getDefault().getCountry();
        try {
            final String url = Constants.DOMAIN + "/api/devices";
            final JSONObject jObj = new JSONObject();
            jObj.put("deviceOs", "A");
            jObj.put("pushServiceType", pushType.getServiceType());
            jObj.put("registrationId", registId);
            // Korea maps to ko; any other country code is sent unchanged, so US stays US.
            jObj.put("languageCode", "KR".equals(country) ? "ko" : country);
            jObj.put("push", isPush);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jObj.toString());
            Http.post(url, body, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult(0, apiCallback);
                    if (dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status, 2xx or not, is passed as the int result.
                    message.obj = new ApiResult(response.code(), apiCallback);
                    response.close();
                    if (dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }
            });

        } catch (Exception e) {
            message.obj = new ApiResult(0, apiCallback);
            if (dispatch) {
                handler.dispatchMessage(message);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    public void matchFcmIdWithMemberSeq(final PushServiceType pushType, final String registId, final String generalSecurity, final ApiCallback apiCallback) { matchFcmIdWithMemberSeq(pushType, registId, generalSecurity, apiCallback, false); }
    /**
     * Links the registration id with generalSecurity through a PUT to /api/devices/{registId}. The
     * result is the HTTP status, or 0 on failure or a setup exception.
     */
    private void matchFcmIdWithMemberSeq(final PushServiceType pushType, final String registId, final String generalSecurity, final ApiCallback apiCallback, final boolean dispatch) {
        final Message message = new Message();
        try {
            final JSONObject jObj = new JSONObject();
            jObj.put("registrationId", registId);
            jObj.put("generalSecurity", generalSecurity);
            jObj.put("deviceOs", "A");
            jObj.put("pushServiceType", pushType.getServiceType());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jObj.toString());
            final String url = Constants.DOMAIN + "/api/devices/" + registId;
            Http.put(url, body, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult(0, apiCallback);
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    message.obj = new ApiResult(response.code(), apiCallback);
                    response.close();
                    if(dispatch) {
                        handler.dispatchMessage(message);
                    } else {
                        handler.sendMessage(message);
                    }
                }
            });

        } catch (Exception e) {
            message.obj = new ApiResult(0, apiCallback);
            if(dispatch) {
                handler.dispatchMessage(message);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Toggles the loading indicator only when the context is a BaseActivity. It posts to the UI
     * thread because callers invoke it from HTTP callback threads. A null context is skipped, and
     * any other context is only logged.
     */
    void setLoading(final boolean isShow){
        if ((mContext) instanceof BaseActivity){
            (( Activity ) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isShow)
                        (( BaseActivity ) mContext).showLoading();
                    else
                        (( BaseActivity ) mContext).hideLoading();
                }
            });
        } else if ( mContext != null ){
            Log.e("pyw", "setLoading mContext : " + mContext.getClass().toString() );
        }
    }

    /**
     * Shows the loading indicator by default.
     */
    public void getApi(final String url, final ApiCallback apiCallback, final int count) {
        getApi(url, apiCallback, count, true);
    }

    /**
     * count is the number of auth retries left. Each 401 or 403 with count above 0 parks a retry
     * with count - 1, so count 1 allows two attempts, and a second 401 is delivered as int 401.
     * Results are dispatched directly on the okhttp3 callback thread, not through the handler's
     * queue.
     */
    public void getApi(final String url, final ApiCallback apiCallback, final int count, final boolean isLoading) {
        final Message message = new Message();

        Log.e("pyw", "mVendorCookie set : " + (mVendorCookie != null));
        Log.e("pyw", "mCSRF_TOKEN set : " + (mCSRF_TOKEN != null));
        Log.e("pyw", "sendGetTest url : " + Constants.DOMAIN + url);
        if ( isLoading ){
            setLoading( true );
        }

        try {
            // Token and cookie are read now, so a later reset affects only later requests.
            Http.get(Constants.DOMAIN + url, mCSRF_TOKEN, mVendorCookie, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult(0, apiCallback);
                    handler.dispatchMessage(message);
                    if (isLoading) {
                        setLoading(false);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int responseCode = response.code();

                    Log.e("pyw", "getApi onResponse : " + response.code());
                    // Integer division accepts any 2xx: 204 / 100 = 2 counts as success, while 304
                    // / 100 = 3 does not.
                    if (response.code() / 100 == 2) {
                        // Success always goes through the String overload, even when the body is
                        // empty.
                        message.obj = new ApiResult(response.body().string(), apiCallback);
                        sendMsg();
                    } else {
                        final int code = response.code();
                        // Closed before branching, because every non-2xx path needs only the
                        // status.
                        response.close();
                        if (count > 0) {
                            switch (code) {
                                case 401:
                                case 403:
                                    // Replaces any retry already parked by another request, so
                                    // only the latest one runs when token and cookie arrive.
                                    MainActivity.g_Runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The retry keeps the same url, callback and loading
                                            // choice, with one fewer attempt.
                                            getApi(url, apiCallback, count - 1, isLoading);
                                        }
                                    };
                                    // reload the web page to refresh token and cookie, then retry
                                    MainActivity.reloadWeb();
                                    break;
                                // Other statuses, such as 404 or 500, are delivered as the int
                                // code without a retry.
                                default:
                                    message.obj = new ApiResult(code, apiCallback);
                                    sendMsg();
                                    break;
                            }
                        } else {
                            message.obj = new ApiResult(code, apiCallback);
                            sendMsg();
                        }
                    }
                    // Runs after every response path, including a parked retry. The retry shows
                    // the indicator again when it starts.
                    if (isLoading) {
                        setLoading(false);
                    }
                }

                // Every path on this callback delivers through the same synchronous dispatch.
                void sendMsg() {
                    handler.dispatchMessage(message);
                }
            });
        } catch (Exception e) {
            // Reached if building or enqueueing the request throws. The result is int 0, the same
            // as a network failure.
            message.obj = new ApiResult(0, apiCallback);
            handler.dispatchMessage(message);
            if (isLoading) {
                setLoading(false);
            }
        }
    }

    /**
     * Same flow as getApi, but it always shows the loading indicator. The JSON body is sent with
     * the stored token and cookie; a null json throws inside the try and is reported as 0.
     */
    public void postApi(final String url, final String json, final ApiCallback apiCallback, final int count) {
        final Message message = new Message();
        Log.e("pyw", "postApi url : " + Constants.DOMAIN + url);
        Log.e("pyw", "mCSRF_TOKEN set " + (mCSRF_TOKEN != null) +", mVendorCookie set "+ (mVendorCookie != null) );
        setLoading(true);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            Http.post(Constants.DOMAIN + url, body, mCSRF_TOKEN, mVendorCookie, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("pyw", "Connect Server Error is " + e.toString());
                    message.obj = new ApiResult(0, apiCallback);
                    handler.dispatchMessage(message);
                    setLoading(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Same 2xx test as getApi: status / 100 == 2.
                    if (response.code() / 100 == 2) {
                        message.obj = new ApiResult(response.body().string(), apiCallback);
                        sendMsg();
                    } else {
                        final int code = response.code();
                        response.close();
                        if (count > 0) {
                            switch (code) {
                                case 401:
                                case 403:
                                    // The retry resends the same json with count - 1 once setCSRF
                                    // and setCookie have both supplied values.
                                    MainActivity.g_Runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            postApi(url, json, apiCallback, count - 1);//요청을 다시 시도한다
                                        }
                                    };
                                    MainActivity.reloadWeb();
                                    break;
                                default:
                                    message.obj = new ApiResult(code, apiCallback);
                                    sendMsg();
                                    break;
                            }
                        } else {
                            message.obj = new ApiResult(code, apiCallback);
                            sendMsg();
                        }
                    }
                    // Hidden after every response, including one that parked a retry.
                    setLoading(false);
                }

                void sendMsg() {
                    handler.dispatchMessage(message);
                }
            });
        } catch (Exception e) {
            message.obj = new ApiResult(0, apiCallback);
            handler.dispatchMessage(message);
            setLoading(false);
        }
    }

    /**
     * Same flow as postApi, using PUT. The callback gets the body String on 2xx, the int status
     * otherwise, and int 0 on network failure or a setup exception.
     */
    public void putApi(final String url, final String json, final ApiCallback apiCallback, final int count) {
        final Message message = new Message();
        Log.e("pyw", "put Api url : " + Constants.DOMAIN + url);
        setLoading(true);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            Http.put(Constants.DOMAIN + url, body, mCSRF_TOKEN, mVendorCookie, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.obj = new ApiResult(0, apiCallback);
                    Log.e("pyw", "-666 IOException " + e.toString());
                    handler.dispatchMessage(message);
                    setLoading(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.e("pyw", "response.code() : " + response.code());
                    int responseCode = response.code();

                    if ((responseCode / 100) == 2) {//Success
                        message.obj = new ApiResult(response.body().string(), apiCallback);
                        sendMsg();
                    } else {
                        final int code = response.code();
                        response.close();
                        if (count > 0) {
                            switch (code) {
                                case 401:
                                case 403:
                                    // Parks a PUT retry with count - 1; setCSRF or setCookie runs
                                    // it later.
                                    MainActivity.g_Runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            putApi(url, json, apiCallback, count - 1);//요청을 다시 시도한다
                                        }
                                    };
                                    MainActivity.reloadWeb();
                                    break;
                                default:
                                    message.obj = new ApiResult(code, apiCallback);
                                    sendMsg();
                                    break;
                            }
                        } else {
                            message.obj = new ApiResult(code, apiCallback);
                            sendMsg();
                        }
                    }
                    setLoading(false);
                }

                void sendMsg() {
                    handler.dispatchMessage(message);
                }
            });
        } catch (Exception e) {
            // A setup failure, such as a null json, reports int 0 and hides the indicator.
            message.obj = new ApiResult(0, apiCallback);
            handler.dispatchMessage(message);
            setLoading(false);
        }
    }
}

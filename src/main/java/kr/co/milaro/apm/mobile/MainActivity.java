/*
 * Hosts the shop's web pages in one WebView and connects them to native features: payment and bank
 * apps, fingerprint login, push registration, the ChannelIO messenger, and image picking and
 * upload. Page script calls AndroidBridge.jscall with a JSON object whose JS_METHOD field picks an
 * action. The activity answers by loading javascript: URLs back into the page. After each page
 * load, the WebView's session cookie and the page's _csrf meta value are copied into DeviceApi,
 * and the multipart upload later sends both. Images picked natively are recorded in
 * selectedImagePaths and shown as thumbnails by ApiImageLoad; ApiFileUpload uploads them only when
 * the page asks with temp_image_save.
 */
package kr.co.milaro.apm.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zoyi.channel.plugin.android.ChannelIO;
import com.zoyi.channel.plugin.android.ChannelPluginListener;
import com.zoyi.channel.plugin.android.ChannelPluginSettings;
import com.zoyi.channel.plugin.android.Profile;
import com.zoyi.channel.plugin.android.model.etc.PushEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kr.co.milaro.api.Api;
import kr.co.milaro.api.DeviceApi;
import kr.co.milaro.api.PushServiceType;
import kr.co.milaro.apm.mobile.SelectImages.ExifUtils;
import kr.co.milaro.apm.mobile.SelectImages.PhotoMultiSelectListActivity;
import kr.co.milaro.device.Device;
import kr.co.milaro.utils.Alert;
import kr.co.milaro.utils.ApmApi;
import kr.co.milaro.utils.BaseActivity;
import kr.co.milaro.utils.FingerPrintUtil;
import kr.co.milaro.utils.RealPathUtil;
import kr.co.milaro.utils.SharedPreference;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChannelPluginListener so the chat plugin reports badge counts and push events to this
 * activity. Most state lives in instance fields shared by the WebView callbacks, the JavaScript
 * bridge and onActivityResult, so the order in which those callbacks fire decides what each one
 * sees.
 */
public class MainActivity extends BaseActivity implements ChannelPluginListener {


    /**
     * Static so callers that hold no activity reference can use it. It clears the token and cookie
     * kept in DeviceApi, then reloads on the UI thread. The reloaded page's onPageFinished and
     * getcsrf fill both values again. It depends on the static webView that onCreate assigns.
     */
    public static void reloadWeb() {
        DeviceApi.resetTokenAndCookie();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    /**
     * Builds base64 JPEG thumbnails for every path in filePaths off the main thread, then passes a
     * JSON-shaped string to callJavascript so the page can show previews. Nothing is uploaded
     * here; the upload happens later in ApiFileUpload, when the page sends temp_image_save.
     */
    private class ApiImageLoad extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task is started from onActivityResult on the main thread, so the progress bar
            // can be touched directly here; the page's own loading overlay is shown through
            // appLoading('show').
            progress.setVisibility(View.VISIBLE);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:appLoading('show');");
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progress.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONArray jsonArray = new JSONArray();
            // The result is assembled by hand. The first ten entries form one bracketed array,
            // every later entry goes into a second one, and "][" sits between the two. For 12
            // files, tot is 10 just before the eleventh, giving [e1,...,e10][e11,e12];
            // callJavascript later splits at that "][". The length > 5 test only keeps a comma off
            // the very first entry, because the string is then just "[".
            String imgList = "[";
            int tot = 0;
            for (String s : filePaths) {
                if (tot == 10) {
                    imgList += "][";
                } else if (imgList.length() > 5) {
                    imgList += ",";
                }
                // The thumbnail is decoded from the path with any query removed, while orgName
                // below keeps the full string s so the page can send it back unchanged in
                // temp_image_save.
                int idx = s.indexOf("?");
                String fileOne = s;
                if (idx > 0) {
                    fileOne = s.substring(0, idx);
                }
                Log.e("pyw", "filePath = " + fileOne);
                // Every entry carries the same fixed seq, fileName, path and category values; only
                // orgName and the base64 thumbnail differ from one entry to the next.
                String fn = "temp_12353698325594472.jpg";
                String path = "temp/202004";
                String category = "temp";
                imgList += "{\"seq\":\"000000\", \"fileName\":\"" + fn + "\", \"path\":\"" + path + "\", \"category\":\"" + category + "\", \"orgName\":\"" + s + "\", \"pathAndName\":\"data:image/jpg;base64," + getImageThumbnil(fileOne) + "\"}";
                tot++;
                // Percent of files finished. For example, 3 files give 33, 66 and 100. Casting to
                // float first keeps 1/3 from truncating to 0 in integer division.
                publishProgress((int) ((tot / (float) filePaths.length) * 100));
            }
            imgList += "]";
            return imgList;
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread. The progress bar is hidden here, and the page
            // overlay is hidden through a posted appLoading('hide').
            progress.setVisibility(View.GONE);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:appLoading('hide');");
                }
            });
            Log.e("pyw", "result ==>>>>>> " + s);
            // Hands the whole string to callJavascript, which sends each bracketed batch to the
            // page's setImage function in turn.
            callJavascript(s);

        }
    }

    public static Runnable g_Runnable;

    /**
     * Posts every path in filePaths to DOMAIN + "/files-multiple" as one multipart request
     * carrying the CSRF token and session cookie that DeviceApi took from the WebView.
     * doInBackground returns either the server's records re-serialised with orgName added, or a
     * string starting with "err responseCode"; onPostExecute uses that prefix to pick the page
     * callback.
     */
    private class ApiFileUpload extends AsyncTask<String, Integer, String> {

        /**
         * HTTP status of this attempt. It stays 0 when the request fails before a status is read.
         * onPostExecute checks it for 401 and 403.
         */
        int resultCode = 0;

        @Override
        protected void onPreExecute() {
            Log.e("pyw", "  method.equals ApiFileUpload");
            // jscall runs execute on the WebView's JavaScript bridge thread, and onPreExecute runs
            // on whichever thread calls execute. The view changes are therefore pushed to the UI
            // thread explicitly.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.VISIBLE);
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:appLoading('show');");
                        }
                    });
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e("pyw", "  method.equals ApiFileUpload2");
            try {
                // The connection is built by hand rather than through the WebView, so the session
                // only carries over through the two headers set below.
                URL url = new URL(Constants.DOMAIN + "/files-multiple");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                Log.e("pyw", "Cookie and CSRF token set for upload");
                connection.setRequestProperty("Accept", "application/json; charset=UTF-8");
                // The boundary text ^-----^ must match the "--^-----^" separator written before
                // each part and the closing "--^-----^--" written after the loop; changing one
                // means changing all three.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=^-----^");
                // Both values come from DeviceApi: the token from getcsrf and the cookie from the
                // cookie copying in shouldOverrideUrlLoading and onPageFinished. They are empty
                // until a page on the site has finished loading at least once.
                connection.setRequestProperty("X-CSRF-TOKEN", deviceApi.getmCSRF_TOKEN());
                connection.setRequestProperty("Cookie", deviceApi.getmVendorCookie());
                connection.setRequestMethod("POST");

                connection.setDoInput(true);

                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // Connect and read each allow up to 60 seconds, because a batch of images can take
                // a while to transfer and process.
                connection.setReadTimeout(1000 * 60);
                connection.setConnectTimeout(1000 * 60);



                OutputStream os = connection.getOutputStream();
                // Part headers go through this UTF-8 writer, while file bytes go straight to os.
                // The writer is flushed before each raw write so every header reaches the stream
                // ahead of the data it describes.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
                int finished = 0;
                for (String f : filePaths) {
                    Log.e("pyw", "path = " + f);

                    // Paths can carry a "?..." suffix from the picker; it is cut off so that File
                    // points at the real file on disk.
                    int idx = f.indexOf("?");
                    if (idx > 0) {
                        f = f.substring(0, idx);
                    }
                    File file = new File(f);
                    writer.append("\r\n").append("--^-----^").append("\r\n");
                    writer.append("Content-Disposition: form-data; name=\"files\"; filename=\"" + (file.getName()) + "\"").append("\r\n");
                    // The content type is guessed from the file name's extension; for example,
                    // "a.jpg" gives image/jpeg.
                    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName())).append("\r\n");
                    writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                    writer.append("\r\n");
                    writer.flush();

                    // mSmall is false until image_upload_click runs and defaults to true once it
                    // does. When true, each image is re-encoded toward imageSizeMbyte megabytes
                    // instead of being sent as stored.
                    if (!mSmall) {
                        try (FileInputStream inputStream = new FileInputStream(file)) {
                            // The buffer is sized to the whole file, so one read usually moves
                            // everything; the loop still repeats until read returns -1, in case a
                            // read returns fewer bytes.
                            byte[] buffer = new byte[(int) file.length()];
                            int bytesRead = -1;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                        }
                    } else {
                        // Decodes, rotates according to EXIF and re-compresses the image until its
                        // JPEG size falls near the limit; see getByteImageFileResizing for the
                        // search.
                        byte[] imgByteRes = getByteImageFileResizing(f, imageSizeMbyte);
                        os.write(imgByteRes);
                    }

                    finished++;
                    // Progress counts whole files sent, e.g. 2 of 4 files gives 50.
                    publishProgress((int) ((finished / (float) filePaths.length) * 100));
                }
                // os is flushed before the writer appends, so the last file's bytes come before
                // the trailing CRLF and the closing boundary. Closing the writer ends the body,
                // and getResponseCode then sends the request and reads the status.
                os.flush();
                writer.append("\r\n");
                writer.flush();

                writer.append("--^-----^--").append("\r\n");
                writer.close();
                int responseCode = connection.getResponseCode();
                resultCode = responseCode;
                // Only 200 and 201 count as success; any other status becomes the error string
                // returned further down.
                if (responseCode == 200 || responseCode == 201) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    // Rebuilds the response array as text. Every value is read with getString, so
                    // numbers become quoted strings, and the i-th object gets the i-th filePaths
                    // entry as orgName. For example, a response [{"seq":5}] with path /a.jpg
                    // becomes [{"seq":"5","orgName":"/a.jpg"}].
                    String imgList = "[";

                    try {
                        JSONArray jsonArray = new JSONArray(sb.toString());
                        for(int i=0; i<jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            imgList += (i>0? ",{":"{");
                            Iterator<String> key = json.keys();
                            while (key.hasNext()) {
                                String k = key.next();
                                String value = json.getString(k);
                                imgList += "\"" + k + "\":\"" + value + "\",";
                            }
                            imgList += "\"orgName\":\""+filePaths[i]+"\"}";
                        }
                        imgList += "]";
                        return imgList;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // When the body is not a JSON array, the raw body text is passed to the page
                    // unchanged.
                    return sb.toString();
                }
                // Non-success statuses come back as, for example, "err responseCode : 500";
                // onPostExecute later strips the prefix and hands "500" to the page.
                return "err responseCode : " + responseCode;

            } catch (ConnectException e) {
                Log.e("MainActivity", "ConnectException");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception, including a failed connect; the "-" tells the page that
            // no status was received.
            return "err responseCode : -";
        }

        @Override
        protected void onPostExecute(final String s) {
            progress.setVisibility(View.GONE);
            Log.e("pyw", "result ==>>>>>> " + s);
            // The outcome is told apart only by the "err responseCode" prefix, so a success body
            // must never contain that text.
            if (s.indexOf("err responseCode") > -1) {
                // On 401 or 403, a Runnable that restarts the upload with the current filePaths is
                // stored in the public static g_Runnable rather than run here. reloadWeb then
                // resets the session values and reloads the page so that a new cookie and token
                // are collected.
                if(resultCode ==401 || resultCode == 403){
                    g_Runnable = new Runnable(){
                        @Override
                        public void run() {
                            ApiFileUpload apiFileUpload = new ApiFileUpload();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                apiFileUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                apiFileUpload.execute();
                            }
                        }
                    };
                    reloadWeb();
                    return;
                }
                // For other failures, the page's errorFun receives only the status part, e.g.
                // "500" or "-", and its loading overlay is hidden in the same script.
                Log.e(getApplication().getPackageName(), ">> " + s);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + JsImageFuncNames.jsErrorFun + "('" + s.replace("err responseCode : ", "") + "'); appLoading('hide')");
                    }
                });
            } else {
                // On success, apm_jg_ temp images in storage are deleted first. The result array
                // is then passed as a literal argument to the page's saveData function.
                clearCache();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + JsImageFuncNames.jsSaveDataFunc + "(" + s + ");");
                    }
                });
            }


        }
    }

    private static final String TAG = "MainActivity";
    /**
     * Set once in initWebViewSetting. It is true only on API 23 and above when FingerPrintUtil
     * reports both hardware and a passcode. login_finish reads it to decide whether to offer
     * fingerprint registration.
     */
    private static Boolean IS_FINGER;
    /**
     * Static so that reloadWeb and other static code can reach the activity's single WebView; each
     * onCreate overwrites it.
     */
    private static WebView webView;
    private ProgressBar progress;
    String filePath;
    ApmApi mApmApi;

    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7;
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 8;


    /**
     * Store links opened when the card app or the bank-transfer app is missing; MERCHANT_URL is
     * the page reloaded when either install dialog is declined or a bank-transfer result fails.
     */
    final String ISP_LINK = "market://details?id=kvp.jjy.MispAndroid320";
    final String KFTC_LINK = "market://details?id=com.kftc.bankpay.android";
    final String MERCHANT_URL = Constants.DOMAIN;
    /**
     * NICE_BANK_URL and BANK_TID are filled by makeBankPayData before the bank app starts, and
     * read when its result comes back with code "000".
     */
    private String NICE_BANK_URL = "";
    /**
     * URLs that start with this scheme prefix have it stripped, and the remainder is loaded in the
     * WebView.
     */
    private String WAP_URL = "apmnicepay://";
    private String BANK_TID = "";


    DeviceApi deviceApi = null;

    private RelativeLayout logoView;

    /**
     * Time of the last back press that showed the exit toast. onBackPressed and the back_click
     * bridge action share it, so a press of either kind counts toward the two-second double press.
     */
    long backKeyPressedTime = 0;

    /**
     * Set after a navigation whose URL contains "?lang="; the next navigation request then goes
     * back in history instead.
     */
    boolean isWebBack = false;

    public MainActivity() {
    }

    // 외부 저장소의 임시 이미지(apm_jg_) 파일 삭제
    private void clearCache() {
        // Uses the external storage root when it is mounted, otherwise the data directory. It then
        // deletes the temp images named with apm_jg_ that sit directly in that folder.
        File storage;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storage = Environment.getExternalStorageDirectory();
        } else {
            storage = Environment.getDataDirectory();
        }
        if (storage != null && !storage.isFile()) {
            clearSubCacheFiles(storage);
        }
    }

    /**
     * Checks only plain files directly inside dir and never descends into subfolders. The
     * listFiles guard covers folders that cannot be listed, which return null.
     */
    private void clearSubCacheFiles(File dir) {
        if (dir != null && !dir.isFile() && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    Log.e("pyw", "storage.getName() " + file.getPath());
                    if (file.exists() && file.getName().contains("apm_jg_")) {
                        Log.e("pyw", "storage jg_ clear ");
                        file.delete();
                        final String cacheFilePath = file.getPath();
                        // 삭제된 파일을 미디어 스캐너에 알림
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://" + cacheFilePath)));
                            }
                        }, 200);
                    }
                }
            }
        }
    }

    // 미디어 저장소에서 임시 이미지(apm_jg) 항목 삭제
    void clearScan() {
        // Queries MediaStore images whose display name contains apm_jg and deletes each matching
        // row through its content URI, built from the row's _id.
        Log.e("pyw", "storage 1: " + mCxt.getCacheDir());
        String[] projection = {"_id", "title", "_data", "_display_name"};
        Cursor cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_display_name like  '%apm_jg%'", null, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                Log.e("pyw", ">>>> " + cursor.getString(cursor.getColumnIndex("_display_name")) + "  " + id + " " + data);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                mCxt.getContentResolver().delete(uri, null, null);
            } while (cursor.moveToNext());
            // The cursor is closed on both paths, after the delete loop or when nothing matched.
            cursor.close();
            return;
        }
        Log.e("pyw", "cursor == null");
        if (cursor != null) {
            cursor.close();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. Cookies are cleared and the API, chat and push helpers are set
        // up first. The views are then bound, the WebView is configured, and the home page loads
        // last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;


        // Session cookies are dropped at each launch so every run starts without the previous
        // WebView session; signing in again is left to the page's app_start flow. Versions below
        // 21 also need CookieSyncManager created before CookieManager is used.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // V21 미만 버전 처리
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeSessionCookie();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(null);
        }

        // deviceApi must exist before any page finishes loading, because the WebView callbacks
        // store the session cookie and CSRF token in it.
        deviceApi = new DeviceApi(this);

        // The plugin is initialised and given this activity as listener before ChannelInit boots
        // it further down.
        ChannelIO.initialize(getApplication());
        ChannelIO.handlePushNotification(this);
        ChannelIO.setChannelPluginListener(this);

        PushServiceType pushService = PushServiceType.FIREBASE;
        // The Firebase token may not be ready yet, for example on a first launch; registration is
        // then skipped until login_finish or a later launch finds one.
        final String finalToken = FirebaseInstanceId.getInstance().getToken();
        if (finalToken != null && !finalToken.equals(""))
            MyFirebaseInstanceIDService.registFcmToken(pushService, finalToken, getBaseContext(), new DeviceApi(getBaseContext()));


        // Lets this thread do disk and network work without StrictMode penalties, which the upload
        // and file helpers run into when called from the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The views must be bound before initWebViewSetting, which configures webView and whose
        // callbacks use progress and logoView.
        progress = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        logoView = findViewById(R.id.logoView);

        initWebViewSetting();
        ChannelInit();

        logoView.setVisibility(View.GONE);

        initPage();

        // The push consent prompt appears only when the locale's country is KR and isPushEvent is
        // not true. Declining stores false, which this check treats the same as never asked, so
        // the prompt returns on each launch until it is accepted.
        boolean pushEn = SharedPreference.getBoolean(getBaseContext(), "isPushEvent");
        if("KR".equals(Locale.getDefault().getCountry()) && !pushEn){
        // A missing token skips only the prompt; everything above has already run.
        if(finalToken == null){
            return;
        }
            ApmApi.AlertYN(mContext, "해당기기로 이벤트, 상품할인 등의 정보(푸시 서비스)를 전송하려고 합니다.", new Runnable() {
                @Override
                public void run() {
                    // Records when consent was given, formatted as yyyy/MM/dd HH:mm:ss, before the
                    // registration request is sent.
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String time = sdfNow.format(date);
                    SharedPreference.put(getBaseContext(), "push_accept_date", time);
                    // The callback marks consent as given whatever err it receives, so a failed
                    // registration still stops the prompt from showing again.
                    deviceApi.sendRegistId(pushService, finalToken, new Api.ApiCallback() {
                        @Override
                        public void result(int err) {
                            SharedPreference.put(getBaseContext(), "isPushEvent", true);
                        }
                    },false, true);

                }
            }, new Runnable() {
                @Override
                public void run() {
                    SharedPreference.put(getBaseContext(), "isPushEvent", false);
                }
            }).show();

        }
    }




    @Override
    public void onChangeBadge(int count) {
        Log.e("pyw", "onChangeBadge count : " + count);
        SharedPreference.put(mContext, "setChatCount",count);
        setChatCount(count);
    }

    @Override
    public void onChangeProfile(String key, Object value) {

    }

    /**
     * Replays the last badge count stored by onChangeBadge; app_start calls this once the page is
     * ready to receive it.
     */
    public void setChatCount(){
        int cnt = SharedPreference.getInt(mContext,"setChatCount");
        setChatCount(cnt);
    }

    /**
     * Posts through webView because the plugin and the JavaScript bridge can call this off the UI
     * thread; the page's own setChatCount function shows the number.
     */
    public void setChatCount(final int count) {
        Log.e("pyw", "setChatCount count : " + count);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:setChatCount(" + count + ")");
            }
        });
    }

    @Override
    public boolean onClickChatLink(String url) {
        return false;
    }

    @Override
    public void willShowMessenger() {
    }

    @Override
    public void willHideMessenger() {
    }

    @Override
    public void onReceivePush(PushEvent pushEvent) {
        Log.e("pyw", "onReceivePush : " + pushEvent.getMessage());
    }


    /**
     * Runs from onResume. It sends the push token to the server, reads content.badgeCount from the
     * JSON reply and sets the launcher badge with it. Nothing happens without a token, and a reply
     * in another shape only logs a JSONException.
     */
    private void refreshBadge() {
        String token = FirebaseInstanceId.getInstance().getToken();
        PushServiceType pushService = PushServiceType.FIREBASE;
        if (token != null && !token.equals("")) {
            DeviceApi deviceApi = new DeviceApi(getBaseContext());
            deviceApi.refreshBadge(pushService, token, new Api.ApiCallback() {
                @Override
                public void result(String response) {
                    try {
                        JSONObject res = new JSONObject(response);
                        JSONObject jsonObject = res.getJSONObject("content");
                        int badgeCount = jsonObject.getInt("badgeCount");
                        Log.e("pyw", "    refreshBadge badgeCount:" + response);
                        Device.sendBadge(getBaseContext(), badgeCount);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * The link is kept in shared preferences, not as an intent extra. app_start reads it once the
     * page has loaded, opens it and clears it.
     */
    public static Intent newIntent(Activity activity, String linkurl) {
        Intent intent = new Intent(activity, MainActivity.class);
        SharedPreference.put(activity.getApplicationContext(), "link-url",linkurl);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initPage();
    }

    /**
     * Every entry point starts at the site root in Constants.DOMAIN.
     */
    private void initPage() {
        goPage(Constants.DOMAIN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On versions below 21, cookie syncing is tied to the activity being in the foreground:
        // started here and stopped in onPause.
        GlobalApplication.AppStatus status = GlobalApplication.getGlobalApplicationContext().getAppStatus();


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // V21 미만 버전 처리
            CookieSyncManager.getInstance().startSync();
        }
        // The launcher badge is refreshed from the server each time the activity comes to the
        // front.
        refreshBadge();
    }


    /**
     * Cancels every notification this app has posted, but only on API 23 and above.
     */
    private void resetBadgeCounterOfPushMessages() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // V21 미만 버전 처리
            CookieSyncManager.getInstance().stopSync();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Without a loaded page, back needs two presses within two seconds to leave. For example, a
     * first press at t=0 shows the toast and a second press before t=2000 ms closes the activity.
     * With a page loaded, back never closes the activity.
     */
    @Override
    public void onBackPressed() {

        if (webView == null || webView.getUrl() == null) {

            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis();
                Toast.makeText(mContext, "연속 터치시 앱이 종료됩니다.", Toast.LENGTH_LONG).show();
                return;
            }

            if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                super.onBackPressed();
                return;
            }

            return;
        }

        if (webView.getUrl().indexOf(Constants.HOST) > 0) {
            webView.loadUrl("javascript:androidHistoryBack()");
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }



    // URL 접속
    public void goPage(String url) {
        // Loads the URL in the single shared WebView; callers on other threads go through
        // webView.post first.
        webView.loadUrl(url);
    }

    /**
     * Configures the WebView before any page loads. The settings are applied first, then the
     * apmBridge object and both clients are attached, and the user agent is tagged last, once
     * fingerprint support is known.
     */
    private void initWebViewSetting() {

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support makes the WebView call onCreateWindow below for pages that open
        // new windows.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDomStorageEnabled(true);

        Log.e("pyw", "initWebViewSetting");
        webView.setHorizontalScrollBarEnabled(false);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and above: HTTPS pages may load HTTP content, and cookies from other sites
            // are accepted, so embedded payment pages keep their own sessions.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        // Page script reaches AndroidBridge as window.apmBridge, for example through
        // window.apmBridge.jscall(json) and the getcsrf call injected in onPageFinished.
        webView.addJavascriptInterface(new AndroidBridge( this ), "apmBridge");
        webView.setWebChromeClient(new WebChromeClient() {

            // These overloads carry no @Override because older WebView versions look them up by
            // name, so their signatures must stay as they are. The one-argument form opens the
            // picker directly; the others go through imageChooser and its permission check.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);
                startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                imageChooser();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser (WebView webView,ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams){
                System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");

                // Callback 초기화 (중요!)
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = filePathCallback;
                imageChooser();

                // Returning true tells the WebView that the app owns the chooser and will answer
                // mFilePathCallback.
                return true;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Feeds page load progress, from 0 to 100, into the same bar the upload tasks use.
                progress.setProgress(newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // create WebView
                final WebView newWebView = new WebView(mContext);
                System.out.println("onCreateWindow  11 : " + resultMsg.obj.toString());

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);

                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                final Alert alert = Alert.alert(mContext, getString(R.string.title_notify), message);
                alert.setOnAlertClickListener(new Alert.OnAlertClickListener() {
                    @Override
                    public void click(Alert.ButtonType type) {
                        result.confirm();
                    }
                });
                alert.show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {
                Alert alert = Alert.alert(mContext, getString(R.string.title_notify), message);
                alert.setPositive(getString(R.string.button_ok));
                alert.setNegative(getString(R.string.button_cancel));
                alert.setCancelable(false);

                alert.setOnAlertClickListener(new Alert.OnAlertClickListener() {
                    @Override
                    public void click(Alert.ButtonType type) {
                        if (type == Alert.ButtonType.POSITIVE) {
                            result.confirm();
                        } else if (type == Alert.ButtonType.NEGATIVE) {
                            result.cancel();
                        } else {
                            result.cancel();
                        }
                    }
                });

                alert.show();
                return true;
            }

        });

        // Routes navigation to external apps or the store and copies the session cookie into
        // DeviceApi. After each load it also collects the CSRF token and shows errors.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("pyw", "shouldOverrideUrlLoading");
                Constants.Log("NICE", "url " + url);
                Log.e("webview >> ", "shouldOverrideUrlLoading : " + url);

                // Copies the site's session cookie into DeviceApi for native requests. For a
                // cookie string "a=1; JSESSIONID_APM_MALL=x", splitting on ";" yields "
                // JSESSIONID_APM_MALL=x"; its key still matches, and the whole pair plus
                // ";path=/;HttpOnly" is stored.
                String cookies = CookieManager.getInstance().getCookie(url);
                Log.e("pyw", "cookies checked");
                if (cookies != null) {
                    String[] temp = cookies.split(";");
                    for (String ar1 : temp) {
                        String key = ar1.split("=")[0];
                        Log.e("pyw", "key[" + key + "]");
                        if (key.contains("JSESSIONID_APM_MALL") || key.contains("R_JSESSIONID_APM_MALL")) {
                            DeviceApi.setCookie(ar1 + ";path=/;HttpOnly");
                            Log.e("pyw", "Cookie set=====");
                        }
                    }
                }

                // When the flag is set, this request is answered with goBack and the flag is
                // cleared. A URL containing "?lang=" sets the flag for the request that follows
                // it.
                if (isWebBack) {
                    view.goBack();
                    isWebBack = false;
                    return false;
                } else if(url.contains("?lang=")) {
                    isWebBack = true;
                }


                // Card-payment scheme: opened in its app when that package is installed, otherwise
                // the user is offered the store page through installISP.
                if (url.startsWith("ispmobile")) {     // ISP 의 경우

                    if (Utility.isPackageInstalled(getApplicationContext(), "kvp.jjy.MispAndroid320")) {    // 설치되어 있을때
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else { // 설치 되어 있지 않을 때
                        installISP();
                        return true;
                    }

                } else if (url.startsWith("kftc-bankpay")) {  // 계좌이체서비스를 이용하기 위한 BANK PAY 를 위한 처리


                    if (Utility.isPackageInstalled(getApplicationContext(), "com.kftc.bankpay.android")) {   // 설치 되어 있을 때
                        // Drops the first 22 characters, URL-decodes the rest and passes it to the
                        // bank-transfer app as requestInfo. makeBankPayData also records the
                        // return URL and request key that onActivityResult needs.
                        String strings = url.substring(22);
                        try {
                            strings = URLDecoder.decode(strings, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        String makeString = makeBankPayData(strings);

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName("com.kftc.bankpay.android",
                                "com.kftc.bankpay.android.activity.MainActivity"));
                        intent.putExtra("requestInfo", makeString);
                        // The result comes back through onActivityResult, which acts on the
                        // bankpay_code extra whatever the request code is.
                        startActivityForResult(intent, 1);
                        return true;
                    } else {                                                                                // 설치되어 있지 않을때
                        installKFTC();
                        return true;
                    }
                } else if ((url != null) && ((url.contains("vguard")) || (url.contains("droidxantivirus"))
                        || (url.contains("lottesmartpay"))
                        || (url.contains("smshinhancardusim://")) || (url.contains("shinhan-sr-ansimclick"))
                        || (url.contains("v3mobile")) || (url.endsWith(".apk")) || (url.contains("smartwall://"))
                        || (url.contains("appfree://")) || (url.contains("market://")) || (url.contains("ansimclick://"))
                        || (url.contains("ansimclickscard")) || (url.contains("ansim://")) || (url.contains("mpocket"))
                        || (url.contains("mvaccine")) || (url.contains("market.android.com")) || (url.startsWith("intent://"))
                        || (url.contains("samsungpay")) || (url.contains("droidx3web://")) || (url.contains("kakaopay"))
                        || (url.contains("callonlinepay")) || (url.contains("weixin://")) || (url.contains("alipay://"))
                        || (url.contains("alipays://")) || (url.contains("http://m.ahnlab.com/kr/site/download")))) {

                    // Payment, security and store schemes are never loaded in the WebView: true is
                    // returned even when parseUri or startActivity throws, since the catch
                    // swallows the exception.
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // For intent: URLs, an unresolvable intent with a known package opens a
                        // store search for that package. Otherwise the intent's data string is
                        // opened with ACTION_VIEW.
                        if (url.startsWith("intent")) {
                            if (getPackageManager().resolveActivity(intent, 0) == null) {
                                String packageName = intent.getPackage();
                                if (packageName != null) {
                                    Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(marketIntent);
                                    return true;
                                }
                            }
                            Uri uri = Uri.parse(intent.getDataString());
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(viewIntent);
                            return true;
                        }
                        // For the two schemes checked here, a missing app opens a store search for
                        // its package; any other match is opened directly with ACTION_VIEW.
                        if (url.contains("weixin://") && !getInstallPackage("com.tencent.mm")) {
                            Uri uri = Uri.parse("market://search?q=pname:com.tencent.mm");
                            Intent intentm = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intentm);

                        } else if ((url.contains("alipay://") || url.contains("alipays://")) && !getInstallPackage("com.eg.android.AlipayGphone")) {
                            Uri uri = Uri.parse("market://search?q=pname:com.eg.android.AlipayGphone");
                            Intent intentm = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intentm);
                        } else {
                            Intent intentm = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intentm);
                        }
                        return true;
                    } catch (Exception e) {
                    }

                    return true;
                } else if (url.startsWith(WAP_URL)) {
                    view.loadUrl(url.substring(WAP_URL.length()));
                    return true;
                } else if (url != null && url.startsWith("intent://")) {   // Intent 처리
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Intent existPackage = mContext.getPackageManager().getLaunchIntentForPackage(intent.getPackage());

                        if ( existPackage != null) {
                            startActivity(intent);
                        }else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id="+ intent.getPackage()));
                            startActivity(marketIntent);
                        }

                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } else if (url != null && url.startsWith("market://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return true;
                    }
                } else if (url != null && url.startsWith("https://web.nicepay.co.kr")) {
                    view.loadUrl(url);
                    return false;
                } else {
                    if (url != null && Constants.HOST.equalsIgnoreCase(Uri.parse(url).getHost()) && Uri.parse(url).getPort() == Uri.parse(Constants.DOMAIN).getPort()) {
                        view.loadUrl(url);
                        return false;
                    } else {
                        Uri uri = Uri.parse(url);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 24 and above, the request form is turned into its URL string so that a
                // single routing method covers both WebView entry points.
                String url = request.getUrl().toString();
                Constants.Log("webview >> ", "shouldOverrideUrlLoading " + url);

                return shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                Constants.Log("webview >> ", "onPageStarted " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);

                Constants.Log("webview >> ", "onPageFinished " + url);


                // Cookies are written to storage after each load: CookieSyncManager before API 21,
                // CookieManager.flush on later versions.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

                // Same session cookie copy as in shouldOverrideUrlLoading, repeated here because a
                // page can set the cookie in the response that just loaded.
                String cookies = CookieManager.getInstance().getCookie(url);
                Log.e("pyw", "cookies checked");
                if (cookies != null) {
                    String[] temp = cookies.split(";");
                    for (String ar1 : temp) {
                        String key = ar1.split("=")[0];
                        Log.e("pyw", "key[" + key + "]");
                        if (key.contains("JSESSIONID_APM_MALL") || key.contains("R_JSESSIONID_APM_MALL")) {
                            DeviceApi.setCookie(ar1 + ";path=/;HttpOnly");
                            Log.e("pyw", "Cookie set=====");
                        }
                    }
                }

                super.onPageFinished(view, url);
                Log.e("pyw", "onPageFinished");
                // Reads the page's _csrf meta tag with the page's own $ helper and sends it to
                // AndroidBridge.getcsrf. A page without the tag sends "undefined", which getcsrf
                // ignores.
                view.loadUrl("javascript:window.apmBridge.getcsrf($(\"meta[name='_csrf']\").attr('content'));" );

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only timeout, file-not-found and connect failures swap the WebView for the logo
                // and a network alert; other error codes leave the page as it is.
                if(errorCode == ERROR_TIMEOUT || errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_CONNECT) {
                    progress.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Alert alert = Alert.alert(mContext, getString(R.string.title_notify), getString(R.string.message_network_died));
                            alert.setOnAlertClickListener(new Alert.OnAlertClickListener() {
                                @Override
                                public void click(Alert.ButtonType type) {
                                    // Pressing the alert button retries from the site root and
                                    // brings the WebView back in front of the logo.
                                    view.loadUrl(Constants.DOMAIN);
                                    view.setVisibility(View.VISIBLE);
                                    logoView.setVisibility(View.GONE);
                                }
                            });
                            alert.show();
                        }
                    });
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                // API 23 and above: unpacks the error object so both versions share one handler.
                onReceivedError(view,  error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The alert text follows the certificate's primary error; any code not listed
                // keeps the generic "[SSL_ERROR]".
                String message = "[SSL_ERROR]";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "[SSL_DATE_INVALID]";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "[SSL_EXPIRED] The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "[SSL_IDMISMATCH] The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_INVALID:
                        message = "[SSL_INVALID]";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "[SSL_NOTYETVALID] The certificate is not yet valid.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "[SSL_UNTRUSTED] The certificate authority is not trusted.";
                        break;
                }

                Alert alert = Alert.alert(mContext, message);
                alert.setPositive(getString(R.string.button_ok));
                alert.setNegative(getString(R.string.button_cancel));
                alert.setCancelable(false);
                alert.setOnAlertClickListener(new Alert.OnAlertClickListener() {
                    @Override
                    public void click(Alert.ButtonType type) {
                        // A page whose certificate fails its check is not loaded, whichever
                        // button is pressed.
                        handler.cancel();
                    }
                });

                alert.show();
            }
        });


        // Any exception while probing the fingerprint hardware leaves IS_FINGER false.
        IS_FINGER = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                FingerPrintUtil fingerPrintUtil = new FingerPrintUtil(mContext);
                if (fingerPrintUtil.isFingerHardWare() && fingerPrintUtil.isFingerPassCode()) {
                    IS_FINGER = true;
                }
            } catch (Exception e) {
            }
        }

        // Tags the user agent so the site can detect the app, for example "<default agent>
        // APM_APP_ANDROID_FINGER" when a fingerprint is usable and "...APM_APP_ANDROID_"
        // otherwise.
        String settings = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(settings + "  APM_APP_ANDROID_" + (IS_FINGER ? "FINGER" : ""));

    }


    /**
     * Pending WebView file-chooser callbacks: the single-Uri form comes from the old
     * openFileChooser, the array form from onShowFileChooser. Each must be answered once and then
     * set to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    private static final String TYPE_IMAGE = "image/*";
    /**
     * Request codes for startActivityForResult; onActivityResult tells results apart by these, so
     * each must stay distinct from REQUEST_CODE_WEB, the touch codes and the bank app's 1.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 110;
    private static final int REQUEST_IMAGE_ALBUM_CODE = 111;
    private static final int REQUEST_IMAGE_CROP_CODE = 112;
    private static final int REQUEST_FILE_SELECT_CODE = 113;
    private static final int NATIVE_FILE_REQUEST_CODE = 114;
    /**
     * Extra key under which PhotoMultiSelectListActivity returns the chosen paths to
     * onActivityResult.
     */
    public static final String LIST_PATH = "LIST_PATH";

    public class AndroidBridge {
        MainActivity mMainActivity;

        public AndroidBridge(MainActivity mainActivity) {
            this.mMainActivity = mainActivity;
        }

        @JavascriptInterface
        public void getcsrf(final String csrf) {

            Log.e("pyw", "Cookie csrf received");

            if("undefined".equals(csrf)) {
                Log.e("pyw","not csrf  return");
                return;
            }

            deviceApi.setCSRF(csrf);
        }

        @JavascriptInterface
        public void jscall(String jsonStr) {
            Log.e("pyw", "jscall");

            try {
                JSONObject json = new JSONObject(jsonStr);
                String method = json.getString("JS_METHOD");

                // Opens WebActivity with the given title and URL; its result comes back under
                // REQUEST_CODE_WEB.
                if (method.equals("popup")) {


                    String title = "";
                    if(json.has("title")) {
                        title = json.getString("title");
                    }
                    String pageUrl = json.getString("url");

                    // Relative URLs are joined to DOMAIN with exactly one slash. For example,
                    // "shop/1" and "/shop/1" both become DOMAIN + "/shop/1".
                    if(!pageUrl.startsWith("http")) {
                        if(pageUrl.startsWith("/")) {
                            pageUrl = Constants.DOMAIN + pageUrl;
                        } else {
                            pageUrl = Constants.DOMAIN +"/" + pageUrl;
                        }
                    }

                    startActivityForResult(WebActivity.newIntent(MainActivity.this, title, pageUrl), REQUEST_CODE_WEB);
                } else if (method.equals("back_click")) {
                    // Same two-second double-press rule as onBackPressed, sharing
                    // backKeyPressedTime, but the second press calls finish().
                    if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                        backKeyPressedTime = System.currentTimeMillis();
                        Toast.makeText(mContext, "연속 터치시 앱이 종료됩니다.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                        finish();
                    }

                } else if (method.equals("swipe_refresh")) {
                    if(json.has("enable")) {
                        json.getBoolean("enable");
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else if (method.equals("app_start")) {
                    // The page reports that it is ready. The splash logo is hidden, and then
                    // either a pending deep link is opened or saved credentials are sent to the
                    // page for sign-in.
                    Log.e("pyw", "app_start");
                    if(logoView.getVisibility() == View.VISIBLE) {
                        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                        fadeOut.setDuration(1000);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                logoView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        logoView.setAnimation(fadeOut);
                    }
                    logoView.setVisibility(View.GONE);

                    boolean isAutoLogin = SharedPreference.getBoolean(mContext, "IS_AUTO_LOGIN");

                    // Without auto-login, any link-url stored by newIntent is opened and then
                    // cleared. A link without "://", such as "/event/3", is treated as a path on
                    // DOMAIN.
                    if (!isAutoLogin) {
                        String linkUrl = SharedPreference.getString(mContext, "link-url");
                        if(linkUrl != null && !linkUrl.equals("")) {
                            Log.e("pyw", "SharedPreference link-url : " + linkUrl);
                            final String finalLinkUrl;
                            if (!linkUrl.contains("://")) {
                                finalLinkUrl = Constants.DOMAIN + linkUrl;
                            } else {
                                finalLinkUrl = linkUrl;
                            }

                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    goPage(finalLinkUrl);
                                }
                            });

                            // Cleared right away so the same link is not opened again on a later
                            // app_start.
                            SharedPreference.put(mContext, "link-url", null);
                        }
                    } else {
                        // With auto-login, the saved id and password are sent to the page's
                        // loginCheck as JSON-quoted strings, together with a target URL: the
                        // stored link when present, otherwise the current page. The last argument
                        // is true only when a stored link is being followed.
                        String user_id = SharedPreference.getString(getBaseContext(), "user_id");
                        String passw = SharedPreference.getString(getBaseContext(), "user_pass");
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                String linkUrl = SharedPreference.getString(mContext, "link-url");
                                boolean isAppCheck = false;
                                if(linkUrl != null && !linkUrl.equals("")) {
                                    isAppCheck = true;
                                    Log.e("pyw", "SharedPreference link-url : " + linkUrl);
                                    if (!linkUrl.contains("://")) {
                                        linkUrl = Constants.DOMAIN + linkUrl;
                                    }
                                    SharedPreference.put(mContext, "link-url", null);
                                } else {
                                    linkUrl = webView.getUrl();
                                }

                                webView.loadUrl("javascript:loginCheck(" + JSONObject.quote(user_id) + "," + JSONObject.quote(passw) + ", '" +linkUrl+ "', "+isAppCheck+")");
                            }
                        });
                    }
                    // Pushes the last stored chat badge count, which may have arrived before the
                    // page was ready.
                    setChatCount();
                } else if (method.equals("logout_finish")) {
                    // Logging out only turns off auto-login; the stored id and password stay in
                    // place.
                    SharedPreference.put(getBaseContext(), "IS_AUTO_LOGIN", false);
                } else if (method.equals("login_finish")) {
                    // The page reports a successful login. The member key and credentials are
                    // stored, auto-login is turned on, and the messenger is booted again with the
                    // user's profile.
                    String enc_member_seq = "";
                    if (json.has("enc_member_seq")) {
                        enc_member_seq = json.getString("enc_member_seq");
                    }
                    String user_id = "";
                    if (json.has("email")) {
                        user_id = json.getString("email");
                    }

                    String user_password = "";
                    if (json.has("password")) {
                        user_password = json.getString("password");
                    }

                    // A member key re-registers the push token, so the server can link the token
                    // to this member.
                    if (!enc_member_seq.equals("")) {
                        SharedPreference.put(getBaseContext(), "encMemberSeq", enc_member_seq);
                        PushServiceType pushService = PushServiceType.FIREBASE;
                        String token = FirebaseInstanceId.getInstance().getToken();
                        if (token != null && !token.equals(""))
                            MyFirebaseInstanceIDService.registFcmToken(pushService, token, getBaseContext(), new DeviceApi(getBaseContext()));
                    }

                    // The previous id is read before it is overwritten; a different id below means
                    // a new account is using the device.
                    String bef_id = SharedPreference.getString(getBaseContext(), "user_id");

                    SharedPreference.put(getBaseContext(), "user_id", user_id);
                    SharedPreference.put(getBaseContext(), "user_pass", user_password);
                    SharedPreference.put(getBaseContext(), "IS_AUTO_LOGIN", true);

                    // ChannelInit now sees IS_AUTO_LOGIN as true and boots the messenger with the
                    // member key and profile.
                    ChannelInit();

                    // When the account changes on a fingerprint-capable device, the earlier
                    // fingerprint registration is voided, and the user is offered a new one.
                    if (IS_FINGER && (bef_id == null || !bef_id.equals(user_id))) {
                        SharedPreference.put(getBaseContext(), "IS_TOUCH_RES", false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            String typ_msg = "";
                            // The checks run in a fixed order, and the first one that fails picks
                            // the message: no hardware, then no permission, then no secure lock
                            // screen, then no enrolled finger. When all of them pass, a dialog
                            // offers registration, which returns under REQUEST_CODE_TOUCH_CERT.
                            if (!fingerprintManager.isHardwareDetected()) {
                                typ_msg = getString(R.string.message_limit_touch_1);
                            } else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

                                typ_msg = getString(R.string.message_limit_touch_2);
                            } else if (!keyguardManager.isKeyguardSecure()) {
                                typ_msg = getString(R.string.message_limit_touch_3);
                            } else if (!fingerprintManager.hasEnrolledFingerprints()) {

                                typ_msg = getString(R.string.message_limit_touch_4);
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setMessage(getString(R.string.message_authentication_touch_synchronization))
                                        .setCancelable(false)
                                        .setPositiveButton("확인",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int id) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                            startActivityForResult(new Intent(MainActivity.this, FingerprintRecognitionActivity.class), REQUEST_CODE_TOUCH_CERT);
                                                        }

                                                    }
                                                }).setNegativeButton(getString(R.string.button_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {

                                            }
                                        });
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                                return;
                            }
                            final Alert alert1 = Alert.alert(mContext, getString(R.string.title_notify), typ_msg);
                            alert1.show();
                        }
                    }
                } else if (method.equals("badge_count")) {
                    // Sets the launcher badge to the page's count; a message without count does
                    // nothing.
                    if(json.has("count")) {
                        final int count = json.getInt("count");
                        Log.e("pyw", "    badge_count badgeCount:" + count);
                        Device.sendBadge(getBaseContext(), count);
                    }
                } else if (method.equals("bio_click")) {
                    // Fingerprint login runs only with a stored user id and a prior successful
                    // registration (IS_TOUCH_RES). Success is handled in onActivityResult, which
                    // sends the stored credentials to the page's doBioSignin.
                    String user_id = SharedPreference.getString(getBaseContext(), "user_id");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        String typ_msg = "";
                        if (!fingerprintManager.isHardwareDetected()) {
                            typ_msg = getString(R.string.message_limit_touch_1);
                        } else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                            typ_msg = getString(R.string.message_limit_touch_2);
                        } else if (!keyguardManager.isKeyguardSecure()) {
                            typ_msg = getString(R.string.message_limit_touch_3);
                        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                            typ_msg = getString(R.string.message_limit_touch_4);
                        } else {
                            // A device that passes every check but has no registration, or no
                            // stored user id, gets a prompt to log in and register first.
                            boolean res = SharedPreference.getBoolean(getBaseContext(), "IS_TOUCH_RES");
                            if (user_id != null && !"".equals(user_id) && res) {
                                startActivityForResult(new Intent(mMainActivity, FingerprintRecognitionActivity.class), REQUEST_CODE_TOUCH_LOGIN);
                            } else {
                                Alert alert = Alert.alert(mContext, getString(R.string.title_notify), getString(R.string.message_please_authentication_login));
                                alert.setOnAlertClickListener(new Alert.OnAlertClickListener() {
                                    @Override
                                    public void click(Alert.ButtonType type) {

                                    }
                                });
                                alert.show();
                            }
                            return;
                        }
                        Alert.alert(mContext, getString(R.string.title_notify), typ_msg).show();
                    }
                } else if (method.equals("bio_set_on")) {

                    // Registration that already exists is reported and not repeated. Otherwise the
                    // same device checks as in login_finish decide between an error message and
                    // the registration dialog.
                    final boolean isf = SharedPreference.getBoolean(getBaseContext(), "IS_TOUCH_RES");
                    String typ_msg = "";

                    if (isf) {
                        final Alert alert1 = Alert.alert(mContext, getString(R.string.title_notify), "인증된 상태입니다.");
                        alert1.show();
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

                        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                        if (!fingerprintManager.isHardwareDetected()) {
                            typ_msg = getString(R.string.message_limit_touch_1);
                        } else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                            typ_msg = getString(R.string.message_limit_touch_2);
                        } else if (!keyguardManager.isKeyguardSecure()) {
                            typ_msg = getString(R.string.message_limit_touch_3);
                        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                            typ_msg = getString(R.string.message_limit_touch_4);
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setMessage(getString(R.string.message_authentication_touch_synchronization))
                                    .setCancelable(false)
                                    .setPositiveButton("확인",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        startActivityForResult(new Intent(MainActivity.this, FingerprintRecognitionActivity.class), REQUEST_CODE_TOUCH_CERT);
                                                    }


                                                }
                                            }).setNegativeButton(getString(R.string.button_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                        }
                                    });
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                            return;
                        }
                        final Alert alert1 = Alert.alert(mContext, getString(R.string.title_notify), typ_msg);
                        alert1.show();
                    }
                } else if (method.equals("show_chatbot")) {
                    // Opens the chat messenger UI that ChannelInit booted earlier.
                    ChannelIO.open(mMainActivity.mContext);
                }else if (method.equals("image_upload_click")){
                    // Stores the page's setImage, saveData and errorFun function names for the
                    // later image callbacks, together with the limits. Missing fields default to 0
                    // already added, a maximum of 10, resizing on, and 1.2 MB per image.
                    JsImageFuncNames.jsSetImageFunc = json.has("setImage") ? json.getString("setImage") : null;
                    JsImageFuncNames.jsSaveDataFunc = json.has("saveData") ? json.getString("saveData") : null;
                    JsImageFuncNames.jsErrorFun = json.has("errorFun") ? json.getString("errorFun") : null;
                    int cnt = json.has("count") ? json.getInt("count") : 0;
                    int max_cnt = json.has("total") ? json.getInt("total") : 10;
                    mSmall = json.has("small") ? json.getBoolean("small") : true;
                    imageSizeMbyte = json.has("size") ? (float)json.getDouble("size") : 1.2f;
                    // 지금까지 등록된 이미지 갯수
                    cutImgCount = cnt;
                    // 등록 가능한 최대 이미지 개수
                    cutImgTotal = max_cnt;

                    // This one setImage name uses the system single-image picker; its result is
                    // handled under REQUEST_IMAGE_ALBUM_CODE, like the multi-select result.
                    if ("myInfoModule.singleImageUpload".equals(JsImageFuncNames.jsSetImageFunc)) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, REQUEST_IMAGE_ALBUM_CODE);
                    } else {
                        // The picker may only add what is left. For example, count 3 and total 10
                        // open it with MAX_COUNT 7, while count 10 shows the limit toast instead.
                        if(cutImgCount < cutImgTotal){
                            runPhotoActivity = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MainActivity.this, PhotoMultiSelectListActivity.class);
                                    intent.putExtra("MAX_COUNT", cutImgTotal-cutImgCount);
                                    intent.putExtra("FINAL_MAX_COUNT", cutImgTotal);
                                    startActivityForResult(intent, NATIVE_FILE_REQUEST_CODE);
                                }
                            };
                            // The picker does not start directly: the storage check, then the
                            // camera check, and both their permission results all end in
                            // startPhotoPickerActivityIntent, which runs runPhotoActivity.
                            checkExternalStoragePermission_and_startPhotoPickerIntent();
                        } else {
                            showWarringToast("등록 개수를 초과하였습니다.");
                        }

                    }
                }else if (method.equals("temp_image_save")){
                    // The page sends back the orgName values it received; only those whose
                    // query-stripped form was picked natively are uploaded. For example,
                    // "/sdcard/a.jpg?v=1" passes when "/sdcard/a.jpg" is in selectedImagePaths,
                    // and that set is synchronized because this thread reads it while the main
                    // thread adds to it.
                    JSONArray jsonArray = json.has("imgData") ? json.getJSONArray("imgData") : null;
                    if(jsonArray != null){
                        Log.e("pyw","  method.equals temp_image_save1");
                        List<String> requested = new ArrayList<>();
                        for(int i=0; i<jsonArray.length(); i++){
                            String p = jsonArray.getString(i);
                            if (p != null && selectedImagePaths.contains(stripQuery(p))) {
                                requested.add(p);
                            } else {
                                Log.e("pyw", "  temp_image_save skipped path not selected by picker");
                            }
                        }
                        // filePaths is replaced by the filtered list, so ApiFileUpload and any
                        // retry it stores send only these paths, in the page's order.
                        filePaths = requested.toArray(new String[0]);

                        Log.e("pyw","  method.equals temp_image_save2");

                        // executeOnExecutor runs the task on the shared thread pool instead of the
                        // single serial executor, so it need not wait behind other AsyncTasks.
                        ApiFileUpload apiFileUpload = new ApiFileUpload();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            apiFileUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            apiFileUpload.execute();
                        }

                    }
                }
                else if (method.equals("goods_detail")) {
                    // Requests /goods/info for the given code and only logs the reply or the
                    // error.
                    if (json.has("conversionCode") ) {

                        String code = json.getString("conversionCode");
                        deviceApi.getApi("/goods/info?code=" + code, new Api.ApiCallback() {
                            @Override
                            public void result(String response) {
                                Log.e("pyw", "test result : " + response);
                            }

                            @Override
                            public void result(int err) {
                                Log.e("pyw","test err result : "+err);
                            }
                        }, 5);
                    }
                }

            } catch (Exception e) {
                Log.i("jscall ", e.getMessage());
            }
        }

    }

    /**
     * Static holders for the page function names taken from image_upload_click. They stay in place
     * until the next image_upload_click overwrites them, including across activity instances.
     */
    static class JsImageFuncNames {
        static String jsSetImageFunc;
        static String jsSaveDataFunc;
        static String jsErrorFun;
    }

    /**
     * On API 23 and above, the chooser opens only once both PERMISSIONS are granted. A request for
     * them otherwise goes out, and onRequestPermissionsResult opens the chooser after approval.
     */
    private void imageChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(PERMISSIONS)) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            } else {
                showImageChooser();
            }
        } else {
            showImageChooser();
        }
    }

    /**
     * Creates an empty file named like JPEG_yyyyMMdd_HHmmss_<random>.jpg in the public Pictures
     * folder for the camera to write into. It throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Returns false as soon as any permission is denied; an empty array returns true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void showImageChooser() {
        // Builds a chooser over image content providers, with the camera offered as an extra entry
        // when a camera app exists and the output file can be created. The result returns under
        // INPUT_FILE_REQUEST_CODE.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 퍼미션 부족에 따른 이유로 영장 호출이 실패할 수 있으므로, resolve 체크
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // 파일 생성 에러
            }
            // 파일 저장됨 uri 가져오기
            if (photoFile != null) {
                // The camera path is remembered with a "file:" prefix so that getResultUri can
                // return it when the camera result carries no data.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                // Without an output file the camera entry is dropped entirely, and only the
                // content picker is shown.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(TYPE_IMAGE);

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        // EXTRA_INTENT is the main picker, and EXTRA_INITIAL_INTENTS adds the camera entry next to
        // it; an empty array shows the picker alone.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Location of the last camera output file as a "file:" URI string; it is overwritten by each
     * showImageChooser that creates a file.
     */
    private String mCameraPhotoPath;
    static final int PERMISSIONS_REQUEST_CODE = 1000;
    public static final int REQUEST_CODE_WEB = 100;
    public static final int REQUEST_CODE_TOUCH_LOGIN = 180;
    public static final int REQUEST_CODE_TOUCH_CERT = 181;
    private Context mContext;
    /**
     * The order matters: the PERMISSIONS_REQUEST_CODE branch reads grantResults[0] as camera and
     * grantResults[1] as storage write.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // For request code 1, any denied permission brings up a dialog that cannot be
            // cancelled and offers two choices: close the app, or open this app's system settings
            // page.
            case 1:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            new AlertDialog.Builder(this)
                                    .setTitle("알림")
                                    .setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.")
                                    .setPositiveButton("종료", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).setNegativeButton("권한 설정", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            .setData(Uri.parse("package:" + getApplicationContext().getPackageName()));

                                    getApplicationContext().startActivity(intent);
                                }
                            }).setCancelable(false).show();

                            return;
                        }
                    }
                }
                break;

            // Storage permission for the multi-select picker. When granted, the camera check
            // follows; when refused, a toast is shown and the activity finishes.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkCameraPermission();
                } else {
                    Toast.makeText(this, "You do not have read permissions.", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }

            // The last step of the picker chain: once the camera is granted, runPhotoActivity
            // starts the picker, and a refusal only shows a toast.
            case MY_PERMISSIONS_REQUEST_CAMERA : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPhotoPickerActivityIntent();
                } else {
                    Toast.makeText(this, "There is no camera permissions.", Toast.LENGTH_LONG).show();
                }

                return;
            }

            // Both camera and write access are needed to open the file chooser; otherwise
            // showDialogForPermission asks again.
            case PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0) {
                    boolean cameraPermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writePermissionAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (cameraPermissionAccepted && writePermissionAccepted) {
                        showImageChooser();
                    } else {
                        showDialogForPermission("앱을 실행하려면 퍼미션을 허가하셔야합니다.");
                    }
                }
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogForPermission(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("알림");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);

            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mFilePathCallback = null;
                mUploadMessage = null;
            }
        });

        builder.create().show();
    }

    /**
     * Sends the ApiImageLoad result to the page one bracketed array at a time. For
     * "[a,...,j][k,l]", idx is the index of "][", the first call sends "[a,...,j]", and the posted
     * recursion then sends "[k,l]". A page without a setImage name gets
     * GoodsCreateModule.iosImageUpload.
     */
    private void callJavascript(String result) {
        final int idx = result.indexOf("][");
        final String jsonStr = idx > 0 ? result.substring(0, idx + 1) : result;
        webView.post(new Runnable() {
            @Override
            public void run() {
                if(JsImageFuncNames.jsSetImageFunc == null){
                    webView.loadUrl("javascript:GoodsCreateModule.iosImageUpload(" + jsonStr + ");");
                }else {
                    webView.loadUrl("javascript:" + JsImageFuncNames.jsSetImageFunc + "(" + jsonStr + ");");
                }

                if (idx > 0) {
                    callJavascript(result.substring(idx + 1));
                }
            }
        });
    }

    /**
     * Splits the decoded query into key=value pairs and remembers user_key as BANK_TID and
     * callbackparam1 as NICE_BANK_URL. A pair without "=" throws on tmpStr[1] and is skipped. The
     * input string is returned unchanged. For example, "user_key=A&callbackparam1=B" sets BANK_TID
     * to A.
     */
    private String makeBankPayData(String s) {

        String reqDataArr[] = s.split("&");
        HashMap<String, String> mapData = new HashMap<>();
        for (int i = 0; i < reqDataArr.length; i++) {

            try {
                String tmpStr[] = reqDataArr[i].split("=");

                mapData.put(tmpStr[0], tmpStr[1]);
            } catch (Exception ex) {

            }
        }
        BANK_TID = mapData.get("user_key");                         // 요청번호 기억
        NICE_BANK_URL = mapData.get("callbackparam1");       // 성공시 리턴 URL 기억

        return s;
    }

    /**
     * Offers the card app's store page. Declining reloads MERCHANT_URL; postUrl with a null body
     * sends no form data.
     */
    private void installISP(){
        AlertDialog.Builder dlg =
                new AlertDialog.Builder(this);
        dlg.setMessage("ISP결제를 하기 위해서는 ISP앱이 필요합니다.\n설치 페이지로  진행하시겠습니까?");
        dlg.setTitle("ISP 설치");
        //‘예’를 선택시 호출
        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ISP_LINK));
                startActivity(intent);
            }
        });
        //‘아니오’를 선택시 호출
        dlg.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                webView.postUrl(MERCHANT_URL, null);
            }
        });
        dlg.show();
    }

    /**
     * Same flow as installISP, but for the bank-transfer app and its store link.
     */
    private void installKFTC(){
        AlertDialog.Builder dlg =
                new AlertDialog.Builder(this);
        dlg.setMessage("계좌이체 결제를 하기 위해서는 BANKPAY 앱이 필요합니다.\n설치 페이지로  진행하시겠습니까?");
        dlg.setTitle("계좌이체 BANKPAY 설치");
        //‘예’를 선택시 호출
        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KFTC_LINK));
                startActivity(intent);
            }
        });
        //‘아니오’를 선택시 호출
        dlg.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                webView.postUrl(MERCHANT_URL, null);
            }
        });
        dlg.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //BANK PAY 를 이용하여 계좌이체 서비스를 이용하기 위한 부분
        if (data != null && data.getExtras() != null) {

            String bankpay_value = data.getExtras().getString("bankpay_value");
            String bankpay_code = data.getExtras().getString("bankpay_code");

            //ex)bankpay_code가 정상인증으로 있는경우 000을 return.
            if ("091".equals(bankpay_code)) {
                Utility.AlertDialog("인증 오류", "계좌이체 결제를 취소하였습니다.", this);
                webView.postUrl(MERCHANT_URL, null);
            } else if ("060".equals(bankpay_code)) {
                Utility.AlertDialog("인증 오류", "타임아웃", this);
                webView.postUrl(MERCHANT_URL, null);
            } else if ("050".equals(bankpay_code)) {
                Utility.AlertDialog("인증 오류", "전자서명 실패", this);
                webView.postUrl(MERCHANT_URL, null);
            } else if ("040".equals(bankpay_code)) {
                Utility.AlertDialog("인증 오류", "OTP/보안카드 처리 실패", this);
                webView.postUrl(MERCHANT_URL, null);
            } else if ("030".equals(bankpay_code)) {
                Utility.AlertDialog("인증 오류", "인증모듈 초기화 오류", this);
                webView.postUrl(MERCHANT_URL, null);
            } else if ("000".equals(bankpay_code)) {
                // On "000", the return URL saved by makeBankPayData receives a POST form in
                // EUC-KR, for example
                // "callbackparam2=<BANK_TID>&bankpay_code=000&bankpay_value=<value>".
                String strNextUrl = NICE_BANK_URL;

                String strData = "";
                strData += "callbackparam2=" + BANK_TID + "&";
                strData += "bankpay_code=" + bankpay_code + "&";
                strData += "bankpay_value=" + bankpay_value;

                webView.postUrl(strNextUrl, EncodingUtils.getBytes(strData, "euc-kr"));
            }
        }


        // A recognised fingerprint sends the stored id and password, JSON-quoted, to the page's
        // doBioSignin; any other result does nothing.
        if (requestCode == REQUEST_CODE_TOUCH_LOGIN) {
            if (resultCode == FingerprintRecognitionActivity.RESULT_RECOGNIZED) {
                String user_id = SharedPreference.getString(getBaseContext(), "user_id");
                String user_pass = SharedPreference.getString(getBaseContext(), "user_pass");
                webView.loadUrl("javascript:doBioSignin(" + JSONObject.quote(user_id) + "," + JSONObject.quote(user_pass) + ")");
            }
        } else if (requestCode == REQUEST_CODE_TOUCH_CERT) {                 // 지문등록에 따른 인증 처리
            if (resultCode == FingerprintRecognitionActivity.RESULT_RECOGNIZED) {
                SharedPreference.put(getBaseContext(), "IS_TOUCH_RES", true);
            } else {
                SharedPreference.put(getBaseContext(), "IS_TOUCH_RES", false);
            }
        } else if (requestCode == REQUEST_CODE_WEB) {

            // WebActivity can ask for a reload (1002) or for navigation to its "url" extra (1003),
            // which is made absolute in the same way as popup URLs.
            if (resultCode == 1002) {
                webView.reload();
            }else if(resultCode == 1003) {
                String linkUrl = data.getStringExtra("url");
                if(!linkUrl.startsWith("http")) {
                    if(linkUrl.startsWith("/")) {
                        linkUrl = Constants.DOMAIN + linkUrl;
                    } else {
                        linkUrl = Constants.DOMAIN +"/" + linkUrl;
                    }
                }

                goPage(linkUrl);
            }

        }

        // Results from the single picker and the multi-select picker both become filePaths. Every
        // path is recorded, without its query, in selectedImagePaths, so a later temp_image_save
        // accepts it, and the thumbnails are then built.
        if ((requestCode == NATIVE_FILE_REQUEST_CODE || requestCode == REQUEST_IMAGE_ALBUM_CODE) && resultCode == RESULT_OK) {

            filePaths = requestCode == REQUEST_IMAGE_ALBUM_CODE ? new String[]{RealPathUtil.getRealPath(this, data.getData())} : data.getStringArrayExtra(LIST_PATH);
            if (filePaths != null) {
                for (String p : filePaths) {
                    if (p != null) {
                        selectedImagePaths.add(stripQuery(p));
                    }
                }
            }

            ApiImageLoad apiImageLoad = new ApiImageLoad();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                apiImageLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                apiImageLoad.execute();
            }

            // Any pending old-style chooser callback is answered with null, because picked images
            // reach the page through ApiImageLoad, not through the file input.
            if (mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;

        } else if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri[] results = new Uri[]{getResultUri(data)};

                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;

            } else {
                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri result = getResultUri(data);
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

        } else {
            // Cancelled pickers and every other request code end here. Pending file callbacks
            // receive null so the WebView can open a chooser again.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Starts the system crop action on uri with a 2:3 aspect ratio, 256x256 output, and the
     * cropped image returned in the result data under REQUEST_IMAGE_CROP_CODE.
     */
    private void cropImage(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_IMAGE_CROP_CODE);

    }

    /**
     * Upload limits set by image_upload_click: imageSizeMbyte is the target size per resized image
     * in megabytes, and mSmall turns resizing on. cutImgCount and cutImgTotal limit how many
     * images the picker may add.
     */
    float imageSizeMbyte = 1.2f;
    Boolean mSmall = false;
    private int cutImgCount = 0;
    private int cutImgTotal = 10;

    /**
     * Decodes the image at full size and returns it as base64 text of a JPEG at quality 30.
     */
    public String getFullImage(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        byte[] imageBytes = baos.toByteArray();
        Log.e("pyw", "imageBytes: " + imageBytes.length);
        // image to base64
        String base64image = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        return base64image;
    }

    // 이미지 용량 resize jpg
    private byte[] getByteImageFileResizing(String path, float MaxSizeMbyte){

        // Searches for a JPEG quality whose output lands within 10% of MaxSize. The default 1.2
        // gives (int)(1228.8) * 1024 = 1,257,472 bytes. The quality starts at 50 and moves in
        // steps of 25, halving the step whenever the direction reverses.
        int compressVal = 50;
        int step = 25;
        int MaxSize = (int)(MaxSizeMbyte * 1024)*1024;

        byte[] retArr = null;
        boolean isUp   = false;
        boolean isDown = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The bitmap is rotated by its EXIF orientation before encoding, so the uploaded JPEG is
        // upright.
        Bitmap rotateBitmap = ExifUtils.rotateBitmap(path, bitmap);
        File file = new File(path);

        while(true){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, compressVal, bos);
            byte[] bytes = bos.toByteArray();
            Log.e("pyw","imageBytes = "+bytes.length );

            // The search stops once the step drops below 10, returning the bytes just encoded. For
            // example, 50 too big gives 25; 25 too small halves the step to 12, giving 37; 37 too
            // big halves it to 6, giving 31; the output at 31 is then returned.
            if(step < 10) {
                return bytes;
            }
            // Output of 1,383,219 bytes (1.1 × MaxSize) or more lowers the quality, and 1,131,724
            // bytes (0.9 × MaxSize) or less raises it. Anything in between is returned at once.
            if(bytes.length >= MaxSize*1.1) {
                if(isUp) {step = step/2;};
                compressVal -= step;
                isDown = true;
            }else if(bytes.length <= MaxSize*0.9) {
                if(isDown) {step = step/2;};
                compressVal += step;
                isUp = true;
            }else {
                retArr = bytes;
                break;
            }

            // Quality is kept between 22 and 100. When the next step would leave that range, the
            // bytes from the current quality are returned; for example, 50 then 75 then 100 all
            // too small gives 125, so the output at 100 is kept.
            if(compressVal > 100 || compressVal <= 21) {
                retArr = bytes;
                break;
            }
        }
        return retArr;
    }

    /**
     * Makes a base64 JPEG preview at quality 30, no larger than 600 pixels on either side as
     * reported by the bounds pass. It returns null when the file cannot be decoded.
     */
    public String getImageThumbnil(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first passes read only the bounds, with inJustDecodeBounds, so the sample size can
        // be chosen without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 5;

        // 이미지 사이즈 체크
        BitmapFactory.decodeFile(imgPath, options);

        Log.e("pyw", "1 options size : " + options.outWidth);

        while (options.outWidth > 600 || options.outHeight > 600) {     // 최대사이즈 600
            Log.e("pyw", "2 options size : " + options.outWidth);
            // The sample size grows by 2 each pass (5, 7, 9, ...) and the bounds are read again,
            // until both reported sides are at most 600. A failed decode reports -1, which also
            // ends the loop.
            options.inSampleSize = options.inSampleSize + 2;
            BitmapFactory.decodeFile(imgPath, options);
        }

        //bitmap 생성

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        /**
         * 이미지 사이즈 줄이기
         */

        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        // A decode failure yields null, and that null reaches the caller as the thumbnail.
        if (bitmap == null) {
            return null;
        }

        // Compress image
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        byte[] imageBytes = baos.toByteArray();
        Log.e("pyw", "imageBytes: " + imageBytes.length);
        // image to base64
        String base64image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return base64image;
    }

    /**
     * Paths that the next upload or thumbnail task works on. onActivityResult sets it from the
     * pickers, and temp_image_save replaces it with the filtered list.
     */
    String[] filePaths;

    // 사진 선택 화면에서 사용자가 고른 이미지 경로
    private final Set<String> selectedImagePaths = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Removes a "?..." suffix. For example, "a.jpg?v=2" becomes "a.jpg". A "?" at index 0 leaves
     * the string unchanged.
     */
    private static String stripQuery(String path) {
        int idx = path.indexOf("?");
        return idx > 0 ? path.substring(0, idx) : path;
    }

    /**
     * Trims the name, then asks PackageManager for it; NameNotFoundException means the package is
     * not installed.
     */
    public boolean getInstallPackage(String pkgName) {
        try {
            mContext.getPackageManager().getPackageInfo(pkgName.trim(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * With data present, API 21 and above use the returned URI as is, while older versions build
     * "file:" plus the resolved real path. Without data, as in a camera capture, the remembered
     * mCameraPhotoPath is used. It returns null when neither is available.
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;
        if (data != null && !TextUtils.isEmpty(data.getDataString())) {
            String filePath = "file:";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getDataString();
            } else {
                filePath += RealPathUtil.getRealPath(this, data.getData());
            }
            result = Uri.parse(filePath);
        } else {
            if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        }

        return result;
    }

    /**
     * With auto-login on, the messenger is booted with the stored member key and a profile that
     * uses the user id as both name and email. Otherwise it boots without a member.
     */
    void ChannelInit() {
        ChannelPluginSettings settings = new ChannelPluginSettings("YOUR_CHANNEL_PLUGIN_KEY");
        boolean isReady = SharedPreference.getBoolean(mContext, "IS_AUTO_LOGIN");

        if (isReady) {
            String user_id = SharedPreference.getString(getBaseContext(), "user_id");
            settings.setMemberId(SharedPreference.getString(mContext,"encMemberSeq"));

            ChannelIO.boot(settings, Profile.create().setName(user_id).setEmail(user_id));
        } else {
            ChannelIO.boot(settings);
        }
    }


    /**
     * Set by image_upload_click before the permission chain starts, and run by
     * startPhotoPickerActivityIntent at the end of that chain.
     */
    Runnable runPhotoActivity = null;

    /**
     * Storage permission comes first. When it is already granted, the chain moves on to the camera
     * check; otherwise the result arrives under MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE and
     * continues from onRequestPermissionsResult.
     */
    private void checkExternalStoragePermission_and_startPhotoPickerIntent() {
            // Since Marshmallow, we need to explicitly request permission to users.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                checkCameraPermission();
            }
    }

    /**
     * The camera check is the second step. When the camera is already granted, the picker opens;
     * otherwise the result arrives under MY_PERMISSIONS_REQUEST_CAMERA.
     */
    private void checkCameraPermission() {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            } else {
                startPhotoPickerActivityIntent();
            }
    }


    /**
     * Runs the picker launch that image_upload_click prepared, so runPhotoActivity must be set
     * before this is reached.
     */
    private void startPhotoPickerActivityIntent() {
        runPhotoActivity.run();
    }


}

package kr.co.milaro.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONObject;

public class ApmApi {

    /**
     * A yes/no question; yes runs on "예", no on "아니오" or when the dialog is closed.
     */
    public static Alert AlertYN(Context context, String msg, final Runnable yes, final Runnable no) {
        Alert alert = Alert.alert(context, "알림", msg);
        alert.setPositive("예");
        alert.setNegative("아니오");
        alert.setOnAlertClickListener(type -> (type == Alert.ButtonType.POSITIVE ? yes : no).run());
        return alert;
    }

    /**
     * The value at a dotted key ("a.b") of a JSON object text; null when the text is no object or
     * the key is missing.
     */
    public static Object getJSON(String json, String key) {
        try {
            Object value = new JSONObject(json);
            for (String part : key.split("\\.")) {
                value = ((JSONObject) value).opt(part);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows msg on the handler's thread; a warning stays longer.
     */
    public static void showToast(final Context context, Handler handler, String title, final String msg, final boolean isWarring) {
        handler.post(() -> Toast.makeText(context, msg, isWarring ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}

package kr.co.milaro.device;

import android.content.Context;
import android.content.Intent;

/**
 * The launcher icon's badge, set through the BADGE_COUNT_UPDATE broadcast that launchers with
 * badges listen for.
 */
public class Device {
    public static void sendBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }
}

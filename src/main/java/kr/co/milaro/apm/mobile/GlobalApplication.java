/*
 * Tracks whether any of the app's activities is started by counting lifecycle callbacks the
 * application registers on itself. It also exposes itself through a static getter, and creates the
 * notification channel at startup. getAppStatus reads the counter that onActivityStarted and
 * onActivityStopped keep. The other callbacks do nothing.
 */
package kr.co.milaro.apm.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Tells whether an activity of the app is on screen, and creates the "apm_notification" channel
 * that NotiManager posts to.
 */
public class GlobalApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum AppStatus { FOREGROUND, BACKGROUND }

    /**
     * Set in onCreate, so it is null if the getter is called before the application is created.
     */
    private static GlobalApplication instance;
    /**
     * Activities started and not yet stopped.
     */
    private int startedActivities = 0;

    public static GlobalApplication getGlobalApplicationContext() {
        return instance;
    }

    public AppStatus getAppStatus() {
        // A new activity starts before the old one stops, so switching screens keeps the count
        // above 0. With three starts and two stops the count is 1, which gives FOREGROUND.
        return startedActivities > 0 ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Without this registration the counter never changes and the app always reads BACKGROUND.
        registerActivityLifecycleCallbacks(this);
        // Channels exist only from API 26 on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("apm_notification",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

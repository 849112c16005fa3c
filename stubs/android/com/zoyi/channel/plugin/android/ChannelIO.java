/*
 * Stand-in for the ChannelIO messenger SDK (not served): it keeps what the app hands it (the boot
 * settings and profile, the push token, whether the messenger is open) and counts the chat pushes
 * it is given as unread messages, telling the listener by onChangeBadge. No messenger is shown.
 */
package com.zoyi.channel.plugin.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.zoyi.channel.plugin.android.model.etc.PushEvent;

import java.util.Map;

public class ChannelIO {
    public static ChannelPluginSettings settings;
    public static Profile profile;
    public static String pushToken;
    public static boolean messengerOpen;
    private static ChannelPluginListener listener;
    private static int unread;

    public static void initialize(Application application) {
    }

    public static void handlePushNotification(Activity activity) {
    }

    public static void setChannelPluginListener(ChannelPluginListener channelPluginListener) {
        listener = channelPluginListener;
    }

    public static void boot(ChannelPluginSettings pluginSettings) {
        boot(pluginSettings, null);
    }

    public static void boot(ChannelPluginSettings pluginSettings, Profile userProfile) {
        settings = pluginSettings;
        profile = userProfile;
    }

    public static void open(Context context) {
        messengerOpen = true;
        unread = 0;
        if (listener != null) {
            listener.onChangeBadge(unread);
        }
    }

    public static void initPushToken(String token) {
        pushToken = token;
    }

    public static boolean isChannelPushNotification(Map<String, String> data) {
        return "Channel.io".equals(data.get("provider"));
    }

    public static void showPushNotification(Context context, Map<String, String> data) {
        unread++;
        if (listener != null) {
            listener.onReceivePush(new PushEvent(data.get("message")));
            listener.onChangeBadge(unread);
        }
    }
}

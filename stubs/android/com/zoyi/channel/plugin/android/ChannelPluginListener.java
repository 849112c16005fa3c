/*
 * Stand-in for the ChannelIO SDK's listener (not served).
 */
package com.zoyi.channel.plugin.android;

import com.zoyi.channel.plugin.android.model.etc.PushEvent;

public interface ChannelPluginListener {
    void onChangeBadge(int count);

    void onChangeProfile(String key, Object value);

    boolean onClickChatLink(String url);

    void willShowMessenger();

    void willHideMessenger();

    void onReceivePush(PushEvent pushEvent);
}

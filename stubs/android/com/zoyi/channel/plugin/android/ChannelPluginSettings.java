/*
 * Stand-in for the ChannelIO SDK's boot settings (not served).
 */
package com.zoyi.channel.plugin.android;

public class ChannelPluginSettings {
    public final String pluginKey;
    public String memberId;

    public ChannelPluginSettings(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public ChannelPluginSettings setMemberId(String memberId) {
        this.memberId = memberId;
        return this;
    }
}

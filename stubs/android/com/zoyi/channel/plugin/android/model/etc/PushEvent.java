/*
 * Stand-in for the ChannelIO SDK's chat push event (not served).
 */
package com.zoyi.channel.plugin.android.model.etc;

public class PushEvent {
    private final String message;

    public PushEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

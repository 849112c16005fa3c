/*
 * Stand-in for the ChannelIO SDK's user profile (not served).
 */
package com.zoyi.channel.plugin.android;

public class Profile {
    public String name;
    public String email;

    public static Profile create() {
        return new Profile();
    }

    public Profile setName(String name) {
        this.name = name;
        return this;
    }

    public Profile setEmail(String email) {
        this.email = email;
        return this;
    }
}

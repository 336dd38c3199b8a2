// Stand-in for Twitter Kit's Twitter (com.twitter.sdk.android.core.Twitter), which cannot be had
// here: initialize just keeps the config.
package com.twitter.sdk.android.core;

public final class Twitter {
    private static TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}

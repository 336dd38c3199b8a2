// Stand-in for Twitter Kit's TwitterAuthConfig (com.twitter.sdk.android.core.TwitterAuthConfig):
// the app's consumer key pair and the sign-in request code.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}

// Stand-in for Twitter Kit's TwitterAuthClient (com.twitter.sdk.android.core.identity): authorize
// starts, for result 140, an intent standing for Twitter's sign-in page (no page, no network);
// its result, carrying EXTRA_TOKEN and EXTRA_SECRET, becomes the session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.core.identity.SIGN_IN";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_SECRET = "ts";

    private Callback<TwitterSession> callback;

    /**
     * A null callback is accepted and stored, so the later result is silently dropped; Twitter Kit
     * instead throws IllegalArgumentException for a null activity or callback.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN),
                TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE || callback == null) return;
        Callback<TwitterSession> cb = callback;
        callback = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_SECRET);
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            cb.success(new Result<>(new TwitterSession(new TwitterAuthToken(token, secret))));
        } else {
            cb.failure(new TwitterException("Authorize failed."));
        }
    }
}

/*
 * Runs the social login screen. Each of the four network buttons starts one provider's sign-in,
 * and every successful sign-in ends in registerSocialToken. That method sends the token to the
 * API, saves the returned user and opens UserLocations. VK, Instagram, Twitter and Facebook
 * results all arrive through onActivityResult, which passes each one on by request code, while
 * Facebook and Twitter also report through their own callbacks. The Facebook callback is
 * registered in onCreate, before any button can start a login.
 */
package money.funpay.client.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View

import com.crashlytics.android.Crashlytics
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.analytics.FirebaseAnalytics
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_log_in.*

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.core.ApiClient
import money.funpay.client.model.AuthSocialNetwork

class LogInActivity : BaseActivity(),View.OnClickListener {

    /**
     * Holds every registration request, so onDestroy can cancel them all at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * The Facebook callback registered in onCreate fires only after onActivityResult passes the
     * result to this manager.
     */
    private var callbackManager = CallbackManager.Factory.create()
    /**
     * The result of an authorization started in onClick is handed back to this same instance in
     * onActivityResult.
     */
    private var twitterAuthClient = TwitterAuthClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "login", "login")
        btnVk.setOnClickListener(this)
        btnIg.setOnClickListener(this)
        btnTw.setOnClickListener(this)
        btnFb.setOnClickListener(this)
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                // Facebook has no token secret, so an empty third argument is sent, as for VK.
                registerSocialToken(loginResult.accessToken.token, "facebook", "")
            }

            // A cancelled Facebook login shows nothing and leaves the buttons in place.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                Crashlytics.logException(exception)
            }
        })
    }


    override fun onClick(v: View?) {
        // The network check comes before any provider starts, so a tap while offline only shows a
        // message.
        if (!isNetworkAvailable()) {
            Snackbar.make(v!!, getString(R.string.check_network), Snackbar.LENGTH_LONG).show()
            return
        }
            when (v!!.id) {
                R.id.btnVk -> {
                    // The VK token comes back through onActivityResult and VKSdk.onActivityResult,
                    // not through a listener here.
                    VKSdk.login(this, "offline", "wall")
                }
                R.id.btnFb -> {
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_posts"))
                }
                R.id.btnIg -> {
                    val intent = Intent(this, WebLoginActivity::class.java)
                    // The "key" extra tells WebLoginActivity which network to use, and
                    // onActivityResult matches the result by request code 121.
                    intent.putExtra("key", "Instagram")
                    startActivityForResult(intent, 121)
                }
                R.id.btnTw -> {
                    twitterAuthClient.authorize(this, object : Callback<TwitterSession>() {
                        override fun success(result: Result<TwitterSession>?) {
                            // Success
                            registerSocialToken(result!!.data!!.authToken.token, "twitter", result.data!!.authToken.secret)
                        }

                        override fun failure(e: TwitterException?) {
                            Crashlytics.logException(e)
                            Log.e("my", "exception " + e)
                        }
                    })
                }
            }

    }

    /**
     * Shows the progress bar, then sends the token, network name and secret to the API on the IO
     * scheduler and handles the reply on the main thread. On success it hides the bar, saves the
     * returned user and starts UserLocations without finishing this screen. On failure it hides
     * the bar, logs the error and shows getErrorMessage in a Snackbar anchored on btnVk. The
     * subscription goes into disposables.
     */
    private fun registerSocialToken(token: String, networkName: String, tokenKey: String) {
        progressBarLogin!!.visibility = View.VISIBLE
        disposables.add(ApiClient.createApiWithoutInterceptor()
                .registerTokenBody(AuthSocialNetwork(token, networkName, tokenKey))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progressBarLogin!!.visibility = View.GONE
                    FunPayApp.instance.saveUser(it)
                    val intent = Intent(this@LogInActivity, UserLocations::class.java)
                    startActivity(intent)
                },{
                    progressBarLogin!!.visibility = View.GONE
                    Crashlytics.logException(it)
                    Snackbar.make(btnVk, getErrorMessage(it), Snackbar.LENGTH_LONG).show()
                }))
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The progress bar is hidden for every returning result, before any provider handles it.
        progressBarLogin!!.visibility = View.GONE
        // Every result goes to the VK SDK whatever its request code, so the SDK has to pick out
        // its own results.
        VKSdk.onActivityResult(requestCode, resultCode, data, object : VKCallback<VKAccessToken> {
            override fun onResult(res: VKAccessToken) {
                registerSocialToken(res.accessToken, "vk", "")
            }

            override fun onError(error: VKError) {
                Crashlytics.logException(error.httpError)
            }
        })
        // For an OK Instagram result only the "error" extra is read, and the return skips the
        // Twitter and Facebook steps. A non-OK result with code 121 falls through to the checks
        // below.
        if (requestCode == 121 && resultCode == RESULT_OK && data != null) {
            val error = data.getStringExtra("error")
            if (error != null) {
                Snackbar.make(btnIg, error, Snackbar.LENGTH_LONG).show()
            }
            return
        }
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            twitterAuthClient.onActivityResult(requestCode,resultCode,data)
        }
        // super.onActivityResult runs only in this branch. Every Facebook result goes on, so a
        // failed or cancelled login reaches the callback too.
        if (requestCode == 64206) {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // A registration still on its way would touch the views of this finished screen
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        super.onDestroy()
    }
}

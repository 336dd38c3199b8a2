/*
 * Shows the settings screen: links to the privacy policy and support pages, an onboarding button,
 * and four switches showing which social networks are linked to the stored user. Turning a switch
 * on starts that network's login. Facebook, VK and Twitter use their own SDKs, and Instagram uses
 * WebLoginActivity. The token comes back through a callback or onActivityResult and goes to
 * registerSocialToken, which sends it to the API, saves the returned user and redraws the
 * switches. Turning a switch off goes to unlinkSocial, which deletes the link on the server unless
 * it is the last one. bindSwitches always redraws from stored data with the listeners detached, so
 * its own changes start no login.
 */
package money.funpay.client.ui.errors

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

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

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.core.ApiClient
import money.funpay.client.model.AuthSocialNetwork
import money.funpay.client.ui.activity.WebLoginActivity

/**
 * The fragment is its own click and checked-change listener, so one instance handles the three
 * tappable views and all four switches, telling them apart by view id.
 */
class SettingsFragment : ErrorFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set only when the Twitter switch is turned on, and then kept so that onActivityResult can
     * pass the login result to the same client instance that started it.
     */
    private lateinit var twitterAuthClient: TwitterAuthClient
    /**
     * Holds the register and delete requests. Once onDestroy disposes it, RxJava disposes any
     * request added later straight away.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Registered with LoginManager in onCreateView and fed Facebook activity results from
     * onActivityResult. Keeping it in a field ties both ends to one instance.
     */
    private var callbackManager: CallbackManager = CallbackManager.Factory.create()
    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
        firebaseAnalytics.setCurrentScreen(activity!!, "settings", "settings")
        // The callback is registered again each time the view is created. Only onSuccess reaches
        // the server; errors and cancels are just logged here.
        LoginManager.getInstance().registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // handle result
                val accessToken = loginResult.accessToken
                val token = accessToken.token
                val sn = "facebook"
                // Facebook gives no secret, so an empty one is sent. Twitter is the only network
                // that passes a real secret.
                registerSocialToken(token, sn, "")
            }

            override fun onError(exception: FacebookException) {
                Crashlytics.logException(exception)
            }

            override fun onCancel() {
                Log.e("my", "d")
            }

        })
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView works here because onViewCreated runs only after onCreateView has returned
        // the inflated view.
        val rlPrivacyPolicy = requireView().findViewById<RelativeLayout>(R.id.rlPrivacyPolicy)
        rlPrivacyPolicy.setOnClickListener(this)
        val rlTechnicalSupport = requireView().findViewById<RelativeLayout>(R.id.rlTechnicalSupport)
        rlTechnicalSupport.setOnClickListener(this)
        val btnGid = requireView().findViewById<Button>(R.id.btnGid)
        btnGid.setOnClickListener(this)
        // Sets the switches from the saved user and attaches their listeners; until this runs,
        // toggles are not handled.
        bindSwitches()
    }

    override
    fun onClick(view: View) {
        // The network check comes before every action, so offline none of the three targets opens
        // and a snackbar shows on the tapped view instead.
        if (!isNetworkAvailable()) {
            Snackbar.make(view, getString(R.string.check_network), Snackbar.LENGTH_LONG).show()
        } else {
            if (R.id.rlPrivacyPolicy == view.id) {
                val privacyIntent = Intent(Intent.ACTION_VIEW)
                privacyIntent.data = Uri.parse("https://app.example/privacy-policy.html")
                startActivity(privacyIntent)
            }
            if (R.id.rlTechnicalSupport == view.id) {
                val knowledgeBaseIntent = Intent(Intent.ACTION_VIEW)
                knowledgeBaseIntent.data = Uri.parse("https://support.example/support/home")
                startActivity(knowledgeBaseIntent)
            }
            if (R.id.btnGid == view.id) {
                openOnboarding()
            }
        }
    }

    private fun bindSwitches() {
        // A switch is on when that network's field in the user's sn data is non-empty; for
        // example, vk "" leaves swVk off.
        val user = FunPayApp.instance.getUserData()

        // Listeners are removed first because setting isChecked fires onCheckedChanged, which
        // would otherwise start a login or an unlink just from redrawing.
        requireView().findViewById<SwitchCompat>(R.id.swFacebook).setOnCheckedChangeListener(null)
        requireView().findViewById<SwitchCompat>(R.id.swInstagram).setOnCheckedChangeListener(null)
        requireView().findViewById<SwitchCompat>(R.id.swVk).setOnCheckedChangeListener(null)
        requireView().findViewById<SwitchCompat>(R.id.swTwitter).setOnCheckedChangeListener(null)

        requireView().findViewById<SwitchCompat>(R.id.swFacebook).isChecked = user.sn.facebook.isNotEmpty()
        requireView().findViewById<SwitchCompat>(R.id.swInstagram).isChecked = user.sn.instagram.isNotEmpty()
        requireView().findViewById<SwitchCompat>(R.id.swVk).isChecked = user.sn.vk.isNotEmpty()
        requireView().findViewById<SwitchCompat>(R.id.swTwitter).isChecked = user.sn.twitter.isNotEmpty()

        // Listeners go back on so that only later taps by the user reach onCheckedChanged.
        requireView().findViewById<SwitchCompat>(R.id.swFacebook).setOnCheckedChangeListener(this)
        requireView().findViewById<SwitchCompat>(R.id.swInstagram).setOnCheckedChangeListener(this)
        requireView().findViewById<SwitchCompat>(R.id.swVk).setOnCheckedChangeListener(this)
        requireView().findViewById<SwitchCompat>(R.id.swTwitter).setOnCheckedChangeListener(this)
    }

    override
    fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // When offline, no login or unlink starts and the switch is set back to its old state.
        if (!isNetworkAvailable()) {
            Snackbar.make(compoundButton, getString(R.string.check_network), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
            compoundButton.isChecked = !isChecked
        } else {
            // Each branch starts that network's login when the switch turns on, or calls
            // unlinkSocial with the network key used by the server and local data when it turns
            // off.
            if (compoundButton.id == R.id.swFacebook) {
                // The Facebook result comes back through onActivityResult into callbackManager,
                // and from there to the callback registered in onCreateView.
                if (isChecked) LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_posts")) else unlinkSocial(compoundButton, isChecked, "facebook")
            }
            if (compoundButton.id == R.id.swInstagram) {
                // The Instagram web login answers with request code 120, which onActivityResult
                // handles first.
                if (isChecked) openWebLogin("Instagram") else unlinkSocial(compoundButton, isChecked, "instagram")
            }
            if (compoundButton.id == R.id.swVk) {
                // The VK result is picked up by the VKSdk.onActivityResult call at the top of
                // onActivityResult.
                if (isChecked) VKSdk.login(activity!!, "offline", "wall") else unlinkSocial(compoundButton, isChecked, "vk")
            }
            if (compoundButton.id == R.id.swTwitter) {
                if (isChecked) {
                    // A fresh client is made for each attempt and stored, because onActivityResult
                    // forwards the Twitter result to this field.
                    twitterAuthClient = TwitterAuthClient()
                    twitterAuthClient.authorize(activity!!, object: Callback<TwitterSession>() {
                        override fun success(result: Result<TwitterSession>?) {
                            val sn = "twitter"
                            // Twitter is the only network whose token comes with a secret, and
                            // both are sent.
                            val accessToken = result!!.data!!.authToken
                            val token = accessToken.token
                            val secret = accessToken.secret
                            registerSocialToken(token, sn, secret)
                        }

                        override fun failure(exception: TwitterException?) {
                            Crashlytics.logException(exception)
                            // Redrawing from saved data puts the Twitter switch back to off when
                            // no Twitter link was stored.
                            bindSwitches()
                            Log.e("my", "exception $exception")
                        }
                    })
                } else unlinkSocial(compoundButton, isChecked, "twitter")
            }
        }
    }

    private fun unlinkSocial(compoundButton: CompoundButton, isChecked: Boolean, sn: String) {
        // With exactly one linked network, the one being turned off is the last one, so a sign-out
        // dialog shows and nothing is deleted. A count of 0 or 2 and up goes to the server delete.
        val linkedCount = FunPayApp.instance.getLinkedSocialCount()
        if (linkedCount == 1) {
            showSignOutDialog()
        } else {
            // The request runs on the io scheduler and delivers on the main thread, so both
            // handlers can touch views.
            disposables.add(ApiClient.createApi().deleteSocial(sn)
                    .subscribeOn(Schedulers.io())
                    .observeOn(
                            AndroidSchedulers.mainThread())
                    .subscribe({
                        // The network is cleared from local data before bindSwitches, so the
                        // redraw shows it unlinked.
                        FunPayApp().clearSocial(sn)
                        bindSwitches()
                        requireView().findViewById<ProgressBar>(R.id.progressBarSetting)
                                .visibility = View.GONE
                    }) { _ ->
                        requireView().findViewById<ProgressBar>(R.id.progressBarSetting)
                                .visibility = View.GONE
                        // On failure the switch goes back to where it was before the user toggled
                        // it, with its listener off so that this starts no login.
                        compoundButton.setOnCheckedChangeListener(null)
                        compoundButton.isChecked = !isChecked
                        compoundButton.setOnCheckedChangeListener(this)
                    })
        }
    }

    private fun openWebLogin(key: String?) {
        // The progress bar is hidden before leaving, since the result comes back through
        // onActivityResult.
        requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.GONE
        val intent = Intent(activity, WebLoginActivity::class.java)
        intent.putExtra("key", key)
        intent.putExtra("result", true)
        // Request code 120 is the one the first branch of onActivityResult handles. Started from the
        // activity, like the other logins, so MainActivity hands 120 on unchanged.
        activity!!.startActivityForResult(intent, 120)
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Called for every result, whatever the request code. On a VK login the token is
        // registered with an empty secret, and VK errors are only logged.
        VKSdk.onActivityResult(requestCode, resultCode, data, object: VKCallback<VKAccessToken> {
            override fun onResult(res: VKAccessToken) {
                val sn = "vk"
                registerSocialToken(res.accessToken, sn, "")
            }

            override fun onError(error: VKError) {
                Crashlytics.logException(error.httpError)
            }
        })
        // A 120 result with RESULT_OK may carry an "error" extra, shown anchored to the Facebook
        // switch. The switches are then redrawn in either case.
        if (requestCode == 120 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val error = data.getStringExtra("error")
                if (error != null) Snackbar.make(requireView().findViewById<SwitchCompat>(R.id.swFacebook), error, Snackbar.LENGTH_LONG).show()
            }
            bindSwitches()
            requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.GONE
        } else if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            twitterAuthClient.onActivityResult(requestCode, resultCode, data)
        } else {
            if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
                super.onActivityResult(requestCode, resultCode, data)
                twitterAuthClient.onActivityResult(requestCode, resultCode, data)
            } else if (requestCode == 64206 && resultCode == Activity.RESULT_OK) {
                // Facebook login result
                callbackManager.onActivityResult(requestCode, resultCode, data)
            } else {
                // Every other result lands here and redraws from saved data. For example, a
                // Facebook cancel (64206 with RESULT_CANCELED) or a non-OK 120 turns the switch
                // back off.
                bindSwitches()
                requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.GONE

            }
        }
    }

    override
    fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any request still running, so its handlers no longer run once the
        // fragment is gone.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    @SuppressLint("InflateParams")
    private fun showSignOutDialog() {
        requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.GONE
        // The dialog cannot be cancelled, so the tvSignOut tap is the only way out of it.
        val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogCustom)
        val inflater = activity!!.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_exit, null)
        builder.setView(dialogLayout)
                .setCancelable(false)
        val dialog = builder.create()
        dialog.show()
        dialogLayout.findViewById<TextView>(R.id.tvSignOut).setOnClickListener {
            // Redrawing turns the toggled-off switch back on, because the stored data still shows
            // that network linked.
            bindSwitches()
            dialog.dismiss()
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called for this fragment at all.
        setHasOptionsMenu(true)
    }

    override
    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after super removes any items already added to the menu, so this screen shows
        // an empty menu.
        menu.clear()
    }

    private fun registerSocialToken(social_token: String, sn: String, secret: String) {
        // The progress bar stays visible until one of the two handlers hides it.
        requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.VISIBLE
        disposables.add(ApiClient.createApi().registerTokenBody(AuthSocialNetwork(social_token, sn, secret))
                .subscribeOn(Schedulers.io())
                .observeOn(
                        AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    Log.e("my", "res")
                    // The response is saved as the user before bindSwitches, so the newly linked
                    // network shows as on.
                    FunPayApp.instance.saveUser(token)
                    requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.GONE
                    bindSwitches()
                }) { error ->
                    requireView().findViewById<ProgressBar>(R.id.progressBarSetting).visibility = View.GONE
                    Crashlytics.logException(error)
                    // The message comes from getErrorMessage for the thrown error. The redraw
                    // below returns the switch to its saved, unlinked state.
                    Snackbar.make(requireView().findViewById<ProgressBar>(R.id.progressBarSetting), getErrorMessage(activity!!, error), Snackbar.LENGTH_LONG).show()
                    bindSwitches()
                })
    }
}

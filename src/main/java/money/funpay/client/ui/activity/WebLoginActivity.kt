/*
 * Runs a social-network login inside a WebView and turns the final redirect to the backend into a
 * saved user. onCreate picks a start address from the "key" extra and loads it, adding a bearer
 * header when a token already exists. Every navigation passes through handleUrl. It toggles the
 * progress bar on known provider pages and loads ordinary pages itself. For addresses that
 * isBackendUrl accepts, it requests a token instead of loading the page. On success the user is
 * saved, cookies are cleared, and the activity either opens UserLocations or just finishes;
 * failures go through finishWithError.
 */
package money.funpay.client.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_web_login.*
import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.core.ApiClient

class WebLoginActivity : BaseActivity() {
    private lateinit var webView: WebView
    private lateinit var context: Context
    private val disposables = CompositeDisposable()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_login)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "web_login", "web_login")
        if (intent == null) {
            finish()
        }
        context = this
        // Selects the provider. A null key, or a value other than the four handled below, leaves
        // the WebView blank.
        val key = intent.getStringExtra("key")
        // When true, a successful login returns to the caller instead of moving on to choosing a
        // location.
        val resultOnly = intent.getBooleanExtra("result", false)
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Both shouldOverrideUrlLoading overloads return true, so the WebView never follows a link
        // by itself. handleUrl decides whether to load each one, and that is what keeps backend
        // redirects from being opened as pages.
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    handleUrl(request.getUrl().toString(), view)
                }
                return true
            }


            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                handleUrl(url, view)
                return true
            }

            private fun handleUrl(url: String?, view: WebView?) {

                // Query and fragment may carry auth codes, so they stay out of the log
                Log.e("my", "login  ${url?.substringBefore('?')?.substringBefore('#')}")
                if (url != null) {
                    // These are the providers' own entry pages, so the spinner is hidden and the
                    // user can interact with them.
                    if (url.startsWith("https://www.instagram.com/accounts") || url.startsWith("https://oauth.vk.com")
                            || url.startsWith("https://twitter.com/oauth") || url.startsWith("https://m.facebook.com/login")) {
                        progressBar.visibility = View.GONE
                    }
                    // These addresses come after the user submits on a provider page, so the
                    // spinner is shown again while they load.
                    if (url.startsWith("https://www.instagram.com/oauth") || url.startsWith("https://login.vk.com")
                            || url.startsWith("https://twitter.com/login") || url.startsWith("https://m.facebook.com/v2.10")) {
                        progressBar.visibility = View.VISIBLE
                    }
                    // A redirect back to the backend is exchanged for a token instead of being loaded
                    if (isBackendUrl(url)) {
                        Log.e("my", "____*  ${url.substringBefore('?').substringBefore('#')}")
                        // The exchange carries the auth code and the session token, so a plain-text
                        // backend address is asked for over https (the stand-in's own address stays)
                        val exchangeUrl = if (url.startsWith("http:") && ApiClient.serverUrl?.let { url.startsWith(it) } != true)
                            "https:" + url.removePrefix("http:") else url
                        // With no stored token, the exchange uses the client without the
                        // interceptor. Otherwise it uses the default client and sends the current
                        // token in a Bearer header.
                        val response = if (FunPayApp().getToken().isEmpty())
                            ApiClient.createApiWithoutInterceptor().getToken(exchangeUrl)
                        else
                            ApiClient.createApi().getTokenHeader(exchangeUrl, "Bearer " + FunPayApp().getToken())

                        disposables.add(response.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe({ token ->
                                    if (isBackendUrl(url)) {
                                        val app = FunPayApp.instance
                                        app.saveUser(token)
                                        progressBar.visibility = View.GONE
                                        // Clearing the cookies removes the provider's session from
                                        // the WebView cookie store before the activity leaves.
                                        clearCookies(context)
                                        if (!resultOnly) {
                                            val intent = Intent(context, UserLocations::class.java)
                                            // Passes the provider key on to UserLocations.
                                            intent.putExtra("key", key)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            val intent = Intent()
                                            // In result-only mode the caller gets RESULT_CANCELED
                                            // and an intent with no "error" extra. That sets it
                                            // apart from finishWithError, which returns RESULT_OK
                                            // with one.
                                            setResult(RESULT_CANCELED, intent)
                                            finish()
                                        }
                                    }
                                }) { t ->
                                    finishWithError(getErrorMessage(t))
                                })
                    } else {
                        // Non-backend pages are loaded into the same view, so the whole provider
                        // flow stays inside this activity.
                        view?.loadUrl(url)
                    }

                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself failing ends the login, not one of its images or scripts
                if (request?.isForMainFrame != false) finishWithError("Не удалось загрузить страницу")
            }

        }
        // The header is attached only to this first load. The later loadUrl calls in handleUrl
        // send no extra headers.
        val extraHeaders = HashMap<String, String>()
        if (FunPayApp().getToken().isNotEmpty()) {
            extraHeaders["Authorization"] = "Bearer " + FunPayApp.instance.getToken()
        }
        if (key != null) {
            when (key) {
                "Vkontakte" -> webView.loadUrl(ApiClient.webLoginUrl + "auth/vk", extraHeaders)
                "Twitter" -> webView.loadUrl(ApiClient.webLoginUrl + "auth/twitter", extraHeaders)
                "facebook" -> webView.loadUrl(ApiClient.webLoginUrl + "auth/facebook", extraHeaders)
                "Instagram" -> webView.loadUrl(ApiClient.webLoginUrl + "auth/instagram", extraHeaders)
            }
        }
    }


    /**
     * A URL without a host is rejected before anything else, even one that starts with serverUrl.
     * Next, a serverUrl prefix matches under any scheme. Last, a fixed host list is checked for
     * each scheme, and plain http accepts more hosts than https.
     */
    private fun isBackendUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        if (ApiClient.serverUrl != null && url.startsWith(ApiClient.serverUrl!!)) return true
        return when (uri.scheme) {
            "https" -> host == "legacy-host.example" || host == "app-host.example"
            "http" -> host == "dev.legacy-host.example" || host == "legacy-host.example"
                    || host == "dev.app-host.example" || host == "app-host.example"
            else -> false
        }
    }

    /**
     * Cookies are cleared first so a failed attempt leaves no provider session behind. The caller
     * receives RESULT_OK with the message in the "error" extra.
     */
    private fun finishWithError(message: String) {
        clearCookies(context)
        val intent = Intent()
        intent.putExtra("error", message)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun clearCookies(context: Context) {
        try {
            // API 22 and later use removeAllCookies and flush. Older versions use
            // CookieSyncManager, which is started before the removal and synced afterwards so the
            // removal is written out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so callers still go on to finish.
            Crashlytics.logException(e)
            Log.e("my", "clearCookies " + e.message)
        }

    }

    override fun onDestroy() {
        // Cancels a pending token request so its callback cannot save the user, start an activity
        // or touch views after the activity is destroyed.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        super.onDestroy()
    }
}

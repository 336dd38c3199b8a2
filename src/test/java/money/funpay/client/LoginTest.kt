/*
 * Drives each social login button of LogInActivity and checks where the app goes next. A test taps
 * a button and builds the answer that the social SDK or the web login would send back. It delivers
 * that answer through receiveResult, then waits for the backend exchange to start UserLocations
 * and checks the stored user. For VK and Facebook the SDK's token handling is reached by
 * reflection. Instagram goes through WebLoginActivity and a redirect from the backend. The last
 * tests cover a failing web page, a server error and a missing network.
 */
package money.funpay.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.vk.sdk.VKAccessToken
import money.funpay.client.model.Token
import money.funpay.client.ui.activity.LogInActivity
import money.funpay.client.ui.activity.UserLocations
import money.funpay.client.ui.activity.WebLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class LoginTest : AppTestBase() {
    /**
     * Lazy, so a test that goes offline first gets the activity created only after that.
     */
    private val login by lazy { launch(LogInActivity::class.java) }

    /** Taps a login button and returns what it started, checked to be [target]. */
    private fun tap(button: Int, target: String): Intent {
        login.findViewById<View>(button).performClick()
        val intent = shadowOf(app).nextStartedActivity
        // SDK screens are matched by activity class name. Twitter's sign-in is matched by its
        // action, which is compared when the intent has no component.
        assertEquals(target, intent.component?.className ?: intent.action)
        return intent
    }

    private fun opensLocationsAs(token: String?, check: (Token) -> Unit) {
        // Waits for the backend reply to start the next screen, then checks that it is
        // UserLocations. A null token skips the token check, for users the backend creates.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        nextStarted(UserLocations::class.java)
        val user = app.getUserData()
        if (token != null) assertEquals(token, user.token)
        check(user)
    }

    @Test
    fun vkLogsInExistingUser() {
        val started = tap(R.id.btnVk, "com.vk.sdk.VKServiceActivity")
        // The result intent is empty, so the token reaches the app through the SDK's stored
        // current token. The test sets that token with replaceToken, by reflection, before the
        // result is delivered.
        val token = VKAccessToken.tokenFromParameters(mapOf("access_token" to "vk-anna", "user_id" to "7"))
        VKAccessToken::class.java.getDeclaredMethod("replaceToken", Context::class.java, VKAccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, app, token)
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, Intent())
        opensLocationsAs("session-anna") { assertEquals("vk-anna", it.sn.vk) }
    }

    @Test
    fun facebookLogsInExistingUser() {
        val started = tap(R.id.btnFb, "com.facebook.FacebookActivity")
        // The request the SDK placed in the launch intent is taken back so that a result can be
        // built for it.
        val request = started.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-anna", login.getString(R.string.facebook_app_id), "7",
            listOf("public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null)
        // createTokenResult is called by reflection to build the parcel that goes back under the
        // SDK's result key.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        opensLocationsAs("session-anna") { assertEquals("fb-anna", it.sn.facebook) }
    }

    @Test
    fun twitterCreatesNewUser() {
        val started = tap(R.id.btnTw, "com.twitter.sdk.android.core.identity.SIGN_IN")
        // The extras tk and ts carry the answer, and tk ends up as sn.twitter.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("tk", "tw-new").putExtra("ts", "s"))
        opensLocationsAs(null) {
            // A new user: the token must be a fresh, non-empty value, not any existing session.
            assertTrue(it.token.isNotEmpty() && it.token != "session-anna" && it.token != "session-boris")
            assertEquals("tw-new", it.sn.twitter)
        }
    }

    @Test
    fun instagramWebLoginExchangesBackendRedirect() {
        val started = tap(R.id.btnIg, WebLoginActivity::class.java.name)
        assertEquals(121, shadowOf(login).nextStartedActivityForResult.requestCode)
        val webLogin = launchLeftWhileLoading(WebLoginActivity::class.java, started)
        val view = webLogin.findViewById<WebView>(R.id.webview)
        val web = shadowOf(view)
        assertEquals(server.url() + "auth/instagram", web.lastLoadedUrl)
        // The backend page is opened without following redirects, to read the Location it would
        // send the WebView to.
        val page = URL(web.lastLoadedUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val location = page.getHeaderField("Location")
        page.disconnect()
        // A page off the backend is shown, not exchanged
        web.webViewClient.shouldOverrideUrlLoading(view, "https://www.instagram.com/accounts/login")
        assertEquals("https://www.instagram.com/accounts/login", web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        // No user id is stored after the off-backend page.
        assertEquals("", app.getUserData().id)
        web.webViewClient.shouldOverrideUrlLoading(view, location)
        // The part of the redirect after "code=" is stored as sn.instagram, and WebLoginActivity
        // finishes.
        opensLocationsAs(null) { assertEquals(location.substringAfter("code="), it.sn.instagram) }
        assertTrue(webLogin.isFinishing)
    }

    @Test
    fun webLoginErrorIsShownOnLoginScreen() {
        val started = tap(R.id.btnIg, WebLoginActivity::class.java.name)
        val webLogin = launch(WebLoginActivity::class.java, started)
        val view = webLogin.findViewById<WebView>(R.id.webview)
        // An image of the page that fails to load leaves the login going
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.url() + "logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(view).webViewClient.onReceivedError(view, image, null as WebResourceError?)
        assertFalse(webLogin.isFinishing)
        // An error with no request counts as a failure of the page itself. The activity finishes
        // with RESULT_OK and an error extra, which LogInActivity then shows as its snackbar.
        shadowOf(view).webViewClient.onReceivedError(view, null as WebResourceRequest?, null as WebResourceError?)
        val web = shadowOf(webLogin)
        assertTrue(webLogin.isFinishing)
        assertEquals(Activity.RESULT_OK, web.resultCode)
        val error = web.resultIntent.getStringExtra("error")!!
        shadowOf(login).receiveResult(started, web.resultCode, web.resultIntent)
        waitFor { snackbar(login) != null }
        assertEquals(error, snackbar(login))
    }

    @Test
    fun serverErrorShowsSnackbar() {
        val started = tap(R.id.btnTw, "com.twitter.sdk.android.core.identity.SIGN_IN")
        // An empty tk leads to the error_400 message. No screen starts and no user id is saved.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("tk", "").putExtra("ts", "s"))
        waitFor { snackbar(login) != null }
        assertEquals(login.getString(R.string.error_400), snackbar(login))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("", app.getUserData().id)
    }

    @Test
    fun offlineClickStartsNothing() {
        // With no active network, the tap is refused before any SDK screen starts.
        goOffline()
        login.findViewById<View>(R.id.btnVk).performClick()
        waitFor { snackbar(login) != null }
        assertEquals(login.getString(R.string.check_network), snackbar(login))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

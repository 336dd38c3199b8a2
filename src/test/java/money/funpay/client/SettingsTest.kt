/*
 * Drives the Settings tab of MainActivity: the vk, facebook, twitter and instagram switches that
 * link or unlink a network, and the rows that open a web page or the guide. openSettings must run
 * before sw or settings is used, because it assigns both lateinit fields. Each change is checked
 * on the switches and in the user the app stores, and vkLogin asks the API directly what the
 * server now holds for a token. For one failing call, ApiClient.serverUrl is pointed at an
 * unreachable loopback port and then back at server.url().
 */
package money.funpay.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.SwitchCompat
import android.view.View
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import money.funpay.client.core.ApiClient
import money.funpay.client.model.AuthSocialNetwork
import money.funpay.client.model.Token
import money.funpay.client.ui.activity.MainActivity
import money.funpay.client.ui.activity.OnboardingActivity
import money.funpay.client.ui.activity.WebLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTestBase() {
    private lateinit var main: MainActivity
    /**
     * The settings fragment's root view, set by openSettings. sw looks up every switch in it.
     */
    private lateinit var settings: View

    /** Opens the main screen and taps the Settings tab. */
    private fun openSettings() {
        main = launch(MainActivity::class.java)
        // Tab 2 is Settings. Idling the main looper lets the fragment create its view before
        // view!! is read.
        main.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        settings = main.adapter.getSettingsFragment().view!!
    }

    private fun sw(id: Int) = settings.findViewById<SwitchCompat>(id)

    private fun user() = app.getUserData()

    /** A VK login from a new device through the app's API: the user the server answers with. */
    private fun vkLogin(token: String): Token = ApiClient.createApiWithoutInterceptor()
        .registerTokenBody(AuthSocialNetwork(token, "vk", "")).blockingFirst()

    @Test
    fun switchesShowLinkedNetworksAndVkOffUnlinksIt() {
        signInAnna()
        openSettings()
        val ids = listOf(R.id.swVk, R.id.swFacebook, R.id.swTwitter, R.id.swInstagram)
        // Anna starts with vk and facebook linked, in the order of ids.
        assertEquals(listOf(true, true, false, false), ids.map { sw(it).isChecked })
        // An unlink that fails on its way puts the switch back, and no login starts
        ApiClient.serverUrl = "http://127.0.0.1:1/"
        sw(R.id.swVk).performClick()
        waitFor { sw(R.id.swVk).isChecked }
        assertNull(shadowOf(app).nextStartedActivity)
        // The URL goes back to the test server before the second click, which is expected to
        // unlink vk.
        ApiClient.serverUrl = server.url()
        sw(R.id.swVk).performClick()
        // Both must hold: vk is cleared in the stored user and the switch is off. Facebook stays
        // linked.
        waitFor { user().sn.vk.isEmpty() && !sw(R.id.swVk).isChecked }
        assertEquals("fb-anna", user().sn.facebook)
        // A fresh login with the old vk token is expected to reach a user other than Anna, whose
        // id is 1, so the unlink took effect on the server too.
        assertNotEquals("1", vkLogin("vk-anna").id)
    }

    @Test
    fun switchingOnLinksTwitterAndOpensInstagramWebLogin() {
        signInAnna()
        openSettings()
        // Switching twitter on starts the Twitter SDK's sign-in, and nothing is linked until its
        // result comes back.
        sw(R.id.swTwitter).performClick()
        val signIn = shadowOf(app).nextStartedActivity
        assertEquals(TwitterAuthClient.ACTION_SIGN_IN, signIn.action)
        // Feeds the sign-in result back to main with extras tk and ts. The stored twitter link is
        // then expected to equal tk.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("tk", "tw-anna").putExtra("ts", "s"))
        waitFor { user().sn.twitter == "tw-anna" && sw(R.id.swTwitter).isChecked }
        // Linking keeps the same user: id 1 and the vk link are unchanged.
        assertEquals("1", user().id)
        assertEquals("vk-anna", user().sn.vk)

        sw(R.id.swInstagram).performClick()
        val web = nextStarted(WebLoginActivity::class.java)
        assertEquals("Instagram", web.getStringExtra("key"))
        assertTrue(web.getBooleanExtra("result", false))
        // The web login's error comes back to the switches' screen, which shows it
        shadowOf(main).receiveResult(web, Activity.RESULT_OK, Intent().putExtra("error", "Page failed"))
        // A result holding an error leaves the switch off.
        assertFalse(sw(R.id.swInstagram).isChecked)
        waitFor { snackbar(main) == "Page failed" }
    }

    @Test
    fun onlyNetworkStaysAndOfflineTogglesGoBack() {
        // A user whose only link is vk, made through the API so that the server holds it too.
        val solo = vkLogin("vk-solo")
        app.saveUser(solo)
        app.setAuthorized()
        openSettings()
        // Turning off the last linked network brings up a dialog, and the switch reads off while
        // the dialog is up.
        sw(R.id.swVk).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(sw(R.id.swVk).isChecked)
        // tvSignOut closes the dialog and puts the switch back on. vk stays linked locally and on
        // the server, since vk-solo still gives the same id.
        dialog.findViewById<View>(R.id.tvSignOut).performClick()
        assertTrue(sw(R.id.swVk).isChecked)
        assertFalse(dialog.isShowing)
        assertEquals("vk-solo", user().sn.vk)
        assertEquals(solo.id, vkLogin("vk-solo").id)

        goOffline()
        // Offline, switching twitter on is undone at once and check_network is shown in a
        // snackbar.
        sw(R.id.swTwitter).performClick()
        assertFalse(sw(R.id.swTwitter).isChecked)
        waitFor { snackbar(main) == main.getString(R.string.check_network) }
    }

    @Test
    fun rowsOpenBrowserAndGuide() {
        signInAnna()
        openSettings()
        // Privacy policy and technical support each open a fixed address through an ACTION_VIEW
        // intent.
        settings.findViewById<View>(R.id.rlPrivacyPolicy).performClick()
        val privacy = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(Uri.parse("https://app.example/privacy-policy.html"), privacy.data)
        settings.findViewById<View>(R.id.rlTechnicalSupport).performClick()
        assertEquals(Uri.parse("https://support.example/support/home"), shadowOf(app).nextStartedActivity.data)
        settings.findViewById<View>(R.id.btnGid).performClick()
        // The guide opened from Settings passes settings=false. The default true makes a missing
        // extra fail.
        assertFalse(nextStarted(OnboardingActivity::class.java).getBooleanExtra("settings", true))
    }
}

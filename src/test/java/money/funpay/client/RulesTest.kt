/*
 * Checks two things without the places screens: how failures turn into user messages, and what the
 * app's stored preferences keep, merge and clear. The error test runs each failure in one table
 * through both the activity's and ErrorFragment's getErrorMessage, so the two must agree and each
 * call must log the failure. The preferences test goes only through app's save, get, persist and
 * clear calls, in an order where each step depends on the state left by the step before.
 */
package money.funpay.client

import com.google.gson.JsonSyntaxException
import money.funpay.client.model.Locations
import money.funpay.client.model.Token
import money.funpay.client.ui.activity.LogInActivity
import money.funpay.client.ui.errors.ErrorFragment
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException

class RulesTest : AppTestBase() {

    /**
     * Builds a retrofit2 HttpException that carries only the status code, with an empty body and
     * no media type.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))

    @Test
    fun errorMessagesMapCodesAndFailuresAndLogEach() {
        val activity = launch(LogInActivity::class.java)
        val fragment = ErrorFragment()
        // commitNow attaches the fragment at once, so it is added before getErrorMessage is called
        // on it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "errors").commitNow()
        // 418 has no message of its own and falls back to error_no_internet.
        // SocketTimeoutException and IOException share error_ssl while online, and
        // IllegalStateException gets the general error.
        val cases = mapOf(
            http(400) to R.string.error_400, http(401) to R.string.error_401, http(403) to R.string.error_403,
            http(404) to R.string.error_404, http(408) to R.string.error_408, http(500) to R.string.error_500,
            http(501) to R.string.error_501, http(502) to R.string.error_502, http(503) to R.string.error_503,
            http(504) to R.string.error_504, http(418) to R.string.error_no_internet,
            SocketTimeoutException() to R.string.error_ssl, NullPointerException() to R.string.error_npe,
            JsonSyntaxException("x") to R.string.error_jse, IOException() to R.string.error_ssl,
            IllegalStateException() to R.string.error)
        for ((failure, message) in cases) {
            // The log is cleared for each case so that the count below sees only this case's two
            // calls.
            ShadowLog.clear()
            // failure.toString() is the assertion message, so a failing run names its case.
            assertEquals(failure.toString(), activity.getString(message), activity.getErrorMessage(failure))
            assertEquals(failure.toString(), activity.getString(message), fragment.getErrorMessage(activity, failure))
            // Exactly two entries must carry this very throwable, one for each getErrorMessage
            // call. The === check keeps entries of other throwables out of the count.
            assertEquals(2, ShadowLog.getLogs().count { it.throwable === failure })
        }
        // Offline, a timeout maps to error_ste instead of error_ssl, so the message depends on
        // connectivity as well as on the failure.
        goOffline()
        assertEquals(activity.getString(R.string.error_ste), activity.getErrorMessage(SocketTimeoutException()))
        assertEquals(activity.getString(R.string.error_ste), fragment.getErrorMessage(activity, SocketTimeoutException()))
    }

    @Test
    fun preferencesKeepTokenCountNetworksAndPersistChoices() {
        app.saveUser(Token().apply { token = "session-anna"; sn.vk = "vk-anna"; sn.facebook = "fb-anna" })
        // A token answer without a session token keeps the stored one
        app.saveUser(Token().apply { sn.vk = "vk-anna"; sn.facebook = "fb-anna"; sn.twitter = "tw" })
        assertEquals("session-anna", app.getToken())
        // 3 counts vk, facebook and twitter: the second save merged twitter into the links already
        // stored.
        assertEquals(3, app.getLinkedSocialCount())
        // Clearing facebook takes the count from 3 to 2. myspace is no known network, and clearing
        // it changes nothing.
        app.clearSocial("facebook")
        app.clearSocial("myspace")
        assertEquals(2, app.getLinkedSocialCount())
        // A cleared network reads as an empty string, not null.
        assertEquals("", app.getUserData().sn.facebook)

        app.saveTempCountry(Locations("kz", "Казахстан", Locations.Geometry(), true))
        app.saveTempCity(Locations("3", "Алматы", Locations.Geometry(), true))
        // The temp country is held apart, so getCountry still gives the empty default until
        // persistTempCountry runs.
        assertEquals("", app.getCountry().name)
        app.persistTempCountry()
        app.persistTempCity()
        assertEquals("Казахстан", app.getCountry().name)
        assertEquals("3", app.getCity().id)

        app.markFirstLaunch()
        app.setAuthorized()
        // Flags, token, city and code all go back to their empty defaults in one call.
        app.clearPreferences()
        assertFalse(app.isAuthorized() || app.isFirstLaunch())
        assertEquals("", app.getToken())
        assertEquals("", app.getCity().name)
        assertTrue(app.getCode().isEmpty())
    }
}

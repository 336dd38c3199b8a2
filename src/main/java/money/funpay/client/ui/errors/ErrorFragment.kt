/*
 * Gives fragments shared helpers: turning a Throwable into a string resource, checking
 * connectivity, opening OnboardingActivity without settings, and finding child views through a
 * cache. getCachedView fills the cache from the current view, and onDestroyView empties it.
 * getErrorMessage logs each throwable to Crashlytics and then tests its type in a fixed order, so
 * earlier checks win.
 */
package money.funpay.client.ui.errors

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.app.Fragment
import android.view.View

import com.crashlytics.android.Crashlytics

import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import money.funpay.client.R
import money.funpay.client.ui.activity.OnboardingActivity

import retrofit2.HttpException

open class ErrorFragment : Fragment() {

    /**
     * [Views]
     * Views cache.
     */
    private var views: HashMap<Int, View?>? = null


    /**
     * Needs an attached fragment, since activity!! throws otherwise; it returns false when there
     * is no ConnectivityManager or no active network.
     */
    fun isNetworkAvailable(): Boolean {
        val activity = activity!!
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connectivityManager is ConnectivityManager) {
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }
        return false
    }

    fun getErrorMessage(context: Context, t: Throwable): String {
        Crashlytics.logException(t)

        // Maps HTTP errors by status code; any other code, for example 429, falls to the
        // no-internet message.
        if (t is HttpException) {
            return when (t.code()) {
                401 -> getString(R.string.error_401)  // Not Authorized
                403 -> getString(R.string.error_403)  // Forbidden
                404 -> getString(R.string.error_404)  // Not Found
                408 -> getString(R.string.error_408)  // Request Timeout
                500 -> getString(R.string.error_500)  // Internal Server Error
                501 -> getString(R.string.error_501)  // Not Implemented
                502 -> getString(R.string.error_502)  // Bad Gateway
                503 -> getString(R.string.error_503)  // Service Unavailable
                504 -> getString(R.string.error_504)  // Gateway Timeout
                400 -> getString(R.string.error_400)  // Bad Request
                else -> getString(R.string.error_no_internet)
            }
        }
        if (t is SocketTimeoutException || t is UnknownHostException || t is ConnectException) {
            // An unknown host or a refused connection gets error_ste. When the network is up, a
            // timeout skips this branch and, being an IOException, gets error_ssl below.
            if (!isNetworkAvailable() || (t is UnknownHostException) || (t is ConnectException)) {
                return getString(R.string.error_ste)
            }
        }
        if (t is NullPointerException) {
            return getString(R.string.error_npe)
        }
        if (t is JsonSyntaxException) {
            return getString(R.string.error_jse)
        }
        // Every type listed is an IOException, so any IOException not matched earlier, such as a
        // timeout while online, gets error_ssl.
        if (
            t is SSLHandshakeException ||
            t is MalformedJsonException ||
            t is IOException ||
            t is SocketException
        ) {
            return getString(R.string.error_ssl)
        }
        // Anything else, for example an IllegalArgumentException, gets the generic message.
        return getString(R.string.error)
    }

    // The fragment's view, for code that runs only while it exists
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun openOnboarding() {
        val intent = Intent(activity, OnboardingActivity::class.java)
        intent.putExtra("settings", false)
        startActivity(intent)
    }

    fun clearViews() {
        if (null != views) {
            views?.clear()
        }
    }

    /**
     *
     * @param id view ID
     * @return [View or null]
     */
    fun getCachedView(id: Int): View? {
        // Creates the cache lazily, on the first lookup.
        if (views == null) {
            views = HashMap()
        }
        var view = views!![id]
        // A null entry, whether never stored or a failed lookup stored earlier, causes a fresh
        // findViewById, so IDs missing from the layout are searched on every call.
        if (view == null) {
            // When there is no view, nothing is cached and null is returned.
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            views!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached child views of the destroyed layout so a recreated view never gets
        // them.
        clearViews()
    }

}

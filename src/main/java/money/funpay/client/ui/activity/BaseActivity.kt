/*
 * Base activity that other screens extend for three shared services: a connectivity check, a
 * custom action-bar title, and a mapping from thrown errors to user-facing string resources.
 * getErrorMessage calls isNetworkAvailable to tell a timeout with no network apart from other
 * timeouts, and it reports every error it maps to Crashlytics. Pressing the action bar's home
 * button closes the activity.
 */
package money.funpay.client.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import money.funpay.client.R
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

open class BaseActivity : android.support.v7.app.AppCompatActivity() {

    /**
     * True only when the connectivity service is there and reports an active network that is
     * connected; a missing service or no active network both give false.
     */
    fun isNetworkAvailable(): Boolean {
        val connMng = getSystemService(Context.CONNECTIVITY_SERVICE)
        val netInfo = if (connMng is ConnectivityManager) connMng.activeNetworkInfo else null
        return netInfo?.isConnected ?: false
    }

    @SuppressLint("InflateParams")
    open fun setCustomTitle(titleStringRes: Int) {
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val customV = LayoutInflater.from(this).inflate(R.layout.titleview, null)
        val tvTitle = customV.findViewById<TextView>(R.id.title)
        tvTitle.text = getString(titleStringRes)
        supportActionBar!!.customView = customV
    }

    /**
     * Every throwable goes to Crashlytics before it is mapped. The when takes the first branch
     * that matches, and the timeout, unknown-host and connect exceptions are all IOExceptions, so
     * their branch must stay above the IOException one or they would get error_ssl. HTTP codes
     * outside the ten listed fall back to error_no_internet, so a 418 shows the no-internet text.
     */
    fun getErrorMessage(ex: Throwable): String {
        Crashlytics.logException(ex)
        return when (ex) {
            is HttpException -> {
                return when (ex.code()) {
                    400 -> getString(R.string.error_400)
                    401 -> getString(R.string.error_401)
                    403 -> getString(R.string.error_403)
                    404 -> getString(R.string.error_404)
                    408 -> getString(R.string.error_408)
                    500 -> getString(R.string.error_500)
                    501 -> getString(R.string.error_501)
                    502 -> getString(R.string.error_502)
                    503 -> getString(R.string.error_503)
                    504 -> getString(R.string.error_504)
                    else -> getString(R.string.error_no_internet)
                }
            }
            is SocketTimeoutException, is UnknownHostException, is ConnectException -> {
                // An unknown host or a refused connection gets error_ste, and so does a timeout
                // with no active network; any other timeout gets the SSL message.
                if (!isNetworkAvailable() ||
                        ex is UnknownHostException ||
                        ex is ConnectException ) getString(R.string.error_ste)
                else getString(R.string.error_ssl)
            }
            is NullPointerException -> {
                getString(R.string.error_npe)
            }
            is JsonSyntaxException -> {
                getString(R.string.error_jse)
            }
            is SSLHandshakeException, is MalformedJsonException, is IOException,
            is SocketException -> {
                getString(R.string.error_ssl)
            }
            else -> {
                getString(R.string.error)
            }
        }
    }

    /**
     * The home item finishes the activity, and the item is still passed on to the superclass; a
     * null item makes !! throw.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        when (menuItem!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

}

// The host's part of starting the app: Robolectric stands for the device here. Starts the backend
// stand-in on this machine, points the app's setting at it, launches the manifest's launcher
// activity, follows the screens it opens and prints the one it lands on with its visible texts.
package stub.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import money.funpay.client.core.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = BackendServer.start(0, File("../stubs/backend/data.json"))
        ApiClient.serverUrl = server.url()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            // Let the app run: its timers, and the answers of the backend on the io threads
            repeat(20) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            }
            intent = shadowOf(app).nextStartedActivity
        }
        println("Screen: " + screen!!.javaClass.simpleName)
        printTexts(screen.window.decorView)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

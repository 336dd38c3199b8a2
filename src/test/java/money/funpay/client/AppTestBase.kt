package money.funpay.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Locations
import money.funpay.client.model.Token
import money.funpay.client.ui.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import java.io.File

/** The app as Robolectric creates it from the manifest, against the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: BackendServer
    val app: FunPayApp get() = FunPayApp.instance

    @Before
    fun startBackend() {
        server = BackendServer.start(0, File("../stubs/backend/data.json"))
        ApiClient.serverUrl = server.url()
    }

    @After
    fun stopBackend() {
        server.stop()
        ApiClient.serverUrl = null
    }

    /** Lets the io threads answer and the main looper deliver, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Holds the app's io work while [act] runs, then lets it go: what [act] asks for is on its way all through it. */
    fun <T> whileLoading(act: () -> T): T {
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            return act()
        } finally {
            RxJavaPlugins.reset()
            io.triggerActions()
        }
    }

    /** Launches [type]; the user leaves it and comes back while its first requests are on their way. */
    fun <T : Activity> launchLeftWhileLoading(type: Class<T>, intent: Intent? = null): T =
        whileLoading { Robolectric.buildActivity(type, intent).setup().pause().resume().get() }

    /** The main screen, its tabs picked in turn while the pages they ask for are on their way. */
    fun mainPickingTabsWhileLoading(vararg tabs: Int): MainActivity = whileLoading {
        launch(MainActivity::class.java).also { main ->
            tabs.forEach { main.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(it)!!.select() }
        }
    }

    /** The next activity the app started, checked to be of [type]. */
    fun nextStarted(type: Class<*>): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return intent
    }

    /** Opens the screen the app started next, as the system would. */
    fun <T : Activity> follow(type: Class<T>): T = launch(type, nextStarted(type))

    /** A user who logged in with VK and Facebook and chose Moscow, as the stand-in's data holds them. */
    fun signInAnna() {
        app.saveUser(Token().apply {
            token = "session-anna"; id = "1"; sn.vk = "vk-anna"; sn.facebook = "fb-anna"
        })
        app.saveCity(Locations("1", "Москва", Locations.Geometry(), true))
        app.setAuthorized()
    }

    /** The row at [position], scrolled to and laid out. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position); measure(0, 0); layout(0, 0, 1000, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun snackbar(activity: Activity): String? =
        activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    fun goOffline() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
    }
}

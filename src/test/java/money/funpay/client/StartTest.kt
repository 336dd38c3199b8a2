/*
 * Checks how the app starts: which screen SplashActivity opens on a first launch, on a later
 * launch without sign-in and on a signed-in launch, and how OnboardingActivity pages through and
 * ends. splashOpens launches the splash with the launcher intent, lets 1.5 seconds of main-looper
 * time pass and returns the next started intent. Each call therefore sees the state that the app
 * calls before it have set. The two onboarding tests differ in the settings extra: without it, the
 * last page leads to LogInActivity and sets isFirstLaunch; with false, the screen only closes.
 */
package money.funpay.client

import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import money.funpay.client.ui.activity.LogInActivity
import money.funpay.client.ui.activity.MainActivity
import money.funpay.client.ui.activity.OnboardingActivity
import money.funpay.client.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

class StartTest : AppTestBase() {

    private fun splashOpens(): Intent {
        // The package's launch intent is the one a home screen sends.
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        // 1500 ms of main-looper time is expected to cover the splash delay, after which the
        // splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(splash.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun splashRoutesByFirstLaunchAndAuthorization() {
        // With nothing stored, onboarding comes first. After markFirstLaunch the route is login,
        // and a signed-in user goes to the main screen.
        assertEquals(OnboardingActivity::class.java.name, splashOpens().component!!.className)
        app.markFirstLaunch()
        assertEquals(LogInActivity::class.java.name, splashOpens().component!!.className)
        signInAnna()
        assertEquals(MainActivity::class.java.name, splashOpens().component!!.className)
    }

    @Test
    fun onboardingPagesThroughToLogin() {
        val onboarding = launch(OnboardingActivity::class.java)
        val next = onboarding.findViewById<Button>(R.id.btnFurther)
        val pager = onboarding.findViewById<ViewPager>(R.id.view_pager)
        // There are six pages, so five clicks of Next reach the last page, index 5, where the
        // button reads start.
        assertEquals(6, pager.adapter!!.count)
        repeat(5) { next.performClick() }
        assertEquals(5, pager.currentItem)
        assertEquals(onboarding.getString(R.string.start), next.text.toString())
        // The back arrow steps back a page and Next comes back
        onboarding.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(4, pager.currentItem)
        assertEquals(onboarding.getString(R.string.further), next.text.toString())
        // From page 4, one click returns to page 5, and a second click, on start, ends onboarding.
        next.performClick()
        next.performClick()
        assertTrue(app.isFirstLaunch())
        nextStarted(LogInActivity::class.java)
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun onboardingFromSettingsJustCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java).putExtra("settings", false)
        val onboarding = launch(OnboardingActivity::class.java, intent)
        val next = onboarding.findViewById<Button>(R.id.btnFurther)
        // Six clicks: five reach the last page and one presses start.
        repeat(6) { next.performClick() }
        assertTrue(onboarding.isFinishing)
        assertFalse(app.isFirstLaunch())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The page indicator is expected to stay visible when onboarding is opened from settings.
        assertEquals(View.VISIBLE, onboarding.findViewById<View>(R.id.indicator).visibility)
    }
}

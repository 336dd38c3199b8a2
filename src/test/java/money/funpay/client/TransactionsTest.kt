/*
 * Tests the Transactions tab of MainActivity and the date and amount text of TransactionsAdapter.
 * transactionsTab opens the tab while switching tabs during the first page load, then finds the
 * TransactionsFragment's view, from which the list, the empty message and the guide button are
 * read. One test destroys MainActivity while a page is loading and checks that no log under tag my
 * begins with progressBarTransaction. The date test uses the adapter on its own with a FrameLayout
 * parent and the clock pinned to the current instant.
 */
package money.funpay.client

import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import money.funpay.client.adapter.TransactionsAdapter
import money.funpay.client.core.ApiClient
import money.funpay.client.model.AuthSocialNetwork
import money.funpay.client.model.Transaction
import money.funpay.client.ui.activity.MainActivity
import money.funpay.client.ui.activity.OnboardingActivity
import money.funpay.client.ui.errors.TransactionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TransactionsTest : AppTestBase() {

    private fun transactionsTab(): Pair<MainActivity, View> {
        // The tab shown, left and shown again while its first page is on its way
        val main = mainPickingTabsWhileLoading(1, 0, 1)
        // The fragment is found by type, not by tag or id, and the test waits until its view
        // exists.
        waitFor { main.supportFragmentManager.fragments.any { it is TransactionsFragment && it.view != null } }
        return main to main.supportFragmentManager.fragments.first { it is TransactionsFragment }.view!!
    }

    @Test
    fun listsTransactionsPagedOnScroll() {
        signInAnna()
        val (main, page) = transactionsTab()
        val list = page.findViewById<RecyclerView>(R.id.recycListTransactions)
        // One page holds 20 transactions; scrolling past the end brings the count to 25.
        waitFor { list.adapter!!.itemCount == 20 }
        list.scrollBy(0, 100000)
        waitFor { list.adapter!!.itemCount == 25 }
        // With transactions present, the empty message stays gone.
        assertEquals(View.GONE, page.findViewById<View>(R.id.rlMessageTransaction).visibility)
        page.findViewById<View>(R.id.btnGidTransactions).performClick()
        assertFalse(nextStarted(OnboardingActivity::class.java).getBooleanExtra("settings", true))
        main.finish()
    }

    @Test
    fun aNewUserSeesTheEmptyMessage() {
        signInAnna()
        // A vk login with a token nobody holds is expected to give a fresh user with no
        // transactions. Saving that user replaces Anna before the tab opens.
        val user = ApiClient.createApiWithoutInterceptor().registerTokenBody(AuthSocialNetwork("vk-new", "vk", "")).blockingFirst()
        app.saveUser(user)
        val (_, newPage) = transactionsTab()
        waitFor { newPage.findViewById<View>(R.id.rlMessageTransaction).visibility == View.VISIBLE }
        assertEquals(0, newPage.findViewById<RecyclerView>(R.id.recycListTransactions).adapter!!.itemCount)
    }

    @Test
    fun leavingWhileAPageIsOnItsWayLeavesItsViewsAlone() {
        signInAnna()
        // The screen is set up, switched to tab 1 and destroyed inside whileLoading, so it is gone
        // before the pending page is handled.
        whileLoading {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            screen.get().findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(1)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            screen.pause().stop().destroy()
        }
        // Idling after the block lets any late answer run against the destroyed screen, which the
        // log check below then covers.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("my").none { it.msg.startsWith("progressBarTransaction") })
    }

    @Test
    fun datesReadTodayYesterdayThisYearAndOtherYears() {
        val parent = FrameLayout(app)
        val adapter = TransactionsAdapter()
        val now = Calendar.getInstance()
        // Pins the system clock to the same instant as now, so the adapter's today and yesterday
        // are measured against the dates built here.
        SystemClock.setCurrentTimeMillis(now.timeInMillis)
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) }
        // Two days away from today within this year, and a date of last year
        val thisYear = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, if (now.get(Calendar.DAY_OF_YEAR) > 2) -2 else 2) }
        val lastYear = (now.clone() as Calendar).apply { add(Calendar.YEAR, -1) }
        val dates = listOf(now, yesterday, thisYear, lastYear)
        // The timestamp is given as seconds in a string, so milliseconds are divided by 1000.
        adapter.setItems(ArrayList(dates.map { Transaction.Items("1", "Cafe", "150", (it.timeInMillis / 1000).toString()) }))
        val shown = dates.indices.map { i ->
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.tvDate).text.toString()
        }
        val locale = Locale.getDefault()
        // Today and yesterday come from string resources. Other dates of this year leave out the
        // year and older dates keep it, with month names in the default locale.
        assertEquals(listOf(app.getString(R.string.today), app.getString(R.string.yesterday),
            SimpleDateFormat("d MMMM", locale).format(thisYear.time),
            SimpleDateFormat("d MMMM yyyy", locale).format(lastYear.time)), shown)
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 0)
        // The quantity text is expected to be negative_quantity formatted with the raw 150.
        assertEquals(app.getString(R.string.negative_quantity, "150"), holder.itemView.findViewById<TextView>(R.id.tvQuantity).text.toString())
    }
}

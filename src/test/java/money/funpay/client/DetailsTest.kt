/*
 * Robolectric tests of the details screen against the backend that AppTestBase starts. The first
 * test walks the flattened rows of SectionsAdapter in order: the header, then the titled sections
 * with their child rows, the social row and the how-it-works pager. It also follows one social
 * link. The second test checks the header's read-more toggle and a rebind to an empty place.
 */
package money.funpay.client

import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import money.funpay.client.model.Places
import money.funpay.client.ui.activity.DetailsActivity
import money.funpay.client.ui.activity.holder.PlaceViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class DetailsTest : AppTestBase() {

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the message text of each page the pager has attached. Pages not yet created are
     * missing from the list.
     */
    private fun ViewPager.messages() = (0 until childCount).map { getChildAt(it).text(R.id.tvMessage) }

    @Test
    fun detailsShowHeaderSectionsLinksAndHowItWorks() {
        // The saved code is expected to show up on a later page of the how-it-works pager.
        app.saveCode("1234 5678")
        val intent = Intent(app, DetailsActivity::class.java).putExtra("id", 101L)
        // The activity is paused and resumed while its requests are held, so the screen must still
        // fill in once the answers arrive.
        val details = launchLeftWhileLoading(DetailsActivity::class.java, intent)
        val info = details.findViewById<RecyclerView>(R.id.recycInfo)
        waitFor { info.adapter != null }

        val header = info.row(0)
        assertEquals(listOf("Cafe Luna", "Кафе", "300", "1 like = 0.5 ₽", "Up to 10% of the bill", "Кафе «Cafe Luna», Москва."),
            listOf(R.id.tvNameDetails, R.id.tvTypeDetails, R.id.tvBalanceDetails, R.id.tvExchangeDetails,
                R.id.tvDiscountCheckDetails, R.id.tvDecsDetails).map { header.text(it) })
        assertEquals(View.GONE, header.findViewById<View>(R.id.tvReadMore).visibility)

        // Addresses join "city, street" and the phones; hashtags get "#", the last one a closing newline
        assertEquals(listOf("Addresses", "Москва, наб. Реки, 13\n+7 900 101-00-04", "Hashtags", "#funpay", "#p101\n",
            "Social networks"), (1..6).map { (info.row(it) as TextView).text.toString() })
        assertEquals(listOf("How to save with likes", "Отметьте место", "Покажите промокод"),
            (8..10).map { (info.row(it) as TextView).text.toString() })
        // Row 0 is the header, rows 1 to 7 are the address, hashtag and social sections, rows 8 to
        // 10 are a titled section with two rows, and row 11 is the pager: 12 rows in all.
        assertEquals(12, info.adapter!!.itemCount)

        val social = info.row(7).findViewById<RecyclerView>(R.id.recycSocial)
        assertEquals(2, social.adapter!!.itemCount)
        // Tapping the second network must start a VIEW intent that carries that network's url.
        social.row(1).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.org/t/p101"), view.data)

        val pager = info.row(11).findViewById<ViewPager>(R.id.vpPager)
        assertEquals(3, pager.adapter!!.count)
        assertTrue(pager.messages()[0].contains("#funpay"))
        // Moving to the last page and laying the row out again lets the pager attach its later
        // pages before they are read.
        pager.currentItem = 2
        info.row(11)
        assertTrue(pager.messages().any { it.contains("1234 5678") })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addressWithoutStreetAndLongDescriptionReadMore() {
        val details = launch(DetailsActivity::class.java, Intent(app, DetailsActivity::class.java).putExtra("id", 103L))
        val info = details.findViewById<RecyclerView>(R.id.recycInfo)
        waitFor { info.findViewHolderForAdapterPosition(0) != null }
        val header = info.findViewHolderForAdapterPosition(0)!!.itemView
        val readMore = header.findViewById<TextView>(R.id.tvReadMore)
        val description = header.findViewById<TextView>(R.id.tvDecsDetails)
        waitFor { readMore.visibility == View.VISIBLE }
        readMore.performClick()
        assertEquals(details.getString(R.string.read_less), readMore.text.toString())
        // Expanded, the description may show 175 lines. Collapsed, the limit returns to 4.
        assertEquals(175, description.maxLines)
        readMore.performClick()
        assertEquals(details.getString(R.string.read_more), readMore.text.toString())
        assertEquals(4, description.maxLines)
        // Place 103 has no street, so its address row shows only the city.
        assertEquals("Москва", (info.row(2) as TextView).text.toString())
        // Bound again, expanded, to a place without a description: nothing of the last one stays
        readMore.performClick()
        (info.findViewHolderForAdapterPosition(0) as PlaceViewHolder).bind(details, Places())
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(readMore, description, header.findViewById<View>(R.id.lineVer)).map { it.visibility })
        // The collapsed limit of 4 comes back even though the holder was left expanded before the
        // rebind.
        assertEquals(4, description.maxLines)
    }
}

/*
 * Loads one place's details by the "id" intent extra and shows them as a sectioned list in
 * recycInfo. The request runs on the IO scheduler and its result is delivered on the main thread.
 * The success consumer builds an ordered list of Section objects; the build helpers append to that
 * same list, so the order of the calls sets the order on screen. The subscription is held in
 * disposables, which onDestroy disposes. On a failed request the progress bar is hidden and a
 * Snackbar shows the error.
 */
package money.funpay.client.ui.activity

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_details.*

import money.funpay.client.R
import money.funpay.client.core.ApiClient
import money.funpay.client.model.Places
import money.funpay.client.ui.activity.holder.ChildCategory
import money.funpay.client.ui.activity.holder.Section
import money.funpay.client.ui.activity.holder.SectionsAdapter

class DetailsActivity : BaseActivity() {
    /**
     * Holds the details request so that onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "place_details", "place_details")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        setCustomTitle(R.string.place_details)
        try {
            // A missing "id" extra gives 0, and 0 is still sent to getPlaceDetails.
            val id = intent.getLongExtra("id", 0)
            disposables.add(ApiClient.createApi().getPlaceDetails(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Places> {
                        override fun accept(places: Places) {
                            val sections = ArrayList<Section>()

                            // The top header section gets the whole Places object rather than a
                            // list of children.
                            sections.add(Section("MAIN_HEADER", places))
                            buildAddressSection(places, sections)
                            buildHashtagSection(places, sections)
                            buildSocialSection(places, sections)

                            // The rules section is added only when there is at least one rule, and
                            // each rule is tagged "work".
                            if (!places.rules_list.isEmpty()) {
                                val rulesList = ArrayList<ChildCategory>()
                                for (item in places.rules_list)
                                    rulesList.add(ChildCategory(item, "work"))


                                sections.add(Section(getString(R.string.how_save_likes), rulesList))
                            }

                            // Hashtags appear twice: buildHashtagSection adds them with a "#"
                            // prefix and the "hashtag" tag, and this block adds the raw text
                            // again, untagged, under "END_HEADER".
                            if (!places.hashtags.isEmpty()) {
                                val hashtagList = ArrayList<ChildCategory>()
                                for (item in places.hashtags) {
                                    hashtagList.add(ChildCategory(item))
                                }

                                sections.add(Section("END_HEADER", hashtagList))
                            }

                            // The adapter is created only after every section has been added, and
                            // the progress bar is hidden last.
                            val adapter = SectionsAdapter(this@DetailsActivity, sections)
                            recycInfo.setAdapter(adapter)
                            recycInfo.setLayoutManager(LinearLayoutManager(this@DetailsActivity))
                            progressBarDetails.visibility = View.GONE
                        }
                    }, object : Consumer<Throwable> {
                        override fun accept(throwable: Throwable?) {
                            progressBarDetails.visibility = View.GONE
                            Snackbar.make(progressBarDetails, getErrorMessage(throwable!!), Snackbar.LENGTH_LONG).show()
                            Log.e("my", "error " + throwable.message)
                        }
                    })
            )
        } catch (e: Exception) {
            // Appending "" turns a null message into the text "null", so the log call always gets
            // a String.
            Crashlytics.log(e.message + "")
            Log.e("my", "err " + e.message)
            finish()
        }

    }

    /**
     * Turns each address into one text line. The format is "city, street", followed by a newline
     * and the phones joined with ", ". For example, city "A", street "B" and phones ["1", "2"]
     * give "A, B\n1, 2". Each field has its own try, so a null field (the !! throws) is logged and
     * skipped while the other fields are still used.
     */
    private fun buildAddressSection(places: Places, sections: ArrayList<Section>) {
        if (!places.addresses.isEmpty()) {
            val addressesList = ArrayList<ChildCategory>()
            for (address in places.addresses) {
                var fullAddress = ""

                try {
                    if (!address.city!!.isEmpty())
                        fullAddress += address.city + ", "
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }

                try {
                    // Without a street address, drop the comma left after the city
                    if (address.address!!.isEmpty())
                        // Example: city "A" with an empty street gives "A, ", then "A," after
                        // trim, then "A". Every comma is removed, including any comma inside the
                        // city name.
                        fullAddress = fullAddress.trim().replace(",".toRegex(), "")
                    else
                        fullAddress += address.address
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }

                try {
                    if (!address.phone!!.isEmpty()) {
                        val phone = TextUtils.join(", ", address.phone)
                        // The joined text can still be empty, for example when the only phone is
                        // "". In that case no newline is added.
                        if (!phone.isEmpty())
                            fullAddress += "\n" + phone
                    }
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }

                // The tag is matched as written, so keep its spelling.
                addressesList.add(ChildCategory(fullAddress, "addresss"))
            }

            sections.add(Section(getString(R.string.address), addressesList))
        }
    }

    private fun buildHashtagSection(places: Places, sections: ArrayList<Section>) {
        if (!places.hashtags.isEmpty()) {
            val hashtagList = ArrayList<ChildCategory>()
            for (item in places.hashtags)
                hashtagList.add(ChildCategory("#$item", "hashtag"))

            if (!hashtagList.isEmpty()) {
                // Only the last hashtag gets a trailing newline, added to its text in place.
                hashtagList[hashtagList.size - 1].text += "\n"
            }

            sections.add(Section(getString(R.string.hashtags), hashtagList))
        }
    }

    /**
     * Collects links from ten networks in a fixed order. Each link is tagged "link" and keyed by
     * its network name. All links go into a single ChildCategory, and the section is added only
     * when at least one link exists.
     */
    private fun buildSocialSection(places: Places, sections: ArrayList<Section>) {
        val childCategories = ArrayList<ChildCategory>()

        val networks = ArrayList<ChildCategory>()

        for (link in places.info.vk)
            networks.add(ChildCategory(link, "link", "vk"))

        for (link in places.info.youtube)
            networks.add(ChildCategory(link, "link", "youtube"))

        for (link in places.info.twitter)
            networks.add(ChildCategory(link, "link", "twitter"))

        for (link in places.info.telegram)
            networks.add(ChildCategory(link, "link", "telegram"))

        for (link in places.info.ok)
            networks.add(ChildCategory(link, "link", "ok"))

        for (link in places.info.messenger)
            networks.add(ChildCategory(link, "link", "messanger"))

        for (link in places.info.mailru)
            networks.add(ChildCategory(link, "link", "mailru"))

        for (link in places.info.googleplus)
            networks.add(ChildCategory(link, "link", "googleplus"))

        for (link in places.info.facebook)
            networks.add(ChildCategory(link, "link", "facebook"))

        for (link in places.info.instagram)
            networks.add(ChildCategory(link, "link", "instagram"))

        if (!networks.isEmpty()) {
            childCategories.add(ChildCategory(networks, "link"))
            sections.add(Section(getString(R.string.social_networks), childCategories))
        }
    }

    /**
     * Disposing cancels a pending request, so its callbacks do not touch views after the activity
     * is destroyed.
     */
    override fun onDestroy() {
        if (!disposables.isDisposed)
            disposables.dispose()

        super.onDestroy()
    }
}

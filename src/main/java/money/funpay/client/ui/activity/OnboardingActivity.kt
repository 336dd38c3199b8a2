/*
 * Shows a six-page swipeable introduction and then hands off to login. onCreate builds the pager,
 * its adapter and the page indicator. The adapter inflates each page from pageLayouts and loads a
 * picture into it that depends on the device language. The page-change listener hides the up arrow
 * on the first page and relabels the next button on the last one. The button and the up arrow move
 * one page forward or back, and a click on the last page finishes the activity, first opening
 * LogInActivity unless the launching intent set its "settings" extra to false.
 */
package money.funpay.client.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.ui.view.CircleIndicator
import java.util.Locale

class OnboardingActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var viewPager: ViewPager
    /**
     * Layout resource per page, in display order; its size is the page count for the adapter, the
     * last-page test in the listener and the end test in onClick.
     */
    private lateinit var pageLayouts: IntArray
    /**
     * Relabelled by the page-change listener and handled by onClick, since the activity itself is
     * its click listener.
     */
    private lateinit var nextButton: Button

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_welcome)

        // Reports this screen to Firebase Analytics under the name onboarding, passing the same
        // string as the screen class override.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "onboarding", "onboarding")

        //  настройка toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        //  активация кнопки
        nextButton = findViewById<Button>(R.id.btnFurther)
        nextButton.setOnClickListener(this)

        // The toolbar must become the support action bar so that supportActionBar, read by the
        // listener, is non-null and the up arrow reaches onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar)
        toolbar.title = ""

        //  получение ViewPager
        viewPager = findViewById<ViewPager>(R.id.view_pager)

        // Six pages; instantiateItem only has image branches for positions 0 to 5, so a seventh
        // layout would be shown with no picture loaded.
        pageLayouts = intArrayOf(
            R.layout.fragment_first, R.layout.fragment_two,
            R.layout.fragment_three, R.layout.fragment_four,
            R.layout.fragment_five, R.layout.fragment_six
        )

        //  установка адаптера для работы со страницами
        val adapter = PageAdapter()
        viewPager.adapter = adapter
        // ViewPager does not call onPageSelected for the starting page, so page 0 keeps whatever
        // up-arrow state and button text the toolbar and button start with.
        viewPager.addOnPageChangeListener(pageChangeListener)

        //  получение индикатора страниц
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(viewPager)

    }

    /**
     * Builds pages on demand: each page is a fresh view inflated from pageLayouts and attached to
     * the container, and that view also serves as the key object ViewPager tracks.
     */
    inner class PageAdapter : PagerAdapter() {

        private lateinit var inflater: LayoutInflater

        /**
         * Each page layout must contain the image view for its position. Otherwise loading its
         * image fails while the page is built.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Looked up again on every call, so the field is only read right after this
            // assignment.
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Inflated with attachToRoot false so the view comes back unattached with the
            // container's layout params; it is added to the container explicitly below.
            val view = inflater.inflate(pageLayouts[position], container, false)

            val locale = Locale.getDefault()
            // The language picks one of four image sets: ru and kk share one, pl reuses image_1
            // for page 0 and has its own images for the rest, iw has its own, and any other
            // language, such as de, falls through to the en set; Locale reports Hebrew with the
            // legacy code iw.
            if (locale.language == "ru" || locale.language == "kk")
                when (position) {
                    0 -> Glide.with(baseContext).load(R.drawable.image_1).into(view.findViewById<ImageView>(R.id.imageOne))
                    1 -> Glide.with(baseContext).load(R.drawable.image_2).into(view.findViewById<ImageView>(R.id.imageTwo))
                    2 -> Glide.with(baseContext).load(R.drawable.image_3).into(view.findViewById<ImageView>(R.id.imageThree))
                    3 -> Glide.with(baseContext).load(R.drawable.image_4).into(view.findViewById<ImageView>(R.id.imageFour))
                    4 -> Glide.with(baseContext).load(R.drawable.image_5).into(view.findViewById<ImageView>(R.id.imageFive))
                    5 -> Glide.with(baseContext).load(R.drawable.image_6).into(view.findViewById<ImageView>(R.id.imageSix))
                }
            else if (locale.language == "pl")
                when (position) {
                    0 -> Glide.with(baseContext).load(R.drawable.image_1).into(view.findViewById<ImageView>(R.id.imageOne))
                    1 -> Glide.with(baseContext).load(R.drawable.ic_two_pl).into(view.findViewById<ImageView>(R.id.imageTwo))
                    2 -> Glide.with(baseContext).load(R.drawable.ic_three_pl).into(view.findViewById<ImageView>(R.id.imageThree))
                    3 -> Glide.with(baseContext).load(R.drawable.ic_four_pl).into(view.findViewById<ImageView>(R.id.imageFour))
                    4 -> Glide.with(baseContext).load(R.drawable.ic_five_pl).into(view.findViewById<ImageView>(R.id.imageFive))
                    5 -> Glide.with(baseContext).load(R.drawable.ic_six_pl).into(view.findViewById<ImageView>(R.id.imageSix))
                }
            else if (locale.language == "iw")
                when (position) {
                    0 -> Glide.with(baseContext).load(R.drawable.image_iw_first).into(view.findViewById<ImageView>(R.id.imageOne))
                    1 -> Glide.with(baseContext).load(R.drawable.image_iw_second).into(view.findViewById<ImageView>(R.id.imageTwo))
                    2 -> Glide.with(baseContext).load(R.drawable.image_iw_three).into(view.findViewById<ImageView>(R.id.imageThree))
                    3 -> Glide.with(baseContext).load(R.drawable.image_iw_four).into(view.findViewById<ImageView>(R.id.imageFour))
                    4 -> Glide.with(baseContext).load(R.drawable.image_iw_five).into(view.findViewById<ImageView>(R.id.imageFive))
                    5 -> Glide.with(baseContext).load(R.drawable.image_iw_six).into(view.findViewById<ImageView>(R.id.imageSix))
                }
            else
                when (position) {
                    0 -> Glide.with(baseContext).load(R.drawable.image_1en).into(view.findViewById<ImageView>(R.id.imageOne))
                    1 -> Glide.with(baseContext).load(R.drawable.image_2en).into(view.findViewById<ImageView>(R.id.imageTwo))
                    2 -> Glide.with(baseContext).load(R.drawable.image_3en).into(view.findViewById<ImageView>(R.id.imageThree))
                    3 -> Glide.with(baseContext).load(R.drawable.image_4en).into(view.findViewById<ImageView>(R.id.imageFour))
                    4 -> Glide.with(baseContext).load(R.drawable.image_5en).into(view.findViewById<ImageView>(R.id.imageFive))
                    5 -> Glide.with(baseContext).load(R.drawable.image_6en).into(view.findViewById<ImageView>(R.id.imageSix))
                }

            //  добавление ViewItem в контейнер
            container.addView(view)

            // The returned view is the key that ViewPager later passes to isViewFromObject and
            // destroyItem.
            return view
        }

        override fun getCount(): Int {
            return pageLayouts.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // A plain identity check is enough because instantiateItem returns the page view
            // itself as the key.
            return view === `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            // The page is inflated again by instantiateItem if the user comes back to it.
            container.removeView(view)
        }
    }

    private fun getRelativePage(offset: Int): Int {
        // No bounds check here: on the last page an offset of 1 gives pageLayouts.size, which
        // onClick treats as the end, and on page 0 an offset of -1 gives -1.
        return viewPager.currentItem + offset
    }

    /**
     * Created with the activity, before onCreate runs, but it reads pageLayouts and nextButton
     * only inside callbacks, which fire after onCreate has set both.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Изменение текста на последней странице
            if (position == 0) {
                if (supportActionBar != null)
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            } else if (supportActionBar != null)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)


            // With six pages, position 5 gets the start label, and swiping back from it restores
            // the further label.
            if (position == pageLayouts.size - 1) {
                nextButton.setText(R.string.start)
            } else {
                nextButton.setText(R.string.further)
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onClick(view: View) {
        val next = getRelativePage(1)
        // Example: on page 3 next is 4, so the pager advances; on page 5 next is 6, which is not
        // below 6, so onboarding ends.
        if (next < pageLayouts.size) {
            viewPager.setCurrentItem(next)
        } else {
            // Defaults to true, so a launch without the extra, such as the one from
            // SplashActivity, opens login; a launch that passes false only closes this screen.
            val openLogin = intent.getBooleanExtra("settings",true)
            if(openLogin){
                // Called just before login opens; SplashActivity sends the user to login instead
                // of onboarding when isFirstLaunch() is true.
                FunPayApp.instance.markFirstLaunch()
                val intent = Intent(this, LogInActivity::class.java)
                startActivity(intent)
            }
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The up arrow is hidden on page 0, so the -1 target is not normally requested from
            // here.
            viewPager.setCurrentItem(getRelativePage(-1))
        }
        return super.onOptionsItemSelected(item)
    }

}

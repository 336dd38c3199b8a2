/*
 * Runs the home screen after login. It has a three-tab pager for places, transactions and
 * settings, a custom toolbar that shows either the city or a tab title, and a second toolbar,
 * searchBoolBar, that serves as a search bar. onCreate sends the user to LogInActivity when no
 * token is stored. Tab changes go through updateTitleForTab, which clears and hides the search and
 * switches the toolbar text. Search text is passed to the adapter's places fragment, and activity
 * results to its settings fragment. On Lollipop and later the search bar is shown and hidden with
 * a circular reveal; on older versions only its visibility changes.
 */
package money.funpay.client.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.crashlytics.android.Crashlytics

import kotlinx.android.synthetic.main.activity_main.*

import money.funpay.client.FunPayApp
import money.funpay.client.R
import money.funpay.client.adapter.ClientPagerAdapter
import money.funpay.client.ui.errors.PlacesFragment
import money.funpay.client.ui.errors.SettingsFragment

class MainActivity : BaseActivity() {
    /**
     * Menu inflated into searchBoolBar by setupSearchToolbar and read later by setupSearchView.
     */
    private lateinit var searchMenu: Menu
    lateinit var adapter: ClientPagerAdapter
    /**
     * Both views come from the custom toolbar inflated in onCreate and stay unset on the redirect
     * path.
     */
    lateinit var tvTitleScreen: TextView
    lateinit var tvCityToolbar: TextView
    /**
     * Search item in searchBoolBar's menu. onOptionsItemSelected expands it, and collapsing it
     * hides the bar.
     */
    private lateinit var menuItemSearch: MenuItem
    /**
     * Nullable so updateTitleForTab can clear it with a safe call. It is set in setupSearchView.
     */
    private var searchEditText: AutoCompleteTextView? = null

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // With no stored session token, preferences are cleared and LogInActivity becomes the only task. The
        // return skips all view setup, so the lateinit fields stay unset. Because finish() is
        // called in onCreate, the system goes straight to onDestroy, and onResume never reads
        // tvCityToolbar.
        if (FunPayApp.instance.getToken().isEmpty()) {
            FunPayApp.instance.clearPreferences()
            val intent = Intent(this@MainActivity, LogInActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }
        setSupportActionBar(toolbarnew)
        // Runs before any menu action so that searchMenu and menuItemSearch are set when
        // onOptionsItemSelected needs them.
        setupSearchToolbar()
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Inflated with no parent because setCustomView attaches it, which is why InflateParams is
        // suppressed.
        val customToolbar = LayoutInflater.from(this).inflate(R.layout.custom_toolbar, null)
        tvTitleScreen =  customToolbar.findViewById(R.id.tvTitleScreen)
        tvCityToolbar =  customToolbar.findViewById(R.id.tvCityToolbar)
        tvCityToolbar.setOnClickListener {
            startActivity(Intent(this@MainActivity,UserLocations::class.java))
        }
        supportActionBar!!.setCustomView(customToolbar)

        // The order of these tabs gives positions 0, 1 and 2, which updateTitleForTab maps to
        // titles.
        tabLayoutMain.addTab(tabLayoutMain.newTab().setText(R.string.places))
        tabLayoutMain.addTab(tabLayoutMain.newTab().setText(R.string.transactions))
        tabLayoutMain.addTab(tabLayoutMain.newTab().setText(R.string.settings))
        tabLayoutMain.tabGravity = TabLayout.GRAVITY_FILL
        adapter = ClientPagerAdapter(supportFragmentManager,tabLayoutMain.tabCount)
        pagerMain.adapter = adapter
        // A swipe in the pager selects the tab, and selecting a tab moves the pager, so the two
        // stay in step.
        pagerMain.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayoutMain))
        tabLayoutMain.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                pagerMain.currentItem = tab.position
                // This also runs when a swipe selects the tab, so the title changes whichever way
                // the page was reached.
                updateTitleForTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // True is returned for every item, even ones this method does not handle.
        if (item!!.itemId == R.id.action_search) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                revealSearchBar(R.id.searchBoolBar,1,true,true)
            } else {
                searchBoolBar.visibility = View.VISIBLE
            }
            // Expanding the action view opens the SearchView. Its collapse listener hides the bar
            // again.
            menuItemSearch.expandActionView()
        }


        if (item.itemId == R.id.action_map) {
            startActivity(Intent(this@MainActivity, MapsActivity::class.java))
        }
        return true
    }

    private fun setupSearchToolbar() {
        // searchBoolBar comes from the layout lookup. When it is absent, only a debug line is
        // logged and the search fields stay unset.
        if(searchBoolBar != null) {

            searchBoolBar.inflateMenu(R.menu.menu_search)
            searchMenu = searchBoolBar.menu
            searchBoolBar.setNavigationOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    revealSearchBar(R.id.searchBoolBar,1,true,false)
                } else {
                    searchBoolBar.visibility = View.GONE
                }
            }
            menuItemSearch = searchMenu.findItem(R.id.action_filter_search)
            MenuItemCompat.setOnActionExpandListener(menuItemSearch,object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        revealSearchBar(R.id.searchBoolBar,1,true,false)
                    } else {
                        searchBoolBar.visibility = View.GONE
                    }
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
            })
            // Needs searchMenu, which is assigned above.
            setupSearchView()
        } else {
            Log.d("toolbar", "setSearchtollbar: NULL")
        }
    }

    @SuppressLint("PrivateResource")
    fun revealSearchBar(toolbarId:Int,xOffset:Int,showButtonsOnReveal:Boolean,reveal:Boolean) {
        try {
            val layout = findViewById<View>(toolbarId)
            val childWidth = layout.width
            val margin = if (xOffset > 0) {
                xOffset * resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) - resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2
            } else {
                0
            }
            val padding = if (showButtonsOnReveal) {
                resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material)
            } else {
                0
            }
            val cx = childWidth - (padding.toFloat() + margin.toFloat())
            val cy = layout.height / 2
            val animator: Animator
            animator = if (reveal) {
                ViewAnimationUtils.createCircularReveal(layout, cx.toInt(), cy, 0f, cx)
            } else {
                ViewAnimationUtils.createCircularReveal(layout, cx.toInt(), cy, cx, 0f)
            }
            // Duration in milliseconds.
            animator.duration = 220
            animator.addListener(RevealEndListener(reveal, layout))
            if (reveal) {
                // The view is made visible before the animation starts so the growing circle can
                // be seen. Hiding happens in RevealEndListener only after the shrink ends.
                layout.visibility = View.VISIBLE
            }
            animator.start()

        } catch (e:Exception) {
            Crashlytics.logException(e)
            Log.e("my","exec "+e.message)
        }
    }

    private fun setupSearchView() {
        val searchView = searchMenu.findItem(R.id.action_filter_search).actionView as SearchView
        searchView.isSubmitButtonEnabled = false
        val iSearchCloseBtn = searchView.findViewById<ImageView>(R.id.search_close_btn)
        iSearchCloseBtn.setImageResource(R.drawable.ic_close)
        val etSearch = searchView.findViewById<EditText>(R.id.search_src_text)
        etSearch.hint = this@MainActivity.getString(R.string.search)
        etSearch.setHintTextColor(Color.DKGRAY)
        etSearch.setTextColor(ContextCompat.getColor(this@MainActivity,R.color.colorPrimary))
        // This is the same view as etSearch, kept as an AutoCompleteTextView so updateTitleForTab
        // can clear it later.
        searchEditText = searchView.findViewById<AutoCompleteTextView>(R.id.search_src_text)
        try {
            // Replace the text cursor drawable through reflection
            val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableRes.isAccessible = true
            mCursorDrawableRes.set(searchEditText, R.drawable.search_cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting and every text change both run the same search. Submitting also
                // clears focus from the view.
                runSearchQuery(query)
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {

                runSearchQuery(newText)
                return true
            }

            fun runSearchQuery(query: String) {
                try {
                    val fragment = adapter.getMainFragment() as PlacesFragment
                    // The query is trimmed and lowercased, so "  Cafe " becomes "cafe". A failed
                    // cast or any other exception is logged and that search is skipped.
                    fragment.searchPlaces(query.trim().toLowerCase())
                }catch (e:Exception) {
                    Crashlytics.logException(e)
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a city picked in UserLocations shows here on return. Spaces pad
        // the name on both sides.
        tvCityToolbar.text = " " + FunPayApp.instance.getCity().name + " "
    }

    /**
     * Clearing the search text passes through the query listener, so the places fragment gets a
     * search for an empty string. On Lollipop and later the close animation runs even when the bar
     * is already hidden.
     */
    fun updateTitleForTab(position:Int) {
        searchEditText?.setText("")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            revealSearchBar(R.id.searchBoolBar,1,true,false)
        } else {
            searchBoolBar.visibility = View.GONE
        }
        val title = when (position) {
            0 -> 0
            1 -> R.string.transactions
            2 -> R.string.settings
            else -> 0
        }
        // Position 0 shows the city instead of a title, so the value 0 chosen above is never given
        // to setText there.
        if (position == 0) {
            tvTitleScreen.visibility =View.GONE
            tvCityToolbar.visibility = View.VISIBLE
        } else {
            tvTitleScreen.visibility = View.VISIBLE
            tvCityToolbar.visibility = View.GONE
            tvTitleScreen.setText(title)
        }

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded to the fragment from getSettingsFragment. A failed cast is only
        // logged.
        try {
            val settingsFragment = adapter.getSettingsFragment() as SettingsFragment
            settingsFragment.onActivityResult(requestCode, resultCode, data)
        } catch (e :Exception) { Crashlytics.logException(e) }
    }
    /**
     * Acts only after a close animation, making the view INVISIBLE, which keeps its space in the
     * layout. The pre-Lollipop paths use GONE instead. After an open animation the view is already
     * visible, so nothing is done.
     */
    class RevealEndListener(var reveal: Boolean, var layout: View?) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (!reveal) {
                super.onAnimationEnd(animation)
                layout!!.visibility = View.INVISIBLE
            }
        }

    }
}

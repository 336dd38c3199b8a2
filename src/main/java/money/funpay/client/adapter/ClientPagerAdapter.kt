package money.funpay.client.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import money.funpay.client.ui.errors.PlacesFragment
import money.funpay.client.ui.errors.SettingsFragment
import money.funpay.client.ui.errors.TransactionsFragment

/**
 * Pager with a fixed page count, set once from the constructor; getCount always returns that
 * value.
 */
class ClientPagerAdapter(fm: FragmentManager, pageCount: Int) : FragmentPagerAdapter(fm) {
    private var pageCount: Int = 0
    private val mainFragment: Fragment
    private val settingsFragment: Fragment

    init {
        this.pageCount = pageCount
        mainFragment = PlacesFragment()
        settingsFragment = SettingsFragment()
    }

    override fun getItem(position: Int): Fragment {
        // Positions 0 and 2 return the instances made in init, so getMainFragment and
        // getSettingsFragment refer to the shown pages. Position 1 and any other position get a new
        // fragment on every call.
        return when (position) {
            0 -> {
                mainFragment
            }
            1 -> {
                TransactionsFragment()
            }
            2 -> {
                settingsFragment
            }
            else -> PlacesFragment()
        }
    }

    override fun getCount(): Int {
        return pageCount
    }

    fun getMainFragment(): Fragment {
        return mainFragment
    }

    fun getSettingsFragment(): Fragment {
        return settingsFragment
    }

}

/*
 * Shows the earnings screen as a two-page pager with tabs, plus a filter menu action that is
 * visible only on the second page. While its view exists the fragment is subscribed to the shared
 * event bus. From the bus it stores filter values and re-reads the toolbar title after a
 * user-model refresh. Tapping the filter action hands the stored values to FilterActivity as
 * intent extras. The page listener and the tab listener both toggle the filter item, and both do
 * nothing until onCreateOptionsMenu has set it.
 */
package com.welletix.provider.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.activities.FilterActivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import org.greenrobot.eventbus.Subscribe

class MyEarningsHomeFragment : Fragment() {
    /**
     * Stays null until onCreateOptionsMenu runs, so tab or page changes before then leave
     * visibility untouched.
     */
    private var menuItemFilter: MenuItem? = null

    // filter:
    private var catName: String = ""
    /**
     * These hold the last filter received, overwritten by EventToSendFilterData and passed back to
     * FilterActivity as extras; until the first event the category id is 0, the price range is 0
     * to 100000 and both dates are empty.
     */
    private var catID: Int = 0
    private var minPrice: Int = 0
    private var maxPrice: Int = 100000
    private var fromDate: String = ""
    private var toDate: String = ""
    /**
     * Request code given to startActivityForResult when FilterActivity is opened.
     */
    private var successResult = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu never runs and menuItemFilter stays null, so the
        // filter action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registration lives as long as the view: it is paired with unregister in onDestroyView,
        // so a view rebuilt from the back stack subscribes again.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_my_earnings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView uses requireView, which already works here because onCreateView has returned
        // the inflated layout.
        initView()
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_my_earnings)

        // The order of addFragment calls fixes the positions that both listeners below rely on: 0
        // is total earnings and 1 is transaction history.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(
            TotalEarningsFragment(),
            KneebuUtils.getString(requireActivity(), getString(R.string.total_earnings))
        )
        adapter.addFragment(
            TransactionHistoryFragment(),
            KneebuUtils.getString(requireActivity(), getString(R.string.transaction_history))
        )
        // With a limit of 1 and only two pages, both pages stay alive whichever one is shown.
        view.findViewById<ViewPager>(R.id.view_pager_service_request).setOffscreenPageLimit(1)
        view.findViewById<ViewPager>(R.id.view_pager_service_request).setAdapter(adapter)
        // Tab labels come from the adapter's getPageTitle, so they are the translated titles added
        // above.
        view.findViewById<TabLayout>(R.id.tabs)
            .setupWithViewPager(view.findViewById<ViewPager>(R.id.view_pager_service_request))

        view.findViewById<ViewPager>(R.id.view_pager_service_request).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Any page other than 0 shows the filter: swiping to page 1 shows it, and swiping back
            // to 0 hides it.
            override fun onPageSelected(position: Int) {
                if (menuItemFilter != null) {
                    if (position != 0) {
                        if (menuItemFilter != null) {
                            menuItemFilter?.setVisible(true)
                        }
                    } else {
                        if (menuItemFilter != null) {
                            menuItemFilter?.setVisible(false)
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        // Applies the same rule for tab clicks; any position above 1 leaves visibility as it was.
        view.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (menuItemFilter != null) {
                        when (tab.position) {
                            0 -> {
                                menuItemFilter?.setVisible(false)
                            }
                            1 -> {
                                menuItemFilter?.setVisible(true)
                            }
                            else -> {

                            }
                        }
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}

        })

    }

    /**
     * Also called from the refresh subscriber, so the title is fetched again through
     * KneebuUtils.getString after the user model changes.
     */
    private fun initView() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.my_earnings))
    }

    @Subscribe
    fun message(eventData: Events.EventToSendFilterData) {
        // Only messages carrying send_filter_data update the fields; the values are just stored
        // and nothing is reloaded here.
        if (eventData.message.equals(
                getString(R.string.send_filter_data)
            )
        ) {
            catID = eventData.catID
            catName = eventData.catName
            minPrice = eventData.minPrice.toInt()
            maxPrice = eventData.maxPrice.toInt()
            fromDate = eventData.startDate
            toDate = eventData.toDate
        }
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message.equals(getString(R.string.refresh_after_change_user_model))) {
            initView()
        }
    }


    /**
     * Fragments and titles are kept in two parallel lists indexed by page position; addFragment
     * appends to both, so they always have the same length, and getItem returns the stored
     * instance instead of building a new one.
     */
    class ViewPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {

        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this);
    }


    /**
     * The item starts hidden, which matches page 0; the !! assumes menu_filter contains an item
     * with that id.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_filter, menu)
        menuItemFilter = menu.findItem(R.id.menu_filter)
        menuItemFilter!!.setVisible(false)
    }

    /**
     * The filter action sends the stored filter as extras and consumes the click; every other item
     * goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filter -> {
                val intent = Intent(activity, FilterActivity::class.java)
                intent.putExtra("catName", catName);
                intent.putExtra("catid", catID);
                intent.putExtra("minPrice", minPrice);
                intent.putExtra("maxPrice", maxPrice);
                intent.putExtra("fromDate", fromDate);
                intent.putExtra("toDate", toDate);
                startActivityForResult(intent, successResult);
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}

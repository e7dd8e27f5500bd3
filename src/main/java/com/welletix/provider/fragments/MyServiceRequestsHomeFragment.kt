/*
 * Shows service requests in four tabs (pending, accepted, recurring, completed), with a user
 * search box and an optional start tab chosen from notification arguments. While its view exists
 * the fragment is subscribed to the event bus. Selecting a tab posts a refresh message for that
 * tab, and a refresh_language message rebuilds the toolbar title, search hint and pager adapter.
 * Search text is sent to PendingRequestsFragment.searchedData when the pending tab was selected at
 * the time the watcher was created.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.welletix.provider.BaseFragment
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import org.greenrobot.eventbus.Subscribe

class MyServiceRequestsHomeFragment : BaseFragment() {

    /**
     * Set only when the arguments contain newServiceReqFromNotification; notificationStatus then
     * chooses the first page shown.
     */
    private var fromNotification = false
    private var notificationStatus = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registers with its view and unregisters in onDestroyView, so a view recreated from the
        // back stack registers again.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_my_service_requests_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_service_requests)

        // Must run before setupWithViewPager, because the tabs take their labels from the adapter
        // that setViews installs.
        setViews()

        // Any value under the key counts as a notification launch; a missing status becomes an
        // empty string, which matches no case below, so the page is left unchanged.
        if (arguments?.getString("newServiceReqFromNotification") != null) {
            fromNotification = true
            notificationStatus = arguments!!.getString("NOTIFICATION_STATUS") ?: ""
        }
        view.findViewById<TabLayout>(R.id.tabs)
            .setupWithViewPager(view.findViewById<ViewPager>(R.id.view_pager_service_request))

        if (fromNotification) {
            // Statuses map to positions in the order setViews adds the pages, for example
            // "completed" goes to 3; unknown statuses leave the current page.
            when (notificationStatus) {
                "accepted" -> {
                    view.findViewById<ViewPager>(R.id.view_pager_service_request).currentItem = 1
                }
                "accepted_recurring" -> {
                    view.findViewById<ViewPager>(R.id.view_pager_service_request).currentItem = 2
                }
                "pending" -> {
                    view.findViewById<ViewPager>(R.id.view_pager_service_request).currentItem = 0
                }
                "completed" -> {
                    view.findViewById<ViewPager>(R.id.view_pager_service_request).currentItem = 3
                }
            }
        }

        // Each position posts its own refresh string and subscribers decide what to reload;
        // positions above 3 post nothing. Because this listener is added after currentItem is set,
        // opening on a page from a notification posts no refresh message through it.
        view.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab!!.position == 0) {
                    val refreshMessage =
                        Events.FragmentActivityMessage(getString(R.string.refresh_tab_0_pending))
                    GlobalBus.getBus().post(refreshMessage);

                } else if (tab.position == 1) {
                    val refreshMessage =
                        Events.FragmentActivityMessage(getString(R.string.refresh_tab_1_accepted))
                    GlobalBus.getBus().post(refreshMessage);

                } else if (tab.position == 2) {
                    val refreshMessage =
                        Events.FragmentActivityMessage(getString(R.string.refresh_tab_2_recurring))
                    GlobalBus.getBus().post(refreshMessage);

                } else if (tab.position == 3) {
                    val refreshMessage =
                        Events.FragmentActivityMessage(getString(R.string.refresh_tab_3_completed))
                    GlobalBus.getBus().post(refreshMessage);
                }

            }

        })

        view.findViewById<AppCompatEditText>(R.id.et_search_user).addTextChangedListener(object : TextWatcher {
            // The tab position is read once, when the watcher is built at view creation; later tab
            // changes do not update it.
            val currentItem = view.findViewById<TabLayout>(R.id.tabs).selectedTabPosition

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (currentItem == 0) {
                    // The cast relies on page 0 being the PendingRequestsFragment that setViews
                    // adds first, and getItem returns that same stored instance.
                    val adapter = view.findViewById<ViewPager>(R.id.view_pager_service_request).adapter as ViewPagerAdapter
                    (adapter.getItem(0) as PendingRequestsFragment).searchedData(s.toString())
                }
            }

        })
    }

    /**
     * Every call builds a new adapter with new page instances and replaces the old one, so after a
     * language refresh the tab titles and hint are reloaded in the current language.
     */
    private fun setViews() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.my_service_req))
        requireView().findViewById<AppCompatEditText>(R.id.et_search_user)
            .setHint(KneebuUtils.getString(requireActivity(), getString(R.string.search_user)))

        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(
            PendingRequestsFragment(),
            KneebuUtils.getString(requireActivity(), getString(R.string.Pending))
        )
        adapter.addFragment(
            UpcomingRequestsFragment(),
            KneebuUtils.getString(requireActivity(), getString(R.string.Accepted))
        )
        adapter.addFragment(
            RecurringRequestsFragment(),
            KneebuUtils.getString(requireActivity(), getString(R.string.recurring))
        )
        adapter.addFragment(
            CompletedRequestsFragment(),
            KneebuUtils.getString(requireActivity(), getString(R.string.Completed))
        )
        // Keeps the pages next to the current one alive, so one swipe away does not rebuild a
        // page.
        requireView().findViewById<ViewPager>(R.id.view_pager_service_request).setOffscreenPageLimit(1)
        requireView().findViewById<ViewPager>(R.id.view_pager_service_request).setAdapter(adapter)
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message.equals(getString(R.string.refresh_language))) {
            setViews()
        }
    }

    /**
     * Fragments and titles are kept in two parallel lists indexed by page position; addFragment
     * appends to both, so positions line up with the order of the calls in setViews.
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

    /**
     * Pairs with the register call in onCreateView, so no bus events reach this fragment after its
     * view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this);
    }
}

package com.welletix.provider.activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.theartofdev.edmodo.cropper.CropImage
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.fragments.ChatHistoryFragment
import com.welletix.provider.fragments.HomeFragment
import com.welletix.provider.fragments.MyEarningsHomeFragment
import com.welletix.provider.fragments.MyProfileFragment
import com.welletix.provider.fragments.MyServiceRequestsHomeFragment
import com.welletix.provider.fragments.NotificationFragment
import com.welletix.provider.fragments.PromoDiscountFragment
import com.welletix.provider.fragments.SettingFragment
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import kotlinx.android.synthetic.main.activity_drawer.*
import org.greenrobot.eventbus.Subscribe

/**
 * Hosts every screen after sign-in in frameContainer, under the drawer menu nav_view. It starts
 * with HomeFragment, which gets the push extras as its arguments.
 */
class DrawerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawer)
        // The fragments show their titles in their own layouts; this bar holds the menu button and
        // the fragments' options menus.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener { item ->
            drawer_layout.closeDrawer(GravityCompat.START)
            openFromMenu(item.itemId)
            true
        }
        // Home sets its menu item only when its view is created, which a pop back to it does not do.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) nav_view.setCheckedItem(R.id.nav_home)
        }
        GlobalBus.getBus().register(this)
        showUnreadCounts()

        if (savedInstanceState == null) {
            val home = HomeFragment()
            // ReadNotificationActivity sends the push type as notification_type; Home reads it as
            // notification_for.
            intent.getStringExtra("notification_type")?.let { type ->
                home.arguments = Bundle().apply {
                    putString("notification_for", type)
                    putString("request_id", intent.getStringExtra("request_id"))
                    putString("senderId", intent.getStringExtra("senderId"))
                    putString("contact_id", intent.getStringExtra("contact_id"))
                }
            }
            supportFragmentManager.beginTransaction().add(R.id.frameContainer, home).commit()
        }
    }

    /** Each menu screen opens over Home (hidden, so its state is kept), and Back returns to Home. */
    private fun openFromMenu(itemId: Int) {
        val fragment: Fragment? = when (itemId) {
            R.id.nav_service_requests -> MyServiceRequestsHomeFragment()
            R.id.nav_my_earnings -> MyEarningsHomeFragment()
            R.id.nav_profile -> MyProfileFragment()
            R.id.nav_promo_notification -> PromoDiscountFragment()
            R.id.nav_notifications -> NotificationFragment()
            R.id.nav_chats -> ChatHistoryFragment()
            R.id.nav_settings -> SettingFragment()
            else -> null
        }
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (fragment == null) return
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentById(R.id.frameContainer)?.let { transaction.hide(it) }
        transaction.add(R.id.frameContainer, fragment).addToBackStack(null).commit()
    }

    private fun showUnreadCounts() {
        val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
        showCount(R.id.nav_notifications, user.unread_notification_cnt)
        showCount(R.id.nav_chats, user.unread_message_cnt)
    }

    private fun showCount(itemId: Int, count: Int) {
        val item = nav_view.menu.findItem(itemId) ?: return
        val badge = item.actionView as? TextView ?: TextView(this).also {
            it.gravity = Gravity.CENTER_VERTICAL
            it.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            item.actionView = it
        }
        badge.text = if (count > 0) count.toString() else ""
    }

    /** NotificationFragment and ReadNotificationActivity post these after lowering the stored count. */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.success_read_msg) ||
            activityFragmentMessage.message == getString(R.string.at_notifi_screen)
        ) {
            showUnreadCounts()
        }
    }

    override fun onBackPressed() {
        when {
            drawer_layout.isDrawerOpen(GravityCompat.START) -> drawer_layout.closeDrawer(GravityCompat.START)
            supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
            else -> super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Fragments start the cropper on this activity, so its result goes on to the screen on top. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            supportFragmentManager.findFragmentById(R.id.frameContainer)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        GlobalBus.getBus().unregister(this)
    }
}

/*
 * Hosts the device screens in one fragment container. On first creation, intent extras decide
 * whether it shows a climate device list, the category picker or the installed devices list. It
 * then moves between screens with fragment transactions. While it is open, the main activity's
 * controls are disabled and the bottom navigation is hidden. The back path restores both once the
 * fragment back stack is empty.
 */
package com.nordelia.viva.devices

import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R

import app.adddevice.AddDeviceCategoriesFragment
import app.adddevice.AddDeviceCategoriesFragment2
import app.adddevice.DeviceListFragment
import app.devicesetup.DeviceSetup
import installed.InstalledDevicesFragment
import app.layout.LayoutConfig
import brand.BrandConfig
import app.util.AppUtils as VivaUtils
import strings.matchesText

class DevicesActivity : AppCompatActivity() {
    /**
     * Assigned only in setupCategorySelection, which showCategories calls first, so it is set
     * before any transaction uses it.
     */
    private lateinit var categoriesFragment: AddDeviceCategoriesFragment2
    private var previousView: String? = null
    private lateinit var actionBarToolbar: Toolbar
    private lateinit var addDeviceExplanation: TextView
    /**
     * Both flags come from intent extras on first creation and make onCreateOptionsMenu hide the
     * add button.
     */
    private var installRequested = false
    private var openClimateCategory = false
    override fun onBackPressed() {
        val mainActivityInstance = MainActivity.getInstance()
        // Requires the launching intent to carry extras; the !! throws otherwise.
        previousView = intent.extras!!.getString("previousView")
        // A popped fragment ends the back press here, so the activity stays open until the back
        // stack is empty.
        if (supportFragmentManager.popBackStackImmediate()) {
            return
        }
        DeviceSetup.bridge.reset()
        mainActivityInstance.setControlsEnabled(true)
        if (previousView.matchesText("control")) {
            // The tab switch runs 100 ms later on this thread's looper, after super.onBackPressed
            // below has already been called.
            Handler().postDelayed({ openControlTab(mainActivityInstance) }, 100)
        }
        BottomNavigationController.instance.isVisible = true
        super.onBackPressed()
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        val partnerBrand = VivaUtils.getPref(applicationContext, "PartnerBrand")
        // The brand theme has to be applied before super.onCreate and setContentView so the
        // inflated views pick it up.
        if (partnerBrand != "") {
            setTheme(
                BrandConfig.getDeviceScreenThemeResId(
                    partnerBrand
                )
            )
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)
        actionBarToolbar = findViewById(R.id.devices_toolbar)
        actionBarToolbar.title = getString(R.string.installed_devices_list_title)
        setSupportActionBar(actionBarToolbar)
        addDeviceExplanation = findViewById(
            R.id.add_device_description
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        val mainActivityInstance = MainActivity.getInstance()
        mainActivityInstance?.setControlsEnabled(false)
        BottomNavigationController.instance.isVisible = false
        // On recreation the fragment manager restores the existing fragments, so the initial
        // fragment is placed only on first creation.
        if (savedInstanceState == null) {
            openClimateCategory = intent.extras!!.getBoolean("openClimateCategory")
            installRequested = intent.extras!!.getBoolean("Install")
            // The climate flag is checked first, so it wins when both extras are true; commitNow
            // places the fragment synchronously with no back stack entry.
            if (openClimateCategory) {
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.devices_fragment_container,
                        DeviceListFragment.newInstance("climate"),
                        DeviceListFragment::class.simpleName
                    )
                    .commitNow()
            } else if (installRequested) {
                showCategories(false, false, false)
            } else {
                val installedDevicesFragment = InstalledDevicesFragment.newInstance(false)
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.devices_fragment_container,
                        installedDevicesFragment,
                        InstalledDevicesFragment::class.simpleName
                    )
                    .commitNow()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up arrow through the same back logic, so it pops a fragment before it
        // finishes the activity.
        onBackPressed()
        return true
    }

    private fun setupCategorySelection() {
        // Each call builds a fresh picker. Choosing a category replaces it with that category's
        // device list and adds a back stack entry, so back returns to the picker.
        categoriesFragment = AddDeviceCategoriesFragment2.create()
        categoriesFragment.fragmentListener = (object : AddDeviceCategoriesFragment2.CategorySelectionListener {
            override fun onCategorySelected(category: String) {
                val deviceListFragment = DeviceListFragment.newInstance(category)
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.devices_fragment_container, deviceListFragment)
                    .addToBackStack(DeviceListFragment::class.simpleName)
                    .commit()
            }
        })
    }

    /**
     * addMode only sets the slide animations, addToHistory adds a back stack entry, and
     * clearHistory selects a synchronous commitNow. Because commitNow rejects back-stacked
     * transactions, addToHistory and clearHistory must not both be true. For example, the phone
     * add button passes (true, true), which gives a back-stacked asynchronous replace.
     */
    fun showCategories(addMode: Boolean = false, addToHistory: Boolean = false, clearHistory: Boolean = false) {
        setupCategorySelection() // Set up the listener

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.devices_fragment_container,
            categoriesFragment,
            AddDeviceCategoriesFragment2::class.simpleName
        )

        if (addMode) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        if (addToHistory) {
            transaction.addToBackStack(AddDeviceCategoriesFragment::class.simpleName)
        }

        if (clearHistory) {
            transaction.commitNow()
        } else {
            transaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Tablet and phone use separate menus, and their add items have different ids.
        if (LayoutConfig.resolveType(MainActivity.getInstance().applicationContext) == LayoutConfig.LayoutType.TABLET) {
            menuInflater.inflate(R.menu.menu_devices_tablet, menu)
        } else {
            menuInflater.inflate(R.menu.menu_devices, menu)
        }

        // In install or climate mode, the add button is hidden and the explanation text is shown
        // instead.
        if (installRequested || openClimateCategory) {
            updateAddButtonVisibility(false)
        } else {
            updateAddButtonVisibility()
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add, R.id.action_add_tablet -> {
                if (LayoutConfig.resolveType(MainActivity.getInstance().applicationContext) == LayoutConfig.LayoutType.TABLET) {
                    // On tablets a different categories fragment is placed synchronously and is
                    // not added to the back stack.
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                        .replace(
                            R.id.devices_fragment_container,
                            AddDeviceCategoriesFragment.newInstance(),
                            AddDeviceCategoriesFragment::class.simpleName
                        )
                        .commitNow()
                } else {
                    showCategories(true, true)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    fun updateAddButtonVisibility(visible: Boolean = true) {
        // Before the menu exists the lookup gives null, and only the explanation text changes.
        val addButton: MenuItem? = if (LayoutConfig.resolveType(MainActivity.getInstance().applicationContext) == LayoutConfig.LayoutType.TABLET) {
            actionBarToolbar.menu?.findItem(R.id.action_add_tablet)?.apply {
                // Clicks on a custom action view do not reach onOptionsItemSelected on their own,
                // so this listener forwards them.
                actionView?.setOnClickListener {
                    onOptionsItemSelected(this)
                }
            }
        } else {
            actionBarToolbar.menu?.findItem(R.id.action_add)
        }

        addButton?.isVisible = visible
        // The button and the explanation are inverse: visible = false hides the button and shows
        // the explanation.
        addDeviceExplanation.visibility = if (visible) View.GONE else View.VISIBLE
    }

    companion object {

        /**
         * Switches the main activity to its control tab; it is called from the delayed back-press
         * callback.
         */
        private fun openControlTab(
            mainActivityInstance: MainActivity
        ) {
            mainActivityInstance.onTabSelected(BottomNavigationController.Tab.CONTROL)
        }
    }
}

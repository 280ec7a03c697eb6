/*
 * Runs a screen where the user picks devices to remove, then removes them after an authentication
 * step. onCreate reads the device limit from preferences, builds the toolbar, description and
 * pager, and observes the room-device list from InstalledDevicesViewModel. Pager pages report each
 * selection change through onMessage, which updates the view model and the "selected/limit" title.
 * The confirm button opens AuthenticationActivity, and a result of 1621 starts the removal through
 * the view model. Success and failure arrive in onReset and onDismiss, which show a dialog and
 * undo or keep the loading state.
 */
package com.nordelia.viva.devices.subscription

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.nordelia.viva.R
import com.nordelia.viva.auth.ui.AuthenticationActivity
import com.nordelia.viva.components.CenteredToolbar
import com.nordelia.viva.devices.models.RoomDevices
import com.nordelia.viva.BottomNavigationController

import logging.Logger2 as Logger

import app.installed.DevicesPagerAdapter
import app.installed.InstalledDevicesViewModel

import app.util.AppUtils as VivaUtils
import app.util.ViewUtils

import brand.BrandConfig

import app.bridge.PageListener

class RemoveDevicesActivity: AppCompatActivity(), PageListener
{
    private lateinit var viewModel: InstalledDevicesViewModel

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var viewPagerAdapter: DevicesPagerAdapter

    // Tab remembered in onMessage and restored after each data refresh, because reassigning the
    // adapter can move the pager back to its first page.
    private var selectedTabPosition = 0
    // Stays 0 when the preference is missing or not an integer, so a stored "abc" gives limit 0
    // and any selection passes the confirm check.
    private var deviceLimit: Int = 0

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        val partnerBrand = VivaUtils.getPref(applicationContext, "PartnerBrand")

        if (partnerBrand != "")
        {
            // The theme is set before super.onCreate and setContentView, so the inflated views use
            // the brand theme.
            val theme = BrandConfig.getThemeResId(partnerBrand)
            setTheme(theme)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remove_devices)

        // Read the device limit number
        val deviceLimitNumberStr = VivaUtils.getPref(this, "DeviceLimitNumber")
        deviceLimitNumberStr?.toIntOrNull()?.let {
            deviceLimit = it
        }

        // Use the resource string with a placeholder and replace it
        findViewById<CenteredToolbar>(R.id.remove_devices_toolbar).title =
            String.format(getString(R.string.remove_devices_title), "0/${deviceLimit}")

        findViewById<CenteredToolbar>(R.id.remove_devices_toolbar).setNavigationIcon(R.drawable.ic_close_grey)

        findViewById<AppCompatTextView>(R.id.remove_devices_description).text = String.format(getString(R.string.remove_devices_description), deviceLimit.toString())

        setSupportActionBar(findViewById<CenteredToolbar>(R.id.remove_devices_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        tabLayout = findViewById(R.id.remove_devices_tab_layout)
        viewPager = findViewById(R.id.remove_devices_view_pager)

        viewModel = ViewModelProvider(this).get(InstalledDevicesViewModel::class.java)
        viewModel.removeListener = this

        // Passing this as the receiver ties the observer to the activity lifecycle, so updates
        // stop once it is destroyed.
        viewModel.getDevicesLiveData(this, false)?.observe(this) { 
            value -> onRoomDevicesChanged(value)
        }

        viewPagerAdapter = DevicesPagerAdapter(supportFragmentManager)

        viewPagerAdapter.listener = this

        viewPager.adapter = viewPagerAdapter
        tabLayout.setupWithViewPager(viewPager)

        // Hidden here and shown again in onBackPressed, so every exit path that goes through
        // onBackPressed restores it.
        BottomNavigationController.getInstance().setVisible(false)

        val button = findViewById<AppCompatButton>(R.id.remove_devices_button)
        button.setOnClickListener {
            onConfirmClick(it)
        }
    }

    @Suppress("USELESS_CAST")
    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar close icon through onBackPressed so the bottom navigation is restored
        // there as well.
        onBackPressed()
        return true as Boolean
    }

    private fun onRoomDevicesChanged(value: List<RoomDevices>){
        Logger.getInstance().debug("InstalledDevicesViewModel:: new value for room devices list")

        // An empty list leaves the adapter with whatever groups and loaded state it had before.
        if(value.count() == 0){
            return
        }

        var roomDevices = value
        
        // With two entries, keep only the "All Rooms" group
        if(roomDevices.count() == 2){
            val result = roomDevices.filter {
                it.roomLabel == getString(R.string.device_category_all_rooms)
            }

            roomDevices = result
        }

        viewPagerAdapter.isLoaded = true
        viewPagerAdapter.roomGroups = roomDevices
        // The adapter is reassigned and notified so the pager rebuilds its pages for the new
        // groups. The saved tab is restored afterwards.
        viewPager.adapter = viewPagerAdapter
        viewPagerAdapter.notifyDataSetChanged()
        viewPager.currentItem = selectedTabPosition
    }

    private fun onConfirmClick(view: View){
        // Check if the number of selected devices is less than the device limit
        val selectedCount = viewModel.selectedCount(this)
        
        // With limit 3, selecting 2 devices shows the error, while 3 or more goes on to
        // authentication.
        if (selectedCount < deviceLimit) {
            // Show error message
            ViewUtils.showAlert(
                this,
                getString(R.string.general_error),
                String.format(getString(R.string.select_devices_error_message), deviceLimit)
            )
            return
        }
        
        val intent =
            Intent(this, AuthenticationActivity::class.java)
        // The outcome comes back in onActivityResult.
        startActivityForResult(intent, 1621)
    }

    private fun onSuccessDialogOk(dialog: DialogInterface, which: Int)
    {
        // Goes through onBackPressed so the bottom navigation is restored after the result is set.
        setResult(1401)
        onBackPressed()
    }

    companion object

    fun onRemovalStarted()
    {
        Logger.getInstance().debug("Devices removal onStarted")

        // Overlay and spinner cover the screen and the confirm button is hidden while removal
        // runs. onDismiss reverses all three.
        val overlay: View = findViewById(R.id.remove_devices_overlay)
        ViewUtils.show(overlay)

        val progress: ProgressBar = findViewById(R.id.remove_devices_loading)
        ViewUtils.show(progress)

        val button: AppCompatButton = findViewById(R.id.remove_devices_button)
        ViewUtils.hide(button)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // Only this result code starts removal. Any other result leaves the screen unchanged.
        if (resultCode == 1621)
        {
            // The loading state is shown before the removal call, so it is already visible when
            // the removal reports back.
            onRemovalStarted()
            viewModel.performDeviceRemoval(this)
        }
    }

    // The removal reports from a background thread; the dialogs are shown on the main thread.
    override fun onReset() = runOnUiThread {
        Logger.getInstance().debug("Devices removal onRemovalComplete")

        val partnerBrand = VivaUtils.getPref(this, "PartnerBrand")
        val appName = BrandConfig.getAppName(partnerBrand)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.general_success))
        builder.setMessage(String.format(getString(R.string.remove_devices_success_message), appName))
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            onSuccessDialogOk(dialog, which)
        }
        // The dialog cannot be dismissed by back or an outside tap, so OK is the only way out and
        // the result is always set.
        builder.setCancelable(false)
        builder.show()
    }

    override fun onDismiss() = runOnUiThread {
        Logger.getInstance().debug("Devices removal onRemovalFail")

        ViewUtils.showAlert(this, getString(R.string.general_error), getString(R.string.remove_devices_fail_error_message))

        // Restores the views changed in onRemovalStarted so the user can adjust the selection and
        // confirm again.
        val overlay: View = findViewById(R.id.remove_devices_overlay)
        ViewUtils.hide(overlay)

        val progress: ProgressBar = findViewById(R.id.remove_devices_loading)
        ViewUtils.hide(progress)

        val button: AppCompatButton = findViewById(R.id.remove_devices_button)
        ViewUtils.show(button)
    }

    override fun onBackPressed() {
        BottomNavigationController.getInstance().setVisible(true)
        super.onBackPressed()
    }

    override fun onMessage(deviceId: String, selected: Boolean)
    {
        // Saved here because selection changes can trigger a new devices list, and
        // onRoomDevicesChanged restores this tab.
        selectedTabPosition = tabLayout.selectedTabPosition

        // The count is read after the update, so for limit 3 and a second device ticked the title
        // becomes "2/3".
        viewModel.updateDeviceSelection(this, deviceId, selected)

        // Update the title with the current selection count
        val selectedCount = viewModel.selectedCount(this)
        val toolbar = findViewById<CenteredToolbar>(R.id.remove_devices_toolbar)
        toolbar?.let {
            it.title = String.format(getString(R.string.remove_devices_title), "${selectedCount}/${deviceLimit}")
        }
    }
}

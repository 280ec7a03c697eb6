package app.installed

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.bridge.PageListener
import com.nordelia.viva.devices.models.RoomDevices
import installed.InstalledDevicesFragment

/** One page of selectable devices a room, once the rooms are loaded; the pages tell the listener what is picked. */
class DevicesPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    var listener: PageListener? = null
    var isLoaded = false
    var roomGroups: List<RoomDevices> = emptyList()

    override fun getCount() = if (isLoaded) roomGroups.size else 0

    override fun getItem(position: Int) =
        InstalledDevicesFragment.newInstance(true, roomGroups[position].roomLabel).also { it.pageListener = listener }

    override fun getPageTitle(position: Int): CharSequence = roomGroups[position].roomLabel
}

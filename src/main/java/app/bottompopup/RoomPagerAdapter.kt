/*
 * Pages through rooms, building one InstalledDevicesFragment per room from that room's devices.
 * The control states and pulsing rows are shared by every page. The setters only store references,
 * and because every page reports itself as gone, a data-set change rebuilds all pages from the
 * current data.
 */
package app.bottompopup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.nordelia.viva.control.models.ControlState
import com.nordelia.viva.devices.models.RoomDevices
import com.nordelia.viva.models.gateway.Device

// behavior 1: only the current fragment is resumed
class RoomPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, 1) {
    private var rooms: List<RoomDevices>? = null
    private var states: List<ControlState>? = null
    private var rowPulsing: List<String>? = null

    fun setRooms(rooms: List<RoomDevices>?) {
        this.rooms = rooms
    }

    fun setRowPulsing(rowPulsing: List<String>?) {
        this.rowPulsing = rowPulsing
    }

    fun setStates(states: List<ControlState>?) {
        this.states = states
    }

    override fun getCount(): Int {
        // Zero pages until rooms is set.
        return if (rooms == null) 0 else rooms!!.size
    }

    override fun getItem(position: Int): Fragment {
        // getItem is only asked for positions below getCount, so rooms is non-null here.
        val list: ArrayList<Device>? = rooms?.get(position)?.devices
        return InstalledDevicesFragment.newInstance(
            list,
            states,
            rowPulsing
        )
    }

    // POSITION_NONE: pages are always recreated
    override fun getItemPosition(`object`: Any): Int {
        return -2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The room's label is the tab title; it is null while rooms is unset.
        return rooms?.get(position)?.roomLabel
    }
}

/*
 * Lists devices, each with a label, the label of its room, and an icon read from the app's assets.
 * The icon path is built from the device's icon name. Tapping a row only passes its position to
 * selectionListener, which must be set before any click. Any handling of the tap, and any
 * selection state, is left to the listener.
 */
package rules.engine.ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsModel
import java.io.IOException
import java.io.InputStream

class InstalledDeviceAdapter(private val devices: List<SupportedCommandsAndEventsModel>) :
    RecyclerView.Adapter<InstalledDeviceAdapter.InstalledDeviceViewHolder>() {

    class InstalledDeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deviceLabel: AppCompatTextView = view.findViewById(R.id.device_label)
        val deviceInfo: AppCompatTextView = view.findViewById(R.id.device_info)
        val deviceIcon: ImageView = view.findViewById(R.id.device_icon)
    }

    interface InstalledDeviceListener {
        fun onSelected(position: Int)
    }

    lateinit var selectionListener: InstalledDeviceListener

    override fun onBindViewHolder(holder: InstalledDeviceViewHolder, position: Int) {
        holder.deviceLabel.text = devices[position].label
        // When the device has no room, the text is set to null and the field shows empty.
        holder.deviceInfo.text = devices[position].room?.label
        var inputStream: InputStream? = null
        try {
            // For icon "lamp" this opens web/images/illustrations/devices/icons/lamp.png from the
            // assets.
            inputStream =
                holder.deviceIcon.context.assets.open("web/images/illustrations/devices/icons/${devices[position].icon}.png")
            val d = Drawable.createFromStream(inputStream, null)

            holder.deviceIcon.setImageDrawable(d)
            inputStream.close()
        } catch (ex: IOException) {
            holder.deviceIcon.setImageDrawable(null)
            inputStream?.close()
        }
        // Each bind installs a new listener with the current position, replacing the one from the
        // holder's previous row.
        holder.itemView.setOnClickListener { selectDevice(position, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstalledDeviceViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val view: View = inflater.inflate(R.layout.cell_installed_device, parent, false)

        return InstalledDeviceViewHolder(view)
    }

    private fun selectDevice(position: Int, view: View) {
        selectionListener.onSelected(position)
    }

    override fun getItemCount(): Int {
        return devices.size
    }
}

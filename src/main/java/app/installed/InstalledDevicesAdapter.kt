/*
 * Binds a list of Device objects into rows that show the device label, its room label and an icon
 * loaded from the app's assets. In selection mode each row shows a checkbox that mirrors the
 * device's selection flags and reports toggles by id to removeSelectionListener. Otherwise each
 * row shows an arrow, and a tap reports the device id to selectionListener. Both listeners are
 * lateinit, so they must be assigned before any row is clicked; a null list gives zero rows.
 */
package app.installed

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.bridge.PageListener
import app.util.ViewUtils
import com.nordelia.viva.R
import com.nordelia.viva.models.gateway.Device
import java.io.IOException
import java.io.InputStream

/**
 * Displays installed devices
 */
class InstalledDevicesAdapter(private val devices: ArrayList<Device>?, private val selectionEnabled: Boolean) :
    RecyclerView.Adapter<InstalledDevicesAdapter.ViewHolder>() {
    lateinit var selectionListener: SelectionListener
    lateinit var removeSelectionListener: PageListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View = layoutInflater.inflate(R.layout.cell_installed_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount returns 0 for a null list, and RecyclerView binds no
        // rows then.
        holder.label.text = devices!![position].label
        holder.info.text = devices[position].room?.label
        var inputstream: InputStream? = null
        try {
            // The icon name maps to a PNG under the app's assets. A missing file throws
            // IOException, which is caught, so this bind clears the icon.
            inputstream = holder.icon.context.assets.open("web/images/illustrations/devices/icons/" + devices[position].icon + ".png")
            val drawable_from_stream = Drawable.createFromStream(inputstream, null)
            holder.icon.setImageDrawable(drawable_from_stream)
            inputstream.close()
        } catch (e: IOException) {
            holder.icon.setImageDrawable(null)
            inputstream?.close()
        }
        if (selectionEnabled) {
            // Both flags are nullable, and comparing with true treats null as unchecked and
            // disabled.
            holder.removalCheckbox.isChecked = (devices[position].isCheckedForSelection == true)
            holder.removalCheckbox.isEnabled = devices[position].isEnabledForSelection == true
            ViewUtils.show(holder.removalCheckbox)
            ViewUtils.hide(holder.arrow)
            // CompoundButton toggles its state before it runs the click listener, so isChecked as
            // read in onSelectionToggled is already the new value.
            holder.removalCheckbox.setOnClickListener { onSelectionToggled(position, holder, it) }
        } else {
            ViewUtils.makeInvisible(holder.removalCheckbox)
            ViewUtils.show(holder.arrow)
            // selectionEnabled is fixed for the adapter's life, so a recycled holder never changes
            // between the two branches.
            holder.itemView.setOnClickListener { onDeviceClicked(position, it) }
        }
    }

    private fun onSelectionToggled(position: Int, holder: ViewHolder, view: View) {
        removeSelectionListener.onMessage(devices!![position].id, holder.removalCheckbox.isChecked)
    }

    private fun onDeviceClicked(position: Int, view: View) {
        selectionListener.onDeviceChosen(devices!![position].id)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return devices?.size ?: 0
    }

    interface SelectionListener {
        fun onDeviceChosen(deviceId: String?)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: AppCompatTextView = view.findViewById(R.id.device_label)
        val info: AppCompatTextView = view.findViewById(R.id.device_info)
        val icon: ImageView = view.findViewById(R.id.device_icon)
        val removalCheckbox: AppCompatCheckBox = view.findViewById(R.id.device_removal_checkbox)
        val arrow: ImageView = view.findViewById(R.id.right_arrow)

    }
}

/*
 * Shows a list of device models in a RecyclerView, one inflated cell per entry with its label, its
 * room label and an icon loaded from the app's assets. A row click forwards that row's bound
 * position to selectionListener, so the owner must set the listener before any row can be clicked.
 */
package rules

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

class DeviceAdapter(private val devices: List<SupportedCommandsAndEventsModel>) :
    RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {
    /**
     * Assigned by the owner after construction; a row click before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: SelectionListener

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_installed_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.labelView.text = devices[position].label
        // A device with no room passes null, which leaves the info line blank.
        holder.infoView.text = devices[position].room?.label
        var istr: InputStream? = null
        try {
            // The asset path is built from the model's icon name, e.g. icon "lamp" opens
            // web/images/illustrations/devices/icons/lamp.png; a missing asset throws IOException
            // and lands in the catch.
            istr = holder.iconView.context.assets
                .open("web/images/illustrations/devices/icons/${devices[position].icon}.png")
            // createFromStream returns null when the bytes cannot be decoded, which leaves the
            // icon empty.
            val drawable: Drawable? = Drawable.createFromStream(istr, null)
            holder.iconView.setImageDrawable(drawable)
            istr.close()
        } catch (e: IOException) {
            // Clearing matters because holders are recycled; otherwise the previous row's icon
            // would stay visible.
            holder.iconView.setImageDrawable(null)
            istr?.close()
        }

        // The listener is replaced on every bind so a recycled holder reports the position it was
        // last bound to.
        holder.itemView.setOnClickListener {
            onItemClicked(position, it)
        }
    }

    private fun onItemClicked(position: Int, view: View) {
        selectionListener.onItemSelected(position)
    }

    interface SelectionListener {
        fun onItemSelected(position: Int)
    }

    /**
     * Looks up the three child views once per inflated cell; cell_installed_device must contain
     * these ids.
     */
    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: AppCompatTextView = view.findViewById(R.id.device_label)
        val infoView: AppCompatTextView = view.findViewById(R.id.device_info)
        val iconView: ImageView = view.findViewById(R.id.device_icon)
    }
}

/*
 * Shows a bottom drawer with a styled title and a two-row list, a select row and a cancel row,
 * where a tap on either row dismisses the drawer. onViewCreated sets the title, then builds the
 * inner adapter and attaches it to the list. The adapter is an inner class, so it can read string
 * resources and reach the fragment's getListener and hide. The click and icon logic depend on the
 * row order in the options list: index 0 is select and index 1 is cancel.
 */
package app.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.BottomDrawerFragment
import app.util.ViewUtils
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class SubscriptionPopupFragment : BottomDrawerFragment() {

    companion object

    /**
     * Set in onViewCreated; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: PopupOptionsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatTextView>(ResourceIds.tvDrawerTitle).apply {
            ViewUtils.styleTitle(this)
            text = getString(R.string.subscription_popup_title)
        }

        adapter = PopupOptionsAdapter()
        requireView().findViewById<RecyclerView>(ResourceIds.popupRecyclerView).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleView: AppCompatTextView = view.findViewById(R.id.popup_row_title)
        val iconView: ImageView = view.findViewById(R.id.right_nav_icon)
    }

    inner class PopupOptionsAdapter : RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * Built when the adapter is constructed in onViewCreated, so getString runs while the
         * fragment is attached; reordering these entries changes which row notifies the host and
         * which loses its icon.
         */
        private val options =
            arrayListOf(
                getString(R.string.subscription_popup_select),
                getString(R.string.general_cancel)
            )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.card_bottom_popup, parent, false)
            return OptionViewHolder(view)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.titleView.text = options[position]

            holder.itemView.setOnClickListener {

                // Only the select row notifies the host. If getListener returns null, the tap
                // just dismisses.
                if (position == 0) {
                    this@SubscriptionPopupFragment.getListener()?.onStart2()
                }

                this@SubscriptionPopupFragment.hide()
            }

            // Only the cancel row hides its trailing icon; the select row keeps the icon as
            // inflated.
            if (position == 1) {
                ViewUtils.hide(holder.iconView)
            }
        }

        override fun getItemCount(): Int {
            return options.size
        }
    }
}

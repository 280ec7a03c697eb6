/*
 * Binds SupportedProduct entries to RecyclerView rows or tiles, choosing the layout by the
 * adapter-wide presentation style. That style's ordinal is returned as the view type for every
 * position, so every holder is inflated from the same layout. Each bind sets the title, the
 * description, a webshop badge and an icon read from app assets by product id, and wires a click
 * that reports the product to selectionListener. updateProducts only replaces the list, so callers
 * must notify the adapter themselves, as both fragments do.
 */
package app.adddevice

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.devices.models.SupportedProduct
import java.io.IOException
import java.io.InputStream

class ProductAdapter(
    products: ArrayList<SupportedProduct>?,
    private var presentationStyle: PresentationStyle
) : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {
    /**
     * lateinit means a click before a listener is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: SelectionListener
    private var products: ArrayList<SupportedProduct>? = null

    init {
        this.products = products
    }

    fun updateProducts(products: ArrayList<SupportedProduct>?) {
        this.products = products
    }

    override fun onBindViewHolder(holder: ProductViewHolder, i: Int) {
        holder.labelView.text = products!![i].productTitle
        holder.infoView.text = products!![i].info.productDescription

        //check and set addition "webshop logo" for products with webshop link
        val hasShopLink = !(products!![i].info.webshopLink.isNullOrEmpty())
        if (hasShopLink) {
            holder.webshopIconView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without a link
            // line up.
            holder.webshopIconView.visibility = View.INVISIBLE
        }
        // The icon is read from assets by product id: id "abc" opens ".../icons/abc.png". A
        // missing file raises IOException, which is caught, and the icon is cleared.
        var stream: InputStream? = null
        try {
            val manager = holder.iconView.context.assets
            stream =
                manager.open("web/images/illustrations/devices/icons/" + products!![i].id + ".png")
            val drawable = Drawable.createFromStream(stream, null)
            holder.iconView.setImageDrawable(drawable)
            stream.close()
        } catch (ignored: IOException) {
            holder.iconView.setImageDrawable(null)
            if (stream != null) {
                stream.close()
            }
        }

        // The click captures the bound position and reads the product at that index from the
        // current list at click time.
        holder.itemView.setOnClickListener { view -> onProductClicked(i, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ProductViewHolder {
        val inflater: LayoutInflater
        val view: View
        // The view type is the style ordinal: LIST (1) inflates cell_add_device, while GRID (0)
        // takes the other branch.
        if (i == PresentationStyle.LIST.ordinal) {
            inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.cell_add_device, parent, false)
        } else {
            inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.pane_add_device, parent, false)
        }
        return ProductViewHolder(view)
    }

    private fun onProductClicked(i: Int, view: View) {
        selectionListener.onProductSelected(products!![i])
    }

    override fun getItemCount(): Int {
        // A null list yields 0 items, so onBindViewHolder is never reached with products unset.
        return products?.size ?: 0
    }

    override fun getItemViewType(i: Int): Int {
        // Every position returns the same type, so all holders in one adapter share a single
        // layout.
        return presentationStyle.ordinal
    }

    /**
     * The ordinals of these constants are used as view types, so reordering them swaps the
     * layouts.
     */
    enum class PresentationStyle {
        GRID, LIST
    }

    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: AppCompatTextView = view.findViewById(R.id.device_label_add)
        val infoView: AppCompatTextView = view.findViewById(R.id.device_info_add)
        val iconView: ImageView = view.findViewById(R.id.device_icon_add)
        val webshopIconView: ImageView = view.findViewById(R.id.device_icon_webshop)
    }

    interface SelectionListener {
        fun onProductSelected(product: SupportedProduct)
    }
}

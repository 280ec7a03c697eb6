/*
 * Feeds a RecyclerView of device categories and keeps two parallel lists: the raw keys given to
 * setCategories, and localized display names built from them in the same order. Binding reads the
 * title from the display list, and reads the icon and the click result from the key list at the
 * same position. A tap reports the raw key, not the shown name, through selectionListener, which
 * must be set before the first tap.
 */
package app.adddevice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    interface CategorySelectionCallback {
        fun onCategorySelected(category: String)
    }

    /**
     * Lateinit, so a tap before the owner assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: CategorySelectionCallback

    /**
     * Raw keys. This stays null until setCategories runs, and in that case getItemCount returns 0,
     * so nothing is bound.
     */
    private var categories: ArrayList<String>? = null
    /**
     * Display names at the same indices as categories, so one position indexes both lists.
     */
    private var filteredCategories: ArrayList<String>? = null

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.category_title)
        val imageView: ImageView = view.findViewById(R.id.category_image)
    }

    /**
     * Maps each known key to its string resource and keeps input order; a key not listed here is
     * shown as the raw key. For example, ["locks", "sensors"] gives the two localized names in that order.
     */
    private fun toDisplayNames(context: Context, categories: ArrayList<String>): ArrayList<String>
    {
        val array: ArrayList<String> = ArrayList()
        for (category in categories) {
            when (category) {
                "switches" -> array.add(context.getString(R.string.device_category_switches))
                "locks" -> array.add(context.getString(R.string.device_category_locks))
                "other" -> array.add(context.getString(R.string.device_category_other))
                "cameras" -> array.add(context.getString(R.string.device_category_cameras))
                "climate" -> array.add(context.getString(R.string.device_category_climate))
                "security" -> array.add(context.getString(R.string.device_category_security))
                "lighting" -> array.add(context.getString(R.string.device_category_lighting))
                "sensors" -> array.add(context.getString(R.string.device_category_sensors))
                "smart-speakers" -> array.add(context.getString(R.string.device_category_smart_speakers))
                else -> array.add(category)
            }
        }
        return array
    }

    /**
     * Chooses the icon from the raw key, not the display name. A key with no matching branch sets
     * no image on the view.
     */
    private fun bindCategoryImage(viewHolder: CategoryViewHolder, position: Int) {
        when (categories!![position]) {
            "switches" -> viewHolder.imageView.setImageResource(R.drawable.category_switches)
            "locks" -> viewHolder.imageView.setImageResource(R.drawable.category_locks)
            "other" -> viewHolder.imageView.setImageResource(R.drawable.category_other)
            "cameras" -> viewHolder.imageView.setImageResource(R.drawable.category_cameras)
            "climate" -> viewHolder.imageView.setImageResource(R.drawable.category_climate)
            "security" -> viewHolder.imageView.setImageResource(R.drawable.category_security)
            "lighting" -> viewHolder.imageView.setImageResource(R.drawable.category_lighting)
            "sensors" -> viewHolder.imageView.setImageResource(R.drawable.category_sensors)
            "smart-speakers" -> viewHolder.imageView.setImageResource(R.drawable.category_smart_speakers)
        }
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.titleView.text = filteredCategories?.get(position)
        // The lambda captures the position at bind time, so a tap reports the key that was at that
        // position when the row was bound.
        holder.itemView.setOnClickListener { onItemClicked(position, it) }
        bindCategoryImage(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_device_category, parent, false)

        return CategoryViewHolder(view)
    }

    /**
     * Keeps the caller's list by reference and rebuilds the display names from it. The caller must
     * notify the adapter afterwards, as onCategoriesChanged does with notifyDataSetChanged.
     */
    fun setCategories(context: Context, categories: ArrayList<String>) {
        this.categories = categories
        this.filteredCategories = toDisplayNames(context, categories)
    }

    private fun onItemClicked(position: Int, view: View) {
        val category = categories!![position]
        selectionListener.onCategorySelected(category)
    }

    override fun getItemCount(): Int {
        // The count comes from the key list, which toDisplayNames makes the same size as the
        // display list.
        return categories?.size ?: 0
    }
}

/*
 * Shows a confirmation screen whose title, description and button label come from optional intent
 * string extras. The button click goes to onDoneClicked, which notifies listener if one is set and
 * then finishes the activity. Views are fetched through the caching lookup, which keeps
 * findViewById results in viewCache keyed by id.
 */
package com.nordelia.viva.components

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import callbacks.SuccessListener
import com.nordelia.viva.R

class SuccessActivity : AppCompatActivity() {

    private var listener: SuccessListener? = null

    var viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_success)

        val title = intent.getStringExtra("successTitle")
        val description = intent.getStringExtra("successDescription")
        val buttonText = intent.getStringExtra("successButtonText")
        // An extra that is missing or empty leaves the layout's own text in place: successTitle =
        // "" skips the assignment.
        if (title != null && title.isNotEmpty()) (`_$_findCachedViewById`(R.id.success_title) as AppCompatTextView).text = title
        if (description != null && description.isNotEmpty()) (`_$_findCachedViewById`(R.id.success_description) as AppCompatTextView).text = description
        if (buttonText != null && buttonText.isNotEmpty()) (`_$_findCachedViewById`(R.id.button) as AppCompatButton).text = buttonText

        (`_$_findCachedViewById`(R.id.button) as AppCompatButton).setOnClickListener { onDoneClicked(this, it) }
    }

    // Looks a view up once and keeps it in the cache for later calls.
    fun `_$_findCachedViewById`(id: Int): View? {
        val cache = viewCache
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            // Only non-null results are stored, so an id with no view is looked up again on each
            // call.
            if (view != null) {
                cache[id] = view
            } else {
                view = null
            }
        }
        return view
    }

    companion object {

        /**
         * Called when the user clicks the button.
         */
        private fun onDoneClicked(activity: SuccessActivity, view: View?) {
            activity.listener?.onButtonClick()
            // The activity finishes even when no listener is set.
            activity.finish()
        }

    }
}

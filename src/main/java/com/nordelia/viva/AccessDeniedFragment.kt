/*
 * Shows a fixed access-denied screen from the fragment_access_denied layout and hands its one
 * button press to the host. The host must implement DeniedAccessListener, which onAttach checks.
 * onViewCreated binds the views after onCreateView has inflated the layout.
 */
package com.nordelia.viva

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

class AccessDeniedFragment : Fragment() {

    private lateinit var titleView: TextView
    private lateinit var imageView: AppCompatImageView
    private lateinit var bodyView: TextView
    private lateinit var button: Button

    /**
     * Set to the host in onAttach; the safe call in the click handler skips the callback while it
     * is still null.
     */
    private var listener: DeniedAccessListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is DeniedAccessListener) {
            listener = context
        } else {
            // Fails at attach time, so a host without the callback can never show this screen.
            throw RuntimeException("$context must implement deniedAccessVisitorListener")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleView = view.findViewById(R.id.access_denied_title)
        imageView = view.findViewById(R.id.access_denied_image)
        bodyView = view.findViewById(R.id.access_denied_body)
        button = view.findViewById(R.id.access_denied_button)

        button.setOnClickListener {
            listener?.onAccessDeniedAction()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_access_denied, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface DeniedAccessListener {
        fun onAccessDeniedAction()
    }

    companion object {
        private val TAG = "accessDeniedFragment"

        @JvmStatic
        fun getFragmentTag() = TAG
    }
}

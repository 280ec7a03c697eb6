/*
 * Shows a scan introduction screen with an illustration from the app's bundled assets and a button
 * that starts barcode capture. onCreateView builds the view, and onResume sets the toolbar title
 * with the flag true each time the screen returns.
 */
package app.login.temporary

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.barcode.BarcodeCaptureActivity
import com.nordelia.viva.login.LoginActivity

class ScanFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_scan, container, false)

        val learningImageView =
            view.findViewById<AppCompatImageView>(R.id.learning_image_view)

        val scanButton =
            view.findViewById<Button>(R.id.scan_button)

        // A failure while opening or decoding the illustration is only printed, leaving the image
        // view without an image while the button still works.
        try {
            val assetManager = this.activity?.assets
            // When the fragment is not attached there are no assets, so the stream is null and use
            // passes null to the block.
            val inputStream =
                if ((this.activity !== null) && assetManager !== null) {
                    assetManager.open("web/images/illustrations/firstrun/learning.png")
                } else {
                    null
                }

            inputStream.use {
                learningImageView.setImageDrawable(Drawable.createFromStream(it, null))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        scanButton.setOnClickListener {
            openBarcodeScanner(it)
        }

        return view
    }

    /**
     * Reset in onResume rather than onCreateView, so the title is restored when returning from
     * another screen in the same activity.
     */
    override fun onResume() {
        super.onResume()
        (activity as LoginActivity).setToolbarTitle(
            resources.getString(R.string.scan_title),
            true,
        )
    }

    private fun openBarcodeScanner(view: View) {
        val intent = Intent(context, BarcodeCaptureActivity::class.java)
        // Started from the activity with request code 1, so the scan result goes to LoginActivity
        // rather than this fragment.
        requireActivity().startActivityForResult(intent, 1)
    }
}

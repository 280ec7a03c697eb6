/*
 * Builds a screen from the customerId, userId and subPartner extras of the launching intent, and
 * its login button passes them to another installed app through a custom-scheme deep link. Before
 * that link is opened, the target package must return a launch intent. If it does not, an error
 * dialog is shown instead. The close button just finishes the activity, and the title and
 * description are filled without any customer data.
 */
package com.nordelia.viva.subproduct

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class SubProductActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subproduct)
        // getStringExtra returns null for a missing key, so any of these three values may be null
        // when the login click handler receives them.
        val inputCustomerId = intent.getStringExtra("customerId")
        val inputUserId = intent.getStringExtra("userId")
        val inputSubPartner = intent.getStringExtra("subPartner")
        findViewById<AppCompatTextView>(ResourceIds.subProductTitle).text = ""

        // The description format string gets an empty string as its argument.
        findViewById<AppCompatTextView>(ResourceIds.subProductDescription).text =
            String.format(
                getString(R.string.sub_product_description),
                ""
            )


        findViewById<AppCompatImageButton>(ResourceIds.subProductClose).setOnClickListener { v: View? ->
            onCloseClick(v)
        }
        findViewById<AppCompatButton>(ResourceIds.subProductLogin).setOnClickListener { v: View? ->
            openHomixLogin(inputCustomerId, inputUserId, inputSubPartner, v)
        }
    }

    private fun openHomixLogin(
        inputCustomerId: String?,
        inputUserId: String?,
        inputSubPartner: String?,
        v: View?
    ) {
        // A non-null launch intent is used as the sign that the target app is installed; if it is
        // null, the dialog branch runs instead of startActivity.
        if (packageManager.getLaunchIntentForPackage("com.enelxstore.homix") != null) {
            val uri =
                Uri.parse("hxcare://www.enelx.com/action/login?customerId=$inputCustomerId&userId=$inputUserId&subPartner=$inputSubPartner")
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, uri
                )
            )
        } else {
            val errorMessage =
                String.format(
                    getString(R.string.general_app_not_installed),
                    ""
                )
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.general_error))
                .setMessage(errorMessage)
                .setNegativeButton(
                    getString(android.R.string.ok)
                ) { dialog: DialogInterface?, which: Int -> onDialogOkClick(
                    dialog,
                    which
                ) }
                .show()
        }
    }

    /**
     * AlertDialog dismisses itself when a button is pressed, so this callback needs no body.
     */
    private fun onDialogOkClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        //do nothing
    }

    private fun onCloseClick(v: View?) {
        finish()
    }
}

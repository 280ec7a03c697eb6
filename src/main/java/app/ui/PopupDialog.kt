/*
 * Shows a cancelable popup built from the general_dialog_popup layout, whose header, body and two
 * buttons callers fill in. The window background is made transparent so only the layout's own
 * drawing shows. Each setter looks up its view by id, so it must run after onCreate has set the
 * content view, which Dialog does on show or create.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import androidx.appcompat.content.res.AppCompatResources

open class PopupDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.general_dialog_popup);
        setCancelable(true);
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    fun setHeaderText(text: String) {
        findViewById<AppCompatTextView>(ResourceIds.popupHeader).text = text
    }

    fun setBodyText(text: String) {
        findViewById<AppCompatTextView>(ResourceIds.popupBody).text = text
    }

    fun setPrimaryButtonText(text: String) {
        findViewById<AppCompatButton>(ResourceIds.popupPrimaryButton).text = text
    }

    /**
     * A null icon clears the left drawable; otherwise the resource is drawn on the left at its
     * intrinsic size, and the other three sides are always cleared.
     */
    fun setPrimaryIcon(icon:Int?){
        val drawable = if(icon != null) AppCompatResources.getDrawable(context,icon) else null
        findViewById<AppCompatButton>(ResourceIds.popupPrimaryButton).setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null)

    }
    fun setSecondaryButtonText(text: String) {
        findViewById<AppCompatButton>(ResourceIds.popupSecondaryButton).text = text
    }
    fun setSecondaryIcon(icon:Int?){
        val drawable = if(icon != null) AppCompatResources.getDrawable(context,icon) else null
        findViewById<AppCompatButton>(ResourceIds.popupSecondaryButton).setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null)
    }
}

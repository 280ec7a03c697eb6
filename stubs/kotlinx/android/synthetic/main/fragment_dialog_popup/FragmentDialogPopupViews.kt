// Stand-in for the accessors that the Kotlin Android Extensions plugin (gone from Kotlin 2) made
// for layout fragment_dialog_popup: the views that DowngradeDialogFragment names, looked up in the
// fragment's view by the ids that the layout gives them (the ones CriticalNotificationDialogFragment reads).
package kotlinx.android.synthetic.main.fragment_dialog_popup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.nordelia.viva.R

val Fragment.fragment_dialog_popup_title: AppCompatTextView get() = requireView().findViewById(R.id.title)
val Fragment.fragment_dialog_popup_description: AppCompatTextView get() = requireView().findViewById(R.id.description)
val Fragment.fragment_dialog_popup_primary_button: AppCompatButton get() = requireView().findViewById(R.id.deleteGroup)
val Fragment.fragment_dialog_popup_secondary_button: AppCompatButton get() = requireView().findViewById(R.id.townhouseCancel)

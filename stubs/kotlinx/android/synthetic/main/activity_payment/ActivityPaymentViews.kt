// Stand-in for the accessors that the Kotlin Android Extensions plugin (gone from Kotlin 2) made
// for layout activity_payment: each view that PaymentActivity names, looked up by the id that the
// layout and its binding (PaymentBindingImpl) give it.
package kotlinx.android.synthetic.main.activity_payment

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.stripe.android.view.CardInputWidget

val Activity.backBtn: AppCompatImageButton get() = findViewById(R.id.payment_plan_back_button)
val Activity.headerTitle: AppCompatTextView get() = findViewById(R.id.payment_title)
val Activity.email: AppCompatEditText get() = findViewById(R.id.payment_email_edittext)
val Activity.address: AppCompatEditText get() = findViewById(R.id.payment_address_edittext)
val Activity.postCode: AppCompatEditText get() = findViewById(R.id.payment_postcode_edittext)
val Activity.city: AppCompatEditText get() = findViewById(R.id.payment_city_edittext)
val Activity.country: AppCompatEditText get() = findViewById(R.id.payment_state_edittext)
val Activity.payment_card_preview: AppCompatEditText get() = findViewById(R.id.payment_card_preview)
val Activity.payment_card_edit_imageview: ImageView get() = findViewById(R.id.payment_card_edit_imageview)
val Activity.payment_card_widget: CardInputWidget get() = findViewById(R.id.payment_card_widget)
val Activity.payment_agreement1: AppCompatCheckBox get() = findViewById(R.id.payment_agreement1)
val Activity.payment_agreement2: AppCompatCheckBox get() = findViewById(R.id.payment_agreement2)
val Activity.btnConfirmSubscription: AppCompatButton get() = findViewById(R.id.payment_button)
val Activity.progress_loader: ProgressBar get() = findViewById(R.id.payment_progress_bar)

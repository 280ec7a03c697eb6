/*
 * Shows the user's invoices grouped by year. onCreate themes and sets up the screen, hides the
 * bottom navigation and asks the shared payment view model for the billing history, which answers
 * through showHistory or showError. showHistory turns each invoice into display strings (date,
 * year, amount, upper-case currency and an optional plan name) and hands a year-keyed ordered map
 * to BillingYearAdapter. The progress bar shows from creation until either callback hides it, and
 * onDestroy makes MainActivity's bottom navigation visible again.
 */
package com.nordelia.viva.payment.ui.billing.history

import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment.PaymentViewModel
import app.util.ViewUtils
import app.util.AppUtils as VivaUtils
import billing.BillingHistoryView
import billing.BillingYearAdapter
import brand.BrandConfig
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.payment.network.responses.BillingHistoryData
import com.nordelia.viva.payment.network.responses.BillingHistoryResponse
import com.nordelia.viva.payment.network.responses.InvoiceAttributes
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale

class BillingHistoryActivity : androidx.appcompat.app.AppCompatActivity(), BillingHistoryView {
	override fun onCreate(savedInstanceState: Bundle?) {
		// An empty PartnerBrand preference keeps the default theme; otherwise the brand theme is
		// applied before super.onCreate, so it is in place before any view is inflated.
		val partner = VivaUtils.getPreference(applicationContext, "PartnerBrand")

		if (partner != ""){
			setTheme(BrandConfig.getDeviceScreenThemeResId(partner))
		}
		super.onCreate(savedInstanceState)
		viewModel = ViewModelProvider(this)[PaymentViewModel::class.java]
		// The listener is set before getBillingHistory is called, so the answer has a receiver.
		viewModel.billingListener = this

		setContentView(R.layout.activity_billing_history)

			toolbar = findViewById(R.id.billing_history_toolbar)
			toolbar.title = getString(R.string.subscription_screen_billing_history_title)
			setSupportActionBar(toolbar) // Set the Toolbar as the action bar

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		val progressBar: ProgressBar = findViewById(ResourceIds.billing_history_progress_bar)
		ViewUtils.show(progressBar)

		// Both navigation holders are hidden here, while onDestroy makes only MainActivity's
		// visible again.
		MainActivity.getInstance().setBottomNavigationVisible(false)
		BottomNavigationController.getInstance().setVisible(false)

		recyclerView = findViewById(R.id.billing_history_recycler)
		recyclerView.layoutManager = LinearLayoutManager(this)

		// The request comes last, after the recycler and progress bar exist, because the callbacks
		// use both.
		viewModel.getBillingHistory(this)

	}

	private fun formatDate(timeInMillis: Long): String {
		val calendar = Calendar.getInstance(Locale.getDefault())
		calendar.setTimeInMillis(timeInMillis)

		// Produces a two-digit day and month and a four-digit year, so day 5 of month 3 gives
		// "05.03." followed by the year.
		return DateFormat.format("dd.MM.yyyy", calendar).toString()
	}

	private fun formatYear(timeInMillis: Long): String {
		// Uses the default time zone, as formatDate does, so the year key matches the year shown
		// in the date.
		val calendar = Calendar.getInstance()
		calendar.setTimeInMillis(timeInMillis)

		return calendar.get(Calendar.YEAR).toString()
	}

	private fun formatAmount(amount: Int): String {
		// Amounts come in hundredths of the currency unit, so 1999 becomes 19.99; the default
		// locale sets the decimal separator, which may be a comma.
		val amountInCurrency = amount / 100.0
		return String.format("%.2f", amountInCurrency)
	}

	private lateinit var viewModel: PaymentViewModel
	private lateinit var toolbar: Toolbar
	private lateinit var recyclerView: RecyclerView

	override fun showHistory(history: BillingHistoryResponse) {
		val progressBar: ProgressBar = findViewById(ResourceIds.billing_history_progress_bar)
		ViewUtils.hide(progressBar)

		// A null or empty invoice list shows the empty text and sets no adapter.
		if (history.invoices.isNullOrEmpty()) {
			findViewById<AppCompatTextView>(ResourceIds.billing_history_empty_text).visibility =
				View.VISIBLE
		} else {
			findViewById<AppCompatTextView>(ResourceIds.billing_history_empty_text).visibility =
				View.INVISIBLE
			// This branch runs only with a non-empty list, which groupInvoicesByYear relies on
			// when it asserts that invoices is non-null.
			recyclerView.adapter = BillingYearAdapter(LinkedHashMap(groupInvoicesByYear(history)))
		}

	}

	// The dialog only closes; the screen stays open.
	private fun onErrorDismissed(dialogInterface: DialogInterface, ignoredParameter: Int) {
	}

	override fun showError(message: String?) {
		val progressBar: ProgressBar = findViewById(ResourceIds.billing_history_progress_bar)
		ViewUtils.hide(progressBar)

		// A null message falls back to the generic subscription error text.
		val errorMessage = message ?: getString(R.string.subscription_error_general)
		val dialog = AlertDialog.Builder(this).apply {
			setMessage(errorMessage)
			setNegativeButton(getString(R.string.ok), this@BillingHistoryActivity::onErrorDismissed)
		}
		dialog.show()
	}

	override fun onDestroy() {
		super.onDestroy()
		MainActivity.getInstance()?.setBottomNavigationVisible(true)
	}

	override fun onSupportNavigateUp(): Boolean {
		// Up navigation behaves like the back button.
		onBackPressed()
		return true
	}

	/**
	 * Keys are years in the order they first appear, and each list keeps the response order. For
	 * example, three invoices where only the third has an earlier year give two keys: the later
	 * year first with two entries, then the earlier year with one. The created, amount and
	 * currency fields must be non-null, or the assertions below throw.
	 */
	private fun groupInvoicesByYear(response: BillingHistoryResponse): LinkedHashMap<String, MutableList<BillingHistoryData>> {
		val groupedInvoices = LinkedHashMap<String, MutableList<BillingHistoryData>>()
		val invoiceItems: List<InvoiceAttributes> = response.invoices!!
		for (item in invoiceItems) {
			// plan names a string resource; a plan without one is left empty, for the adapter to
			// name from the stored plan.
			val identifier = item.plan?.let { resources.getIdentifier(it, "string", packageName) } ?: 0
			// getIdentifier returns 0 when no string resource has that name, so an unknown plan
			// name also becomes null.
			val billingPlan = if (identifier != 0) getString(identifier) else null
			val billingDate = formatDate(item.created!!)
			val year = formatYear(item.created)
			val amount = formatAmount(item.amount!!)
			val currency = item.currency!!.uppercase(Locale.ROOT)
			val invoice = BillingHistoryData(
				date = billingDate,
				plan = billingPlan,
				amount = amount,
				currency = currency,
				year = year
			)

			// invoice.year and year are the same string, so the check and the insert use one key.
			if (!groupedInvoices.containsKey(invoice.year)) {
				groupedInvoices[year] = ArrayList()
			}
			groupedInvoices[year]!!.add(invoice)
		}

		return groupedInvoices
	}
}

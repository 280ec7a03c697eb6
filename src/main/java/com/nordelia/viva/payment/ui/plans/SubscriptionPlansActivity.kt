/*
 * Shows the active subscription plans and sends a picked plan either to PaymentActivity, to a
 * confirmation dialog or to a subscription dialog. onCreate binds the layout to PaymentViewModel,
 * registers this activity as its listener and asks for all plans using the endpoint and customer
 * id stored in preferences; showPlans then fills the list. onPlanFetched chooses the route from
 * the plan's amount, the stored subscription id and the launching intent's
 * "shouldStartGatewayFlow" extra. That extra also decides how showSuccessScreen describes the
 * result after an update or a cancellation before it opens SuccessActivity and closes this screen.
 */
package com.nordelia.viva.payment.ui.plans

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.SubscriptionPlanBinding
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.components.SuccessActivity
import com.nordelia.viva.payment.models.SubscriptionPlan
import com.nordelia.viva.payment.ui.PaymentActivity
import app.stripe.CustomerRepository
import java.text.DateFormat
import java.text.Format
import java.util.Locale
import app.payment.PaymentViewModel
import payment.plans.SubscriptionPlanAdapter
import plans.SubscriptionPlansCallbacks
import payment.plans.PlansView as SubscriptionPlansView
import app.subscription.SubscriptionDialog
import app.subscription.SubscriptionListener
import app.util.AppUtils as PreferenceUtils
import app.web.bridge.WebViewController

class SubscriptionPlansActivity : AppCompatActivity(), SubscriptionPlansView, SubscriptionListener,
    SubscriptionPlansCallbacks {

    private lateinit var viewModel: PaymentViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SubscriptionPlanAdapter
    /**
     * Created as a field initializer so it is registered before the activity starts, as the
     * Activity Result API requires; every PaymentActivity result comes back through
     * onPaymentResult.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onPaymentResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: SubscriptionPlanBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_subscription_plans)
        viewModel = ViewModelProvider(this)[PaymentViewModel::class.java]
        binding.setPresenter(viewModel)
        // This lets the view model call back into this activity's SubscriptionListener methods,
        // such as onSuccess and onCancelled.
        viewModel.subscriptionListener = this

        // showPlans writes to recyclerView, so recyclerView must be assigned before any plan list
        // is delivered.
        val endpoint = PreferenceUtils.getPref(this, "lambda.endpoint.api")
        val customerId = PreferenceUtils.getPref(this, "CustomerId")
        viewModel.getAllSubscriptionPlans(this, endpoint, customerId)

        recyclerView = findViewById(R.id.subscription_plan_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<AppCompatImageButton>(ResourceIds.backButton).setOnClickListener { onBackClicked(it) }
    }

    /**
     * A null plan shows a general error. A plan with amount 500 always goes to PaymentActivity.
     * With amount 0: if no subscription id is stored, a confirm dialog appears; if one is stored
     * and the gateway extra is true, PaymentActivity opens; otherwise a SubscriptionDialog opens.
     */
    override fun onPlanFetched(plan: SubscriptionPlan?) {
        if (plan == null) {
            showErrorDialog(getString(R.string.subscription_error_general))
            return
        }
        if (plan.amount == 0) {
            val customerId = CustomerRepository.getCustomer(this).subscriptionId
            // planId is set on the view model for every free plan, before the branch is chosen.
            viewModel.planId = plan.id
            if (customerId.isNullOrEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.payment_subscription_plan_free_level_title))
                    .setMessage(getString(R.string.subscription_free_plan_level_dialog_message))
                    .setPositiveButton(R.string.ok) { dialog, witch -> onFreePlanConfirmed(plan, dialog, witch) }
                    .setNegativeButton(R.string.general_cancel) { dialog, witch -> onFreePlanCancelled(dialog, witch) }
                    .show()
            } else if (intent.getBooleanExtra("shouldStartGatewayFlow", false)) {
                startPaymentActivity(plan.id)
            } else {
                val title = getString(R.string.general_update_subscription)
                val subscriptionDialog = SubscriptionDialog(this, title)
                subscriptionDialog.setListener(this)
                subscriptionDialog.show()
            }
        } else {
            startPaymentActivity(plan.id)
        }
    }

    override fun onSuccess() {
        showSuccessScreen(null)
    }

    /**
     * The progress bar is hidden even when the list is null, and in that case no adapter is set.
     * Plans are sorted by amount in ascending order and then only active ones are kept; for
     * example, amounts 900 (active), 0 (active) and 300 (inactive) give [0, 900].
     */
    override fun showPlans(galleryItems: List<SubscriptionPlan>?, customerSubscription: String?) {
        findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.INVISIBLE

        val sortedItems = galleryItems?.sortedBy { it.amount }
        val plans = sortedItems?.filterTo(ArrayList()) { it.active }
        if (plans != null) {
            adapter = SubscriptionPlanAdapter(plans, customerSubscription, this)
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.payment_dialog_error_title))
            .setMessage(message)
            .setNegativeButton(getString(R.string.ok)) { dialog, witch ->
                onErrorDismissed(dialog, witch)
            }
            .show()
    }

    override fun onError(message: String) {
        findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.INVISIBLE
        showErrorDialog(message)
    }

    /**
     * Only result code 10 closes this screen; with any other code the plan list stays visible.
     */
    private fun onPaymentResult(result: ActivityResult) {
        if (result.resultCode == 10) {
            finish()
        }
    }

    private fun onFreePlanConfirmed(plan: SubscriptionPlan, dialog: DialogInterface, witch: Int) {
        updateSubscription(plan)
    }

    private fun onFreePlanCancelled(dialog: DialogInterface, witch: Int) {}

    private fun onErrorDismissed(dialog: DialogInterface, witch: Int) {}

    /**
     * Both entry points share one cancellation path.
     */
    override fun openCancelSubscription() = onCancelSubscriptionRequested()

    /**
     * The progress bar is shown first; if no id is stored, onError hides it again before showing
     * the dialog.
     */
    override fun onCancelSubscriptionRequested() {
        showLoading()
        val customerId = CustomerRepository.getCustomer(this).subscriptionId
        // A cancel request is sent only when a subscription id is stored (a missing one loads as "").
        if (!customerId.isNullOrEmpty()) {
            viewModel.cancelSubscription(this, customerId)
        } else {
            onError(getString(R.string.subscription_error_general))
        }
    }

    override fun showLoading() {
        findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.VISIBLE
    }

    override fun onCancelled(endsAt: Long) {
        showSuccessScreen(endsAt)
    }

    /**
     * The endpoint and customer id are read from preferences again on each call rather than kept
     * from onCreate.
     */
    private fun updateSubscription(plan: SubscriptionPlan) {
        showLoading()
        val endpoint = PreferenceUtils.getPref(this, "lambda.endpoint.api")
        val customerId = PreferenceUtils.getPref(this, "CustomerId")
        viewModel.createSubscription(endpoint, customerId, null)
    }

    /**
     * The gateway flow takes priority even when endsAt is given, and in that case a script is also
     * run in the WebView. A non-null endsAt gives the cancellation text with the end date in the
     * long date format for the default locale; the button text stays empty. Otherwise the update
     * text is shown with an OK button.
     */
    private fun showSuccessScreen(endsAt: Long?) {
        findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.INVISIBLE

        val installFlow = intent.getBooleanExtra("shouldStartGatewayFlow", false)

        val successDescription: String
        var successButtonText = ""

        if (installFlow) {
            successDescription = getString(R.string.success_payment_description)
            successButtonText = getString(R.string.general_next)
            WebViewController.getInstance().evaluateScript("('installGatewayFlow')")
        } else if (endsAt != null) {
            val date: Format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
            // java.text.DateFormat formats a Number as epoch milliseconds; if a
            // NumberFormatException is thrown, the date stays empty and the message is still
            // built.
            val dateString = try {
                date.format(endsAt)
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
                ""
            }
            successDescription =
                String.format(getString(R.string.successful_subscription_cancellation_subtitle), dateString)
        } else {
            successDescription = getString(R.string.successfully_updated_subscription)
            successButtonText = getString(R.string.ok)
        }

        // This local intent hides the activity's own intent within this method.
        val intent = Intent(this, SuccessActivity::class.java)
        intent.putExtra("successDescription", successDescription)
        intent.putExtra("successButtonText", successButtonText)
        startActivity(intent)
        // Closing here means pressing back from SuccessActivity does not return to the plan list.
        finish()
    }

    /**
     * Passes the current gateway flag on to PaymentActivity; launching through resultLauncher
     * sends its result to onPaymentResult.
     */
    fun startPaymentActivity(planId: String) {
        val shouldStartGatewayFlow = intent.getBooleanExtra("shouldStartGatewayFlow", false)
        val intent = Intent(this, PaymentActivity::class.java)
        intent.putExtra("planId", planId)
        intent.putExtra("shouldStartGatewayFlow", shouldStartGatewayFlow)
        resultLauncher.launch(intent)
    }
}
